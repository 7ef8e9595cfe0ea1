/*
 * Edits one bill. A header panel sits on top, then a consultation row and an administration fee
 * row placed by column index against a headerless bill-item table, with a totals line below the
 * table. The consultation code, price and description fields and the admin fee field write
 * straight into the Bill from their input verifiers. Each verifier calls bill.recalculate() and
 * then pushes the recalculated amounts back into the labels and the totals panel. Key bindings
 * open the copy-previous-bill, authorisation and admin fee dialogs. commitChanges runs all
 * validations in a fixed order before recording the billing date and doctor in user preferences.
 * The interaction node is first set by activate(), and the diagnosis listener writes to it
 * afterwards.
 */
package za.co.galdafen.billing.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.billing.Authorisable;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Bill.ModifierGroup;
import za.co.galdafen.billing.ConsultationBillItem;
import za.co.galdafen.billing.FeeBillItem;
import za.co.galdafen.billing.MacroItem;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcFlag;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.ChronicScriptBillItem;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValidatingSubPanel;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * The fields bill and billTotalPanel, and the methods refresh() and setTableColumnProperties, are
 * not declared here and come from AbstractBillDetailPanel.
 */
@SuppressWarnings("serial")
public class BillDetailsPanel extends AbstractBillDetailPanel {

	// widths of columns in bill item table
	private static final int[] colWidths = new int[] { 190, 40, 47, 62, 42, 52, 62, 62 };
	/**
	 * The same action key is used in the action maps of the item table and the consultation price
	 * field, and both bind it to the plain 'A' key.
	 */
	private static final String AUTHORISE_ROW_ACTION = "authorise";
	/**
	 * Bound to F2 on the admin fee field to open the fee builder dialog.
	 */
	private static final String EDIT_ACTION = "edit";
	/**
	 * Bound to F6 on the header panel to copy details from a previous bill.
	 */
	private static final String COPY_ACTION = "copy";

	private JTable itemTable;
	private BillHeaderPanel billHeaderPanel;
	private JPanel detailsPanel;
	private JPanel billSummaryPanel;
	private JPanel consPanel;
	private JPanel summaryTitlePanel;
	private JPanel adminFeePanel;
	private JPanel billSummaryHeaderPanel;
	private JTextField consDescText;
	private JTextField consCodeText;
	private JTextField consPriceText;
	private JTextField feePriceText;
	private JLabel consLevyField;
	private JLabel consDiscField;
	private JLabel consMAField;
	private JLabel consDueField;
	private JLabel feeDueField;
	private BillItemTableModel tableModel;
	/**
	 * Null until updateNode() fetches the application's current node on the first activate(); the
	 * diagnosis listener writes to it.
	 */
	private InteractionNode node = null;
	/**
	 * When true, a changed consultation code also applies the macro linked to that consultation.
	 */
	private boolean linkMacro;
	/**
	 * Singleton captured once per panel; it supplies the fallback consultation code, the
	 * dispensing flag and the id used in the last-doctor preference key.
	 */
	private Practice practice = Practice.getInstance();

	/**
	 * The widgets are built by initialize() before any default items are added, so this
	 * constructor puts the default consultation and admin fee into the bill but does not write
	 * them into the text fields itself.
	 */
	public BillDetailsPanel(Bill bill, boolean linkMacro, boolean addDefaultConsultation) {
		super(bill);
		this.linkMacro = linkMacro;
		this.initialize();
		ConsultationBillItem cons = bill.getConsultationItem();
		// A default consultation is added only when asked for and the bill has none. If
		// setConsultation throws, the exception is shown but the item is still attached to the
		// bill.
		if (addDefaultConsultation && cons == null) {
			Procedure defaultCons = getDefaultConsultation();
			if (defaultCons != null) {
				cons = new ConsultationBillItem(bill);
				try {
					cons.setConsultation(defaultCons);
				} catch (Exception e) {
					GaldaFen.showException(e);
				}
				bill.setConsultationItem(cons);
			}
		}
		// A fee item is attached only when its default price is above zero, so a default of 0.0
		// leaves the bill without an admin fee.
		if (bill.getAdminFeeBillItem() == null) {
			FeeBillItem fee = new FeeBillItem(bill);
			if (fee.getDefaultPrice() > 0.0)
				bill.setAdminFeeBillItem(fee);
		}
	}

	/**
	 * Picks a consultation code by precedence: the account's code, then the medical aid option's
	 * default, then the practice default. It returns null when no code is found or the lookup
	 * finds nothing.
	 */
	private Procedure getDefaultConsultation() {
		Procedure result = null;
		String code = null;
		// The account code must be longer than one character, so a one-letter account code falls
		// back to the medical aid option's default.
		if (bill.getAccount().getConsultationCode() != null && bill.getAccount().getConsultationCode().length() > 1) {
			code = bill.getAccount().getConsultationCode(); // Account consultation code overrides
		} else {
			code = bill.getMedicalAidOption().getDefaultConsultationCode();
		}
		// Covers both a null and an empty code from the medical aid option.
		if (code == null || code.length() == 0) {
			code = practice.getDefaultConsultationCode();
		}
		if (code != null && code.length() != 0) {
			// The boolean argument is true for private, insurance-medical or company options. The
			// date argument is null here, whereas validateConsultation passes the bill's date of
			// service.
			result = Procedure.getProcedure(code, bill.getProcedureSourceList(), 
					bill.getDefaultChargeRate(), null, getBill().getMedicalAidOption().isPrivate() || 
					getBill().getMedicalAidOption().isInsuranceMedical() || bill.getMedicalAidOption().isCompany(), 
					bill.getPlaceOfService(), bill.getProcedureUnitList());
		}
		return result;
	}

	/**
	 * getDetailsPanel builds the item table, the consultation and fee rows and the totals line on
	 * its first call.
	 */
	private final void initialize() {
		this.add(getBillHeaderPanel());
		this.add(getDetailsPanel());
	}

	/**
	 * Built once. Plugins are loaded before the listener and key binding are attached.
	 */
	private ValidatingSubPanel getBillHeaderPanel() {
		if (billHeaderPanel == null) {

			billHeaderPanel = new BillHeaderPanel(bill);
			billHeaderPanel.loadPlugins();
			billHeaderPanel.addPropertyChangeListener(new PropertyChangeListener() {

				@Override
				public void propertyChange(PropertyChangeEvent evt) {

					// Place of service, charge rate and bill date are all inputs to the procedure
					// lookups, so each change triggers a full refresh.
					if (evt.getPropertyName().equals("PlaceOfService")) {
						refresh();
					}

					if (evt.getPropertyName().equals("ChargeRate")) {
						refresh();
					}

					if (evt.getPropertyName().equals("BillDate")) {
						refresh();
					}

					// The bill is refreshed before the new primary diagnosis is written to the
					// node. This write needs node to be set already, which activate() does.
					if (evt.getPropertyName().equals("PrimaryDiagnosis")) {
						refresh();
						node.put("primarydiagnosis", bill.getPrimaryDiagnosis());
					}
					// A secondary diagnosis change only updates the node and does not refresh the
					// bill.
					if (evt.getPropertyName().equals("SecondaryDiagnosis")) {
						node.put("secondarydiagnoses", bill.getSecondaryDiagnoses());
					}
				}
			});
			// With WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, F6 fires while focus is on any component
			// inside the header panel.
			billHeaderPanel.getActionMap().put(COPY_ACTION, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					copyPreviousBillDetails();
				}
			});
			billHeaderPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), COPY_ACTION);
		}
		return billHeaderPanel;
	}

	/**
	 * Column titles go north, the item area goes in the centre, and a highlighted warning goes
	 * south only when the option does not support balance billing.
	 */
	private JPanel getDetailsPanel() {
		if (detailsPanel == null) {
			detailsPanel = new JPanel();
			detailsPanel.setLayout(new BorderLayout(2, 2));
			detailsPanel.add(addTitleColumnHeaders(), BorderLayout.NORTH);
			detailsPanel.add(getBillSummaryPanel(), BorderLayout.CENTER);
			// getMedicalAidOption() is dereferenced here without a null check.
			if (!bill.getMedicalAidOption().isBalanceBilling()) {
				ValueLabel info = new ValueLabel("WARNING! This Medical Aid does not support Balance Billing. The funder may pay the Member if overcharged");
				info.setHighlight(2);
				detailsPanel.add(info, BorderLayout.SOUTH);
			}
		}
		return detailsPanel;
	}

	/**
	 * The totals panel sits outside the scroll pane, so only the table rows scroll.
	 */
	private JPanel getBillSummaryPanel() {
		if (billSummaryPanel == null) {
			billSummaryPanel = new JPanel();
			billSummaryPanel.setLayout(new BorderLayout(3, 2));
			billSummaryPanel.add(getContentSplit(), BorderLayout.CENTER);
			// total panel sits below the content,
			// only the table is scrolling
			JPanel totalPanel = new JPanel(new VerticalLayout());
			// itemTable is already built at this point, because getContentSplit on the line above
			// calls getItemTable.
			billTotalPanel = new BillTotalLinePanel(Strings.getString("BillTotals"), itemTable);
			totalPanel.add(billTotalPanel);
			billSummaryPanel.add(totalPanel, BorderLayout.SOUTH);
		}
		return billSummaryPanel;
	}

	/**
	 * TableMirrorLayout is given the item table, and each title label gets a constraint with a
	 * column index from 0 to 8 and a span of one. This lines the titles up with the consultation
	 * and fee rows, which use the same constraints.
	 */
	private JPanel addTitleColumnHeaders() {
		if (summaryTitlePanel == null) {
			summaryTitlePanel = new JPanel();
			summaryTitlePanel.setLayout(new TableMirrorLayout(summaryTitlePanel, getItemTable()));
			TableMirrorLayout.Constraint col = new TableMirrorLayout.Constraint();
			col.columnIndex = 0;
			col.colSpan = 1;
			TableMirrorLayout.Constraint col1 = new TableMirrorLayout.Constraint();
			col1.columnIndex = 1;
			col1.colSpan = 1;
			TableMirrorLayout.Constraint col2 = new TableMirrorLayout.Constraint();
			col2.columnIndex = 2;
			col2.colSpan = 1;
			TableMirrorLayout.Constraint col3 = new TableMirrorLayout.Constraint();
			col3.columnIndex = 3;
			col3.colSpan = 1;
			TableMirrorLayout.Constraint col4 = new TableMirrorLayout.Constraint();
			col4.columnIndex = 4;
			col4.colSpan = 1;
			TableMirrorLayout.Constraint col5 = new TableMirrorLayout.Constraint();
			col5.columnIndex = 5;
			col5.colSpan = 1;
			TableMirrorLayout.Constraint col6 = new TableMirrorLayout.Constraint();
			col6.columnIndex = 6;
			col6.colSpan = 1;
			TableMirrorLayout.Constraint col7 = new TableMirrorLayout.Constraint();
			col7.columnIndex = 7;
			col7.colSpan = 1;
			TableMirrorLayout.Constraint col8 = new TableMirrorLayout.Constraint();
			col8.columnIndex = 8;
			col8.colSpan = 1;

			ValueLabel summaryLab = new ValueLabel(Strings.getString("BillSummary"));
			ValueLabel codeLab = new ValueLabel(Strings.getString("Code"));
			ValueLabel qualLab = new ValueLabel(Strings.getString("Qty"));
			ValueLabel priceLab = new ValueLabel(Strings.getString("Price"));
			// The only title here not taken from the Strings resources.
			ValueLabel diagLab = new ValueLabel("Diag"); // TODO: String resource
			ValueLabel levyLab = new ValueLabel(Strings.getString("Levy"));
			ValueLabel discLab = new ValueLabel(Strings.getString("Disc."));
			ValueLabel maLab = new ValueLabel(Strings.getString("MedAid"));
			ValueLabel patLab = new ValueLabel(Strings.getString("PatDue"));

			codeLab.setHorizontalAlignment(SwingConstants.CENTER);
			qualLab.setHorizontalAlignment(SwingConstants.CENTER);
			priceLab.setHorizontalAlignment(SwingConstants.CENTER);
			diagLab.setHorizontalAlignment(SwingConstants.CENTER);
			levyLab.setHorizontalAlignment(SwingConstants.CENTER);
			discLab.setHorizontalAlignment(SwingConstants.CENTER);
			maLab.setHorizontalAlignment(SwingConstants.CENTER);
			patLab.setHorizontalAlignment(SwingConstants.CENTER);
			// Same highlight level as the balance-billing warning in getDetailsPanel.
			patLab.setHighlight(2);

			summaryTitlePanel.add(summaryLab, col);
			summaryTitlePanel.add(codeLab, col1);
			summaryTitlePanel.add(qualLab, col2);
			summaryTitlePanel.add(priceLab, col3);
			summaryTitlePanel.add(diagLab, col4);
			summaryTitlePanel.add(levyLab, col5);
			summaryTitlePanel.add(discLab, col6);
			summaryTitlePanel.add(maLab, col7);
			summaryTitlePanel.add(patLab, col8);
		}
		return summaryTitlePanel;

	}

	/**
	 * Unlike the other builders this is not cached, so each call creates a new panel;
	 * getBillSummaryPanel calls it once.
	 */
	private final JPanel getContentSplit() {
		JPanel contentPanel = new JPanel(new BorderLayout(2, 2));
		contentPanel.add(getBillSummaryHeaderPanel(), BorderLayout.NORTH);
		// The consultation and fee rows are outside the scroll pane and stay fixed above the
		// scrolling item rows.
		contentPanel.add(new JScrollPane(getItemTable()), BorderLayout.CENTER);

		return contentPanel;
	}

	/**
	 * The table header is removed because summaryTitlePanel provides the column titles. Single
	 * selection means the 'A' action always works on exactly the row returned by getSelectedRow.
	 */
	private JTable getItemTable() {
		if (itemTable == null) {
			itemTable = new JTable();
			itemTable.setTableHeader(null);
			itemTable.setModel(getTableModel());
			itemTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			itemTable.setRowSelectionAllowed(true);
			itemTable.setColumnSelectionAllowed(false);
			itemTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			itemTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
			TableColumnModel cm = itemTable.getColumnModel();

			// Quantity uses a renderer with a pattern from the Strings resources; other Double
			// columns use the default DecimalCellRenderer set above.
			cm.getColumn(BillItemTableModel.COL_QTY).setCellRenderer(new DecimalCellRenderer(Strings.getString("DecimalCellRenderer.Pattern")));
			// show the last column in red
			DecimalCellRenderer diagRenderer = new DecimalCellRenderer();
			diagRenderer.setForeground(Color.RED);
			// Whatever column is last in the model gets a red decimal renderer.
			cm.getColumn(itemTable.getColumnCount() - 1).setCellRenderer(diagRenderer);
			// Chooses the row icon from the model's flags. Authorised and timed gives
			// authclock.png, timed only gives clock.png, authorised only gives auth.png, and
			// neither gives no icon.
			DefaultTableCellRenderer authRenderer = new DefaultTableCellRenderer() {
				private Icon icon;
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

					JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					boolean auth = tableModel.isAuthorised(row);
					boolean timed = tableModel.isTimeBased(row);
					// DefaultTableCellRenderer returns the same JLabel for every cell, so the icon
					// must be cleared here or it would carry over from the previously rendered
					// row.
					if (!auth && !timed) {
						comp.setIcon(null);	
					} else {
						if (auth && timed) {
							icon = Application.getInstance().getTinyIcon("authclock.png");							
						} else if (timed) {
							icon = Application.getInstance().getTinyIcon("clock.png");
						} else {
							icon = Application.getInstance().getTinyIcon("auth.png");
						}
						comp.setIcon(icon);
						comp.setIconTextGap(0);
					}
					return comp;
				}
			};
			cm.getColumn(BillItemTableModel.COL_BILL_ITEM).setCellRenderer(authRenderer);
			// Only the first colWidths.length columns get an explicit width.
			for (int i = 0; i < colWidths.length; i++) {
				setTableColumnProperties(itemTable, i, colWidths[i] + 3);
			}
			// A null authorisable from the model shows an error. Otherwise the authorisation
			// dialog is shown and the panel refreshes once setVisible returns.
			itemTable.getActionMap().put(AUTHORISE_ROW_ACTION, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Authorisable a = tableModel.getAuthorisable(itemTable.getSelectedRow());
					if (a == null) {
						Application.showError("Cannot Authorise this item");
					} else {
						AuthorisationDialog dialog = new AuthorisationDialog(a);
						dialog.setVisible(true);
						refresh();
					}
				}			
			});
			// Plain 'A' with no modifiers, active while focus is anywhere inside the table.
			itemTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0), AUTHORISE_ROW_ACTION);
		}
		return itemTable;
	}

	/**
	 * Created once and shared by the table and the authorisation renderer, which reads the
	 * authorised and time-based flags per row from it.
	 */
	protected final BillItemTableModel getTableModel() {
		if (tableModel == null) {
			tableModel = new BillItemTableModel(bill);
		}
		return tableModel;
	}

	/**
	 * Consultation row on top, admin fee row below, both above the scrolling table.
	 */
	private JPanel getBillSummaryHeaderPanel() {
		if (billSummaryHeaderPanel == null) {
			billSummaryHeaderPanel = new JPanel();
			billSummaryHeaderPanel.setLayout(new BorderLayout());
			billSummaryHeaderPanel.add(getConsPanel(), BorderLayout.NORTH);
			billSummaryHeaderPanel.add(getAdminFeePanel(), BorderLayout.SOUTH);
		}
		return billSummaryHeaderPanel;
	}

	/**
	 * Builds the consultation row. The code and price fields commit to the bill from their input
	 * verifiers, and the remaining columns are read-only labels filled by
	 * updateConsultationFields.
	 */
	private JPanel getConsPanel() {
		if (consPanel == null) {
			consPanel = new JPanel();
			consPanel.setLayout(new TableMirrorLayout(consPanel, getItemTable()));
			TableMirrorLayout.Constraint col = new TableMirrorLayout.Constraint();
			col.columnIndex = 0;
			col.colSpan = 1;
			TableMirrorLayout.Constraint col1 = new TableMirrorLayout.Constraint();
			col1.columnIndex = 1;
			col1.colSpan = 1;
			TableMirrorLayout.Constraint col2 = new TableMirrorLayout.Constraint();
			col2.columnIndex = 2;
			col2.colSpan = 1;
			TableMirrorLayout.Constraint col3 = new TableMirrorLayout.Constraint();
			col3.columnIndex = 3;
			col3.colSpan = 1;
			TableMirrorLayout.Constraint col4 = new TableMirrorLayout.Constraint();
			col4.columnIndex = 4;
			col4.colSpan = 1;
			TableMirrorLayout.Constraint col5 = new TableMirrorLayout.Constraint();
			col5.columnIndex = 5;
			col5.colSpan = 1;
			TableMirrorLayout.Constraint col6 = new TableMirrorLayout.Constraint();
			col6.columnIndex = 6;
			col6.colSpan = 1;
			TableMirrorLayout.Constraint col7 = new TableMirrorLayout.Constraint();
			col7.columnIndex = 7;
			col7.colSpan = 1;
			TableMirrorLayout.Constraint col8 = new TableMirrorLayout.Constraint();
			col8.columnIndex = 8;
			col8.colSpan = 1;

			JLabel label = new JLabel(Strings.getString("Consultation"));
			JLabel feesToDisc = new JLabel("");
			JLabel discToMa = new JLabel("");
			consCodeText = new JTextField();
			consCodeText.setDocument(new UppercaseDocument(6));
			consCodeText.putClientProperty("infotext", "ConsultationInfoText");
			// Swing runs an InputVerifier when focus tries to leave the field; returning false
			// keeps focus in the code field.
			consCodeText.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					return validateConsultationCode();
				}
			});
			consPriceText = new JTextField();
			// DecimalDocument is constructed with 999999.99 as its argument.
			consPriceText.setDocument(new DecimalDocument(999999.99));
			consPriceText.setHorizontalAlignment(SwingConstants.RIGHT);
			consPriceText.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					return validateConsultationPrice();
				}
			});
			// 'A' key authorises the consultation price
			consPriceText.getActionMap().put(AUTHORISE_ROW_ACTION, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Does nothing when the bill has no consultation, and unlike the table action
					// it does not refresh afterwards.
					if (bill.getConsultationItem() != null)
						new AuthorisationDialog(bill.getConsultationItem()).setVisible(true);
				}			
			});
			// This uses the default input map, so 'A' is caught only while the price field itself
			// has focus.
			consPriceText.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0), AUTHORISE_ROW_ACTION);

			consLevyField = new JLabel();
			consLevyField.setHorizontalAlignment(SwingConstants.RIGHT);
			consDiscField = new JLabel();
			consDiscField.setHorizontalAlignment(SwingConstants.RIGHT);
			consMAField = new JLabel();
			consMAField.setHorizontalAlignment(SwingConstants.RIGHT);
			consDueField = new JLabel();
			consDueField.setHorizontalAlignment(SwingConstants.RIGHT);
			// Patient due is shown in red in both the consultation and fee rows.
			consDueField.setForeground(Color.red);

			// private and workman's comp claims, and bills without a default
			// consultation, capture free text for the consultation
			if (getDefaultConsultation() != null
					&& (bill.getMedicalAidOption() == null || !bill.getMedicalAidOption().isWorkmansComp())
					&& (bill.getMedicalAidOption() == null || !bill.getMedicalAidOption().isPrivate())) {
				consPanel.add(label, col);
			} else {
				consPanel.add(getConsDescText(), col);
			}

			// Columns 2 and 4 hold empty fillers so each value sits under its matching title.
			consPanel.add(consCodeText, col1);
			consPanel.add(feesToDisc, col2);
			consPanel.add(consPriceText, col3);
			consPanel.add(discToMa, col4);
			consPanel.add(consLevyField, col5);
			consPanel.add(consDiscField, col6);
			consPanel.add(consMAField, col7);
			consPanel.add(consDueField, col8);
		}
		return consPanel;
	}

	/**
	 * Builds the admin fee row. Only the price at column 3 is editable and only the due amount at
	 * column 8 shows a value; the rest are empty labels.
	 */
	private JPanel getAdminFeePanel() {
		if (adminFeePanel == null) {
			adminFeePanel = new JPanel();
			adminFeePanel.setLayout(new TableMirrorLayout(adminFeePanel, getItemTable()));
			TableMirrorLayout.Constraint col = new TableMirrorLayout.Constraint();
			col.columnIndex = 0;
			col.colSpan = 1;
			TableMirrorLayout.Constraint col1 = new TableMirrorLayout.Constraint();
			col1.columnIndex = 1;
			col1.colSpan = 1;
			TableMirrorLayout.Constraint col2 = new TableMirrorLayout.Constraint();
			col2.columnIndex = 2;
			col2.colSpan = 1;
			TableMirrorLayout.Constraint col3 = new TableMirrorLayout.Constraint();
			col3.columnIndex = 3;
			col3.colSpan = 1;
			TableMirrorLayout.Constraint col4 = new TableMirrorLayout.Constraint();
			col4.columnIndex = 4;
			col4.colSpan = 1;
			TableMirrorLayout.Constraint col5 = new TableMirrorLayout.Constraint();
			col5.columnIndex = 5;
			col5.colSpan = 1;
			TableMirrorLayout.Constraint col6 = new TableMirrorLayout.Constraint();
			col6.columnIndex = 6;
			col6.colSpan = 1;
			TableMirrorLayout.Constraint col7 = new TableMirrorLayout.Constraint();
			col7.columnIndex = 7;
			col7.colSpan = 1;
			TableMirrorLayout.Constraint col8 = new TableMirrorLayout.Constraint();
			col8.columnIndex = 8;
			col8.colSpan = 1;

			JLabel label = new JLabel("Administration Fee"); // TODO: String resource
			JLabel feesToDisc = new JLabel("");
			JLabel discToMa = new JLabel("");

			JLabel emptyField = new JLabel();
			JLabel emptyField1 = new JLabel();
			JLabel emptyField2 = new JLabel();
			JLabel emptyField3 = new JLabel();

			feePriceText = new JTextField();
			feePriceText.setDocument(new DecimalDocument(999999.99));
			feePriceText.setHorizontalAlignment(SwingConstants.RIGHT);
			feePriceText.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					return validateAdminFee();
				}
			});
			// If the bill has no fee, a new FeeBillItem for the bill is passed to the builder
			// dialog. The panel refreshes after the dialog returns.
			feePriceText.getActionMap().put(EDIT_ACTION, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FeeBillItem fee = bill.getAdminFeeBillItem();
					if (fee == null) {
						fee = new FeeBillItem(bill);
					}
					new BuildAdminFeeDialog(fee).setVisible(true);
					refresh();
				}			
			});
			// F2 fires while focus is on the fee field or any component inside it.
			feePriceText.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), EDIT_ACTION);

			feeDueField = new JLabel();
			feeDueField.setHorizontalAlignment(SwingConstants.RIGHT);
			feeDueField.setForeground(Color.red);

			adminFeePanel.add(label, col);
			adminFeePanel.add(feesToDisc, col1);
			adminFeePanel.add(emptyField, col2);
			adminFeePanel.add(feePriceText, col3);
			adminFeePanel.add(emptyField1, col4);
			adminFeePanel.add(discToMa, col5);
			adminFeePanel.add(emptyField2, col6);
			adminFeePanel.add(emptyField3, col7);
			adminFeePanel.add(feeDueField, col8);
		}
		return adminFeePanel;
	}

	/**
	 * A blank field sets an existing fee's price to NaN, and unparsable text keeps focus. A
	 * positive value creates the fee if needed and sets its price, and zero or less removes the
	 * fee. Every accepted path ends in a recalculation and a redisplay.
	 */
	private boolean validateAdminFee() {
		// validate the input text field. if there is a change, then update the
		// bill item
		FeeBillItem fee = bill.getAdminFeeBillItem();
		String value = feePriceText.getText().trim();
		if (value.length() == 0) {
			if (fee != null) {
				fee.setPrice(Double.NaN);
			}
		} else {
			double newValue = 0.0;
			try {
				newValue = Utils.stringToDecimal(value);
			} catch (ParseException e) {
				Application.showValidationError(this, "Invalid Price entered");
				feePriceText.requestFocus();
				return false;
			}
			if (newValue > 0.0) {
				if (fee == null) {
					fee = new FeeBillItem(bill);
					bill.setAdminFeeBillItem(fee);
				}
				// Compares against the rounded stored price, so a value equal to the rounded price
				// leaves the fee untouched.
				if (newValue != Utils.roundDecimalValue(fee.getPrice())) {
					// When the fee has sub-items, the typed text is replaced with the stored price
					// and focus stays in the field.
					if (fee.getSubItemCount() > 0) {
						// the price may not be changed while there are item fees,
						// unless F2 is pressed and they are removed
						Application.showValidationError(this, "The <i>Administration Fee</i> Price does <b><u>not</u></b> "
								+ "equal the <i>Base Fee + Item Fees</i> <br>Use the <b>F2</B> key to change the Item Fees");
						feePriceText.setText(Utils.doubleToDecimalString(fee.getPrice()));
						feePriceText.requestFocus();
						return false;
					}
					fee.setPrice(newValue);
				}
			} else {
				// note here it is possible to eliminate the admin fee
				bill.setAdminFeeBillItem(null);
			}
		}
		// If recalculation fails, focus goes to the consultation price field, not the fee field.
		try {
			bill.recalculate();
			this.updateConsultationFields(); // to update due amount
			billTotalPanel.refresh();
			return true;
		} catch (Exception e) {
			Application.showException(e);
			consPriceText.requestFocus();
			return false;
		}
	}

	/**
	 * Reports the bill's total medical aid discount.
	 */
	protected double getTotalDiscount() {
		return bill.getTotalMedAidDiscount();
	}

	/**
	 * A blank code removes the consultation and locks the price and description fields. A
	 * non-blank code creates the consultation item if needed and validates it. Either path then
	 * applies the linked macro and recalculates.
	 */
	private boolean validateConsultationCode() {
		// get field contents and validate. Update model fields or alert if
		// error;
		if (consCodeText == null)
			return true; // defensive code - should never happen
		String codeVal = consCodeText.getText().trim();
		if (codeVal.length() == 0) {
			bill.setConsultationItem(null);
			consPriceText.setEditable(false);
			consPriceText.setFocusable(false);
			if (consDescText != null) {
				consDescText.setEditable(false);
				consDescText.setFocusable(false);
			}
		} else {
			// Without a date of service, the input is accepted with no lookup and no
			// recalculation, and the editable state of the price and description fields is left as
			// it was.
			if (bill.getDateOfService() == null)
				return true;
			consPriceText.setEditable(true);
			consPriceText.setFocusable(true);
			if (consDescText != null) {
				consDescText.setEditable(true);
				consDescText.setFocusable(true);
			}
			ConsultationBillItem cons = bill.getConsultationItem();
			if (cons == null) {
				cons = new ConsultationBillItem(bill);
				bill.setConsultationItem(cons);
			} else {
				// An unchanged code returns early, so neither the macro nor the recalculation
				// below runs.
				if (cons.getCode().equals(codeVal)) {
					return true; // no need for validation
				}
			}

			// If validation fails after a new item was created above, that item stays on the bill
			// and focus returns to the code field.
			if (!this.validateConsultation(codeVal, cons)) {
				consCodeText.requestFocus();
				return false;
			}
		}

		// When linkMacro is set, the linked macro is applied whenever this point is reached,
		// including when the code is blank. linkMacro is checked first, so it controls both the
		// apply and the refresh.
		if (this.linkMacro && BillUIStep.applyLinkedMacro(bill, codeVal, MacroItem.Type.CONSULTATION)) {
			this.refresh();
		}

		// This runs for both a blank and a validated code.
		try {
			bill.recalculate();
			billTotalPanel.refresh();
			updateConsultationFields(); // to update
			// fields
			return true;
		} catch (Exception e) {
			Application.showException(e);
			consCodeText.requestFocus();
			return false;
		}
	}

	/**
	 * This returns early when the current consultation's name already equals the code. Otherwise
	 * the code is looked up with the bill's date of service, and the result must exist and be a
	 * consultation before it is set on the item.
	 */
	private boolean validateConsultation(String codeVal, ConsultationBillItem cons) {
		if (cons.getConsultation() != null && cons.getConsultation().getName().equals(codeVal))
			return true;

		Procedure consultation = Procedure.getProcedure(codeVal, bill.getProcedureSourceList(), bill.getDefaultChargeRate(), 
				bill.getDateOfService(), bill.getMedicalAidOption().isPrivate() || 
				bill.getMedicalAidOption().isInsuranceMedical() || bill.getMedicalAidOption().isCompany(), 
				bill.getPlaceOfService(), bill.getProcedureUnitList());

		if (consultation == null) {
			Application.showError(Strings.getString("ConsultationCodeInvalid"));
			return false;
		}
		if (!consultation.isConsultation()) {
			Application.showValidationError("The Procedure you have chosen is not a Consultation.");
			return false;
		}
		try {
			cons.setConsultation(consultation);
			return true;
		} catch (Exception e) {
			Application.showException(e);
			return false;
		}
	}

	/**
	 * A blank field restores the default price, and fails only when that default is NaN. Text with
	 * no consultation on the bill fails and moves focus to the code field; otherwise the parsed
	 * value becomes the price.
	 */
	private boolean validateConsultationPrice() {
		// get field contents and validate. Update model fields or alert if
		// error;
		if (consPriceText == null)
			return true; // defensive code - should never happen

		ConsultationBillItem cons = bill.getConsultationItem();

		String value = consPriceText.getText().trim();

		if (value.length() == 0) {
			if (cons != null) {
				// Clearing the field resets the price, so with a default of 350.00 the field shows
				// 350.00 again after updateConsultationFields.
				cons.setPrice(cons.getDefaultPrice());
				if (Double.isNaN(cons.getPrice())) {
					Application.showValidationError("Consultation Price cannot be empty");
					return false;
				}
			}
		} else {
			if (cons == null) {
				Application.showError(Strings.getString("ConsultationCodeRequired"));
				consCodeText.requestFocus();
				return false;
			} else {
				try {
					cons.setPrice(Utils.stringToDecimal(value));
				} catch (ParseException e) {
					Application.showValidationError(this, "Invalid Price entered");
					consPriceText.requestFocus();
					return false;
				}
			}
		}
		try {
			bill.recalculate();
			updateConsultationFields();
			billTotalPanel.refresh();
			return true;
		} catch (Exception e) {
			Application.showException(e);
			consPriceText.requestFocus();
			return false;
		}
	}

	/**
	 * A bill passes when getAllBillItems returns at least one item of any kind.
	 */
	private boolean validateEmptyBill() {
		if (bill.getAllBillItems().size() > 0)
			return true;

		Application.showValidationError("This bill has no items.");
		return false;
	}

	/**
	 * Refreshes in order: header, recalculation, consultation and fee fields, totals. The table
	 * model is refreshed outside the try block, so it refreshes even when recalculation throws.
	 */
	protected void updateFieldsFromModel() {
		billHeaderPanel.refresh();
		try {
			bill.recalculate();
			this.updateConsultationFields();
			billTotalPanel.refresh();
		} catch (Exception e) {
			Application.showException(e);
		}
		tableModel.refresh();
	}

	/**
	 * Empty because each field's input verifier already writes its value into the bill.
	 */
	public void updateModelFromFields() {
	}

	/**
	 * Fills the fee row, then the consultation row. With no consultation, the code, price, levy,
	 * medical aid and due fields are cleared and the price field is disabled.
	 */
	private void updateConsultationFields() {
		if (feePriceText != null) {
			FeeBillItem fee = bill.getAdminFeeBillItem();

			// A missing fee or a zero price shows "0.00" as the price and leaves the due amount
			// blank; otherwise the due amount equals the fee price.
			if (fee != null && fee.getPrice() > 0.0) {
				feePriceText.setText(Utils.doubleToDecimalString(fee.getPrice()));
				feeDueField.setText(Utils.doubleToDecimalString(fee.getPrice()));
			} else {
				if (feePriceText != null) {
					feePriceText.setText("0.00");
					feeDueField.setText("");
				}
			}
		}
		if (consPriceText == null)
			return;

		ConsultationBillItem cons = bill.getConsultationItem();
		boolean enable = !(cons == null);

		consPriceText.setEnabled(enable);
		if (!enable) {
			consCodeText.setText("");
			consPriceText.setText("");
			consLevyField.setText("");
			consMAField.setText("");
			consDueField.setText("");
		} else {

			if (consDescText != null) {
				consDescText.setText(cons.getDescription());
				consDescText.setCaretPosition(0);
			}
			// This branch runs when the item's code differs from the field text, for example the
			// first time a default consultation added in the constructor is shown while the field
			// is still empty.
			if (!consCodeText.getText().equals(cons.getCode())) {
				// the consultation code changed: auto link a macro for this consultation
				if (this.linkMacro) {
					BillUIStep.applyLinkedMacro(bill, cons.getCode(), MacroItem.Type.CONSULTATION);
				}
				billHeaderPanel.refresh();
				try {
					bill.recalculate();
					billTotalPanel.refresh();
				} catch (Exception e) {
					Application.showException(e);
				}
				tableModel.refresh();
			}
			// The code is written after the comparison above, so the next call finds them equal
			// and skips the macro and full refresh.
			consCodeText.setText(cons.getCode());
			consPriceText.setText(Utils.doubleToDecimalString(cons.getPrice()));
			consLevyField.setText(Utils.doubleToDecimalString(cons.getLevy()));
			// A NaN medical aid contribution is shown as 0.00 rather than formatted.
			String maValString = Double.isNaN(cons.getMedicalAidContribution()) ? "0.00" : Utils.doubleToDecimalString(Double.valueOf(cons.getMedicalAidContribution()));
			consMAField.setText(maValString);
			consDueField.setText(Utils.doubleToDecimalString(cons.getPatientDue()));
		}
	}

	/**
	 * Adds a 3-pixel vertical separator at the right edge of cellRect to the consultation panel,
	 * and moves cellRect.x past it. For x=10 and width=50, the separator starts at 60 and
	 * cellRect.x becomes 63.
	 */
	protected void addColumnSeparator(Rectangle cellRect) {
		JSeparator cs = new JSeparator();
		cs.setOrientation(SwingConstants.VERTICAL);
		cs.setForeground(UIManager.getColor("Table.gridColor"));
		Rectangle r = new Rectangle(cellRect.x + cellRect.width, cellRect.y + 1, 3, cellRect.height - 1);
		consPanel.add(cs, r);
		cellRect.x = cellRect.x + cellRect.width + 3;
	}

	/**
	 * This must run before any header diagnosis change, because the property listener writes to
	 * node.
	 */
	public void activate() {
		billHeaderPanel.activate();
		updateNode();
	}

	/**
	 * The node is fetched once and reused. Each call writes the bill, both diagnoses and the
	 * allergy flag again.
	 */
	private void updateNode() {
		if (node == null) {
			node = Application.getInstance().getCurrentNode();
		}
		node.put("bill", bill);
		node.put("primarydiagnosis", bill.getPrimaryDiagnosis());
		node.put("secondarydiagnoses", bill.getSecondaryDiagnoses());
		node.put("showAllergies", Boolean.TRUE);
	}

	/**
	 * Recalculates first so the validations see current amounts. Nothing is stored unless
	 * validateAll passes.
	 */
	public boolean commitChanges() {
		bill.recalculate();
		if (!validateAll()) {
			return false;
		}

		// the referring doctor is captured on the bill level,
		// it is also kept on the patient level
		if (bill.getReferringDoctor() != null)
			bill.getPatient().setReferringDoctor(bill.getReferringDoctor());

		// record the last bill date in the preferences
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		// The date is stored as the long returned by getTime().
		prefs.putLong("LastBillingDate", bill.getDateOfService().getTime());

		setLastDoctor();
		return true;
	}

	/**
	 * Does nothing if the header panel was never built, and always returns true.
	 */
	public boolean writeAdditionalBillFields() {
		if (billHeaderPanel != null) {
			billHeaderPanel.writeAdditionalBillFields();
		}
		return true;
	}

	/**
	 * Runs only when the authorisation number is null or blank. The consultation is checked first,
	 * then each procedure in order, and the first item whose flag is set decides the result.
	 */
	private boolean ValidateProcFlags() {
		if (bill.getAuthorisationNumber() == null || bill.getAuthorisationNumber().trim().length() < 1) {
			// Only check for absence of Auth No.
			ConsultationBillItem consultation = bill.getConsultationItem();
			ProcFlag flag;
			try {
				if (consultation != null) {
					// TODO: Check modifiers for that code as well?
					flag = ProcFlag.getProcFlag(bill.getMedicalAidOption().getCode(), consultation.getCode());
					if (flag != null && flag.isValue()) {
						return handleFailedProcFlagValidation(flag);
					}
				}
				for (ProcedureBillItem item : bill.getProcedureBillItems()) {
					if (item != null) {
						// TODO: Check modifiers for that code as well?
						flag = ProcFlag.getProcFlag(bill.getMedicalAidOption().getCode(), item.getCode());
						if (flag != null && flag.isValue()) {
							return handleFailedProcFlagValidation(flag);
						}
					}
				}
			} catch (CacheException e) {
				Application.showException(e);
				LogUtils.logException(e);
			}
		}
		return true;
	}

	/**
	 * Returning false stops the commit. For an "Auth" flag, answering yes opens the header's
	 * authorisation and returns false. For any other flag, yes returns false so the user can fix
	 * the named procedure. Answering no returns true in both cases.
	 */
	private boolean handleFailedProcFlagValidation(ProcFlag flag) {
		if (flag.getFid().equals("Auth")) {
			if (Application
					.showConfirmation(
							"<html>This claim <b><u><i>may</i></u></b> be <b>rejected</b> by the funder because <b><i><u>no</u></i> auth number</b> has been entered.<br><br>"
							+ "Do you wish to enter the authorisation now ?", "Not Authorised") == JOptionPane.YES_OPTION) {
				// show warning and if user says no, return true
				// authorisation string is empty and needs to be
				// entered
				billHeaderPanel.authorise();
				return false;
			}
		} else {
			if (Application.showConfirmation("<html>This claim <b><u><i>may</i></u></b> be <b>rejected</b> by the funder because of a problem with <b>"
					+ flag.getProc()
					+ "</b><br><br>"
					+ "Do you wish to try and fix the problem now ?",
					"Failed Proc Flags Check") == JOptionPane.YES_OPTION) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Stored under a key built from the practice id plus "/LastBillingDr", so each practice keeps
	 * its own last doctor. Nothing is written when the bill has no doctor.
	 */
	private void setLastDoctor() {
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		// last billing doctor is kept per practice
		if (bill.getDoctor() != null) {
			String drKey = SQLUtils.valueToParam(practice.getId()) + "/LastBillingDr";
			prefs.putLong(drKey, bill.getDoctor().getId());
		}
	}

	/**
	 * The && chain stops at the first failing check, so later checks and their dialogs run only
	 * when the earlier ones pass. The proc flag prompt therefore comes last.
	 */
	private boolean validateAll() {
		return (billHeaderPanel.validateAll() && validateConsultationDescription() && validateConsultationCode() && 
				this.validateConsultationPrice() && validateEmptyBill() && validateCanDoctorDispense() && ValidateProcFlags());
	}

	/**
	 * @return true if the practice does not dispense, the doctor can dispense, or
	 *         the bill has no acute or chronic script items
	 */
	public boolean validateCanDoctorDispense() {
		// A non-dispensing practice always passes. A missing doctor fails. Acute items are checked
		// before chronic ones, so only one message is shown.
		if (practice.isDispensingPractice()) {
			if (bill.getDoctor() == null) {
				Application.showValidationError("This bill does not have a Doctor");
				return false;
			}
			if (bill.getDoctor().canDispense()) {
				return true;
			}
			AcuteScriptBillItem ascb = bill.getAcuteScriptItem();
			if (ascb != null && ascb.getScript().getItemCount() > 0) {
				Application.showValidationError("This Doctor is not setup to dispense. \n But there are "
						+ ascb.getScript().getItemCount() + " Acute Items to dispence on this bill.");
				return false;
			}
			ChronicScriptBillItem cscb = bill.getChronicScriptItem();
			if (cscb != null && cscb.getScript().getItemCount() > 0) {
				Application.showValidationError("This Doctor is not setup to dispense. \n But there are "
						+  cscb.getScript().getItemCount() + " Chronic Items to dispense on this bill");
				return false;
			}
		}
		return true;
	}

	/**
	 * Created only by getConsPanel when the free-text branch is taken.
	 */
	private JTextField getConsDescText() {
		if (consDescText == null) {
			consDescText = new JTextField();
			consDescText.setDocument(new UppercaseDocument());
			consDescText.setHorizontalAlignment(SwingConstants.LEFT);
			consDescText.setAutoscrolls(false);
			consDescText.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					return validateConsultationDescription();
				}
			});
		}
		return consDescText;
	}

	/**
	 * isValid is never changed, so this always returns true. A blank field sets the description to
	 * null, then shows whatever getDescription returns afterwards. A new non-blank value replaces
	 * the old description only when it differs.
	 */
	private boolean validateConsultationDescription() {
		boolean isValid = true;
		if (consDescText != null) {
			String description = consDescText.getText().trim();
			ConsultationBillItem cons = bill.getConsultationItem();
			if (cons != null) {
				if (description.length() == 0) {
					cons.setDescription(null);
					consDescText.setText(cons.getDescription());
					consDescText.setCaretPosition(0);
				} else {
					if (!description.equals(cons.getDescription())) {
						cons.setDescription(description);
					}
				}
			}
		}
		return isValid;
	}

	/**
	 * Finds the latest earlier bill for the same patient that has a doctor and the same charge
	 * rate, and offers it in a selection dialog. Copies the chosen bill into this one. Then
	 * third-party, duration and BMI modifiers are taken off, regrouped and reapplied through a
	 * dialog.
	 */
	private void copyPreviousBillDetails() {
		Bill referenceBill = null;
		try {
			Bill[] bills = bill.getPatient().getAccount().getBillHistory(false);
			for (int i = bills.length - 1; i >= 0; i--) { // backwards loop to get the most recent
				Bill b = bills[i];
				if (b.getPatient() != null && b.getPatient().equals(bill.getPatient())
						&& b.getDoctor() != null
						&& b.getDefaultChargeRate().equals(bill.getDefaultChargeRate())) { 	// Only copy the 
																							// same charging basis
					referenceBill = b;
					break;
				}
			}
			// With no matching bill, the dialog is never shown.
			if (referenceBill == null) {
				GaldaFen.showInformation("No suitable previous bill exist for this patient.", "No Previous Bill");
				return;
			}
		} catch (CacheException e) {
			Application.showException("Failed to copy previous Bill", e);
			return;
		}
		PreviousBillSelectionDialog dialog = new PreviousBillSelectionDialog(bill.getPatient(), referenceBill);
		dialog.setVisible(true);
		if (dialog.isCancelled())
			return;
		if (dialog.getSelectedBill() != null) {
			Bill b = dialog.getSelectedBill();
			// When the selected bill has no venue, the default venue is set on this bill before
			// the copy.
			if (b.getVenue() == null) {
				DefaultVenueProvider vp = new DefaultVenueProvider();
				bill.setVenue(vp.getDefaultVenue());
			}
			bill.copyPreviousBill(b);
			
			
			// copy modifiers that may exist on previous bill
			HashMap<Object, ModifierGroup> modMap = new HashMap<Object, ModifierGroup>(3);
			ProcedureBillItem[] procItems = bill.getProcedureBillItems();
			if (procItems != null) {
				for (ProcedureBillItem p : procItems) {
					ModifierBillItem[] m = p.getBillableModifiers();
					if (m != null) {
						for (ModifierBillItem mod : m) {
							if (mod != null) {
								// third party, duration and BMI modifiers are removed here,
								// grouped by sibling id and applied again below
								Modifier modifier = mod.getModifier();
								if (modifier != null && (modifier.isThirdPartyModifier() || modifier.hasDuration() || modifier.isBodyMassIndex())) {
									// Two procedures each carrying a modifier with sibling id 4
									// produce one group holding both procedures.
									ModifierGroup group = modMap.get(mod.getSiblingId());
									if (group == null) {
										group = new ModifierGroup();
										group.modifier = mod.getModifier();
										group.siblingId = mod.getSiblingId();
										group.procedureItems.add(mod.getParent());
									} else {
										group.procedureItems.add(mod.getParent());
									}
									modMap.put(mod.getSiblingId(), group);
									// The modifier is removed even if its group is later cancelled
									// in the dialog below.
									p.removeBillableModifier(mod);
								}
							}
						}
					}
				}
			}
			Collection<ModifierGroup> modifierGroups = modMap.values(); // group "sibling" modifiers
			for (Iterator<ModifierGroup> iter = modifierGroups.iterator(); iter != null && iter.hasNext();) {
				ModifierGroup group = iter.next();
				if (group != null) {
					Modifier mod = group.modifier;
					if (mod != null && group.procedureItems != null) {
						ProcedureBillItem[] procBillItems = new ProcedureBillItem[group.procedureItems.size()];
						group.procedureItems.toArray(procBillItems);
						// Only these three kinds are ever grouped above, so this check always
						// passes and the dialog is shown for every group.
						if (mod.isThirdPartyModifier() || mod.hasDuration() || mod.isBodyMassIndex()) {
							ApplyModifierDialog modDialog = new ApplyModifierDialog(mod, bill, procBillItems);
							modDialog.setVisible(true);
							// A cancelled group is not applied again, so its modifiers stay
							// removed from the copied bill.
							if (modDialog.cancelled()) {
								continue;
							}
							procBillItems = modDialog.getSelection();
							group.parameterMap = modDialog.getParameters();
						}
						if (procBillItems != null && procBillItems.length > 0) {
							// With group sibling id 4, the modifier is applied with 4, the group's
							// id becomes 5 and bill.nextSiblingId is set to 6.
							mod.apply(group.siblingId++, procBillItems, group.parameterMap);
							bill.nextSiblingId = group.siblingId + 1;
						}
					}
				}
			}
			// A single refresh runs after all groups are handled.
			refresh();
		}
	}

	/**
	 * Only the header panel's results are collected; the consultation and fee checks run from
	 * validateAll instead.
	 */
	@Override
	public ValidationResult validateModel() {
		ValidationResult result = new ValidationResult();
		result.addAllFrom(getBillHeaderPanel().validateModel());
		return result;
	}
}
