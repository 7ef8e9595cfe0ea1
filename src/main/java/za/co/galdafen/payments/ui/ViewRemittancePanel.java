/*
 * Shows payment remittances in a sortable table, with date, receipt, amount and administrator
 * filters above it and, below it, the total of amounts that are not reversed. Each filter change
 * goes through getRemittences. It builds SQL from the cached previous* filter values, runs it on a
 * RefreshWorker and waits for the result. The worker replaces the shared records array that the
 * inner TableModel reads, and then the total is refreshed. A double-click, or the chooseRow
 * action, turns the selected row into a PaymentBatch and sends it to registered
 * ObjectSelectionListeners. The ordering choice is saved in user preferences and returned by
 * getOrder.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.oaf.components.DateChooser;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.FontHighlighter;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.payments.PaymentBatch;
import za.co.galdafen.plaf.LafManager;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ViewRemittancePanel extends JPanel {

	/**
	 * Row data shared by the table model, the total and the selection lookup, and replaced whole
	 * by each query. Each row holds seven values. The first five are shown, index 5 is read as the
	 * batch id and index 6 as the reversal date.
	 */
	protected Object[][] records;

	/**
	 * Preferred widths for the five visible columns, in model column order. The loop that applies
	 * them expects no more entries than the model has columns.
	 */
	private static final int colWidths[] = { 75, 75, 75, 75, 200 };

	private JPanel northPanel = null;

	private JPanel periodPanel = null;

	private JPanel totalPanel = null;

	private JPanel administratorPanel = null;

	private JScrollPane scrollPane;

	/**
	 * Label in front of the start date. It starts empty and only dateActionPerformed gives it
	 * text.
	 */
	private FieldLabel startTypeFieldLabel;

	private JTextField receiptText;
	private JTextField amtText;
	private JTextField amtToText;

	private JTextField adminText;

	private DateChooser startDateText;

	private DateChooser endDateText;

	private ValueLabel amountLabel;

	private TableModel remittanceTableModel;

	private JXTable remittanceTable;

	/**
	 * The filter values used by the last query. The validators compare against them, so a field
	 * that loses focus unchanged does not query again. getRemittences builds its parameters from
	 * these fields, not from the text fields.
	 */
	private String previousReceipt;
	private String previousAdmin;
	private String previousAmt;
	private String previousToAmt;
	private Date previousStartDate;
	/**
	 * Holds midnight of the day after the chosen end date, so the query can use it as an exclusive
	 * upper bound.
	 */
	private Date previousEndDate;

	private ButtonGroup dateGroup;

	private JRadioButton periodAll = null;

	private JRadioButton periodRemit = null;

	private JRadioButton periodEntered = null;

	private ButtonGroup orderGroup;

	private JRadioButton accountOrderRadio = null;

	private JRadioButton enteredOrderRadio = null;

	private static final String CHOOSE_ROW_ACTION = "chooseRow";

	/**
	 * Base colour for the translucent text colour of reversed rows.
	 */
	private static final Color darkRed = Color.RED.darker();

	/**
	 * When true, getRemittences leaves out reversed remittances. Only refresh(boolean) sets it.
	 */
	private boolean hide = false;
	
	public static final boolean ORDER_ENTERED = false;

	public static final boolean ORDER_ACCNO = true;

	/**
	 * The current ordering choice, loaded from preferences by loadPrefs and saved by
	 * orderActionPerformed.
	 */
	private boolean order = ORDER_ENTERED;

	/**
	 * The preference node of the package that holds PrintOptionsDialog. This panel reads and
	 * writes the remittanceOrder key there.
	 */
	public static Preferences prefs = Preferences.userNodeForPackage(PrintOptionsDialog.class);

	public ViewRemittancePanel() {
		super();
		initialize();
	}

	private void initialize() {

		setLayout(new BorderLayout(3, 3));
		this.add(getNorthPanel(), BorderLayout.NORTH);
		this.add(getScrollPane(), BorderLayout.CENTER);
		this.add(getSouthPanel(), BorderLayout.SOUTH);

		// Must run after the panels are built, because it selects one of the order radios created
		// while the north panel is built. The first query runs after that, once the date radios
		// and choosers it reads exist.
		loadPrefs();

		// hide is still false here, so the first load includes reversed remittances.
		refresh(hide);

	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setBorder(MesBorders.getScrollBorder());
			scrollPane.setViewportView(getRemittancesTable());
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}
		return scrollPane;
	}

	private JPanel getNorthPanel() {
		if (northPanel == null) {
			northPanel = new JPanel();
			northPanel.setLayout(new BorderLayout());
			northPanel.add(getPeriodPanel(), BorderLayout.WEST);
			northPanel.add(getAdministratorPanel(), BorderLayout.CENTER);
		}

		return northPanel;
	}

	@SuppressWarnings("serial")
	private JTable getRemittancesTable() {
		if (remittanceTable == null) {
			// records gets an empty array before the model is attached, so getRowCount never sees
			// null before the first query completes.
			records = new Object[0][7];
			remittanceTable = new JXTable();
			remittanceTable.setModel(remittanceTableModel = new TableModel());

			/* Set column widths */
			TableColumn col = null;
			for (int i = 0; i < colWidths.length; i++) {
				col = remittanceTable.getColumnModel().getColumn(i);
				col.setPreferredWidth(colWidths[i]);
			}

			remittanceTable.setPreferredScrollableViewportSize(new Dimension(600, 288));
			remittanceTable.getTableHeader().setReorderingAllowed(false);
			remittanceTable.setColumnSelectionAllowed(false);
			remittanceTable.setRowSelectionAllowed(true);
			remittanceTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			// Stored under CHOOSE_ROW_ACTION in the action map. This action and the double-click
			// handler both publish the selected remittance.
			remittanceTable.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() { // choose the selected row
				public void actionPerformed(ActionEvent e) {
					remittanceTableItemChosen();
				}
			});

			remittanceTable.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only a double or later click chooses a row; a single click just selects it.
					if (e.getClickCount() > 1) {
						remittanceTableItemChosen();
					}
				}
			});

		}

		addHiglighters();

		return remittanceTable;
	}

	private void addHiglighters() {
		// adapter.row is the view row, so shading alternates in display order: view rows 1, 3 and
		// 5 are shaded, however the table is sorted.
		HighlightPredicate evenRowPredicate = new HighlightPredicate() {
			public boolean isHighlighted(Component component, ComponentAdapter adapter) {
				return adapter.row % 2 != 0;
			}
		};

		HighlightPredicate reversedPredicate = new HighlightPredicate() {
			public boolean isHighlighted(Component cmpnt, ComponentAdapter adapter) {
				// The view row is converted to a model row because the table can be sorted, and
				// reversal is stored in records by model index.
				return remittanceTableModel.isReversed(remittanceTable.convertRowIndexToModel(adapter.row));
			}
		};

		// Odd rows get a lightened shading background. Reversed rows get italic text and a
		// translucent dark red text colour; the background argument is null, so only the text
		// colour changes.
		ColorHighlighter rowColorHighlighter = new ColorHighlighter(evenRowPredicate, MesGraphicsUtils.lighten(LafManager.getCellShadingColor(), 0.6F), null);
		ColorHighlighter reversedColorHighlighter = new ColorHighlighter(reversedPredicate, null, MesGraphicsUtils.makeTranslucent(darkRed, 205));
		FontHighlighter reversedFontHighlighter = new FontHighlighter(reversedPredicate, UIManager.getFont("Table.font").deriveFont(Font.ITALIC));

		remittanceTable.addHighlighter(rowColorHighlighter);
		remittanceTable.addHighlighter(reversedFontHighlighter);
		remittanceTable.addHighlighter(reversedColorHighlighter);
	}

	private JPanel getPeriodPanel() {
		if (periodPanel == null) {
			periodPanel = new JPanel(new GridBagLayout());
			// The first grid row holds the three date-mode radios. The second holds the mode
			// label, the start chooser, "To" and the end chooser.
			periodPanel.setBorder(BorderFactory.createTitledBorder(null, "Choose Remittances by Date", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

			// Called for its side effect: it groups the three radios so only one can be selected.
			getDateGroup();

			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.fill = GridBagConstraints.NONE;

			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.gridwidth = 2;
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.fill = GridBagConstraints.NONE;

			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 3;
			gridBagConstraints3.gridy = 0;
			gridBagConstraints3.gridwidth = 2;
			gridBagConstraints3.anchor = GridBagConstraints.WEST;
			gridBagConstraints3.fill = GridBagConstraints.NONE;

			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.gridy = 1;
			gridBagConstraints4.anchor = GridBagConstraints.EAST;
			gridBagConstraints4.fill = GridBagConstraints.NONE;
			gridBagConstraints4.gridwidth = 1;

			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 1;
			gridBagConstraints5.gridy = 1;
			gridBagConstraints5.anchor = GridBagConstraints.WEST;
			gridBagConstraints5.fill = GridBagConstraints.NONE;
			gridBagConstraints5.insets = new Insets(0, 2, 0, 2);

			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 2;
			gridBagConstraints6.gridy = 1;
			gridBagConstraints6.anchor = GridBagConstraints.WEST;
			gridBagConstraints6.fill = GridBagConstraints.NONE;

			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.gridx = 3;
			gridBagConstraints7.gridy = 1;
			gridBagConstraints7.anchor = GridBagConstraints.WEST;
			gridBagConstraints7.fill = GridBagConstraints.NONE;

			periodPanel.add(getAllRadio(), gridBagConstraints1);
			periodPanel.add(getRemitRadio(), gridBagConstraints2);
			periodPanel.add(getEnteredRadio(), gridBagConstraints3);

			periodPanel.add(getStartTypeLabel(), gridBagConstraints4);
			periodPanel.add(getStartDate(), gridBagConstraints5);
			periodPanel.add(new FieldLabel("To"), gridBagConstraints6);
			periodPanel.add(getEndDate(), gridBagConstraints7);
		}
		return periodPanel;
	}

	private FieldLabel getStartTypeLabel() {
		startTypeFieldLabel = new FieldLabel("");
		startTypeFieldLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		return startTypeFieldLabel;
	}

	private DateChooser getStartDate() {
		if (startDateText == null) {
			startDateText = new DateChooser();
			startDateText.getEditor().setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return validateStartRemittanceDate();
				}
			});
			// Stays disabled until the Remittance Date or Entered Date mode is chosen.
			startDateText.setEnabled(false);

		}
		return startDateText;
	}

	private DateChooser getEndDate() {
		if (endDateText == null) {
			endDateText = new DateChooser();
			endDateText.getEditor().setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return validateEndRemittanceDate();
				}
			});
			endDateText.setEnabled(false);

		}
		return endDateText;
	}

	private ButtonGroup getDateGroup() {
		if (dateGroup == null) {
			dateGroup = new ButtonGroup();
			dateGroup.add(getAllRadio());
			dateGroup.add(getRemitRadio());
			dateGroup.add(getEnteredRadio());
		}
		return dateGroup;
	}

	private JRadioButton getAllRadio() {
		if (periodAll == null) {
			periodAll = new JRadioButton();
			periodAll.setText("All Dates");
			periodAll.setMnemonic(KeyEvent.VK_PLUS);
			periodAll.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					dateActionPerformed(e);
				}
			});
			periodAll.setSelected(true);
		}
		return periodAll;
	}

	private JRadioButton getRemitRadio() {
		if (periodRemit == null) {
			periodRemit = new JRadioButton();
			periodRemit.setText("Remittance Date");
			periodRemit.setMnemonic(KeyEvent.VK_PLUS);
			periodRemit.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					dateActionPerformed(e);
				}
			});
		}
		return periodRemit;
	}

	private JRadioButton getEnteredRadio() {
		if (periodEntered == null) {
			periodEntered = new JRadioButton();
			periodEntered.setText("Entered Date");
			periodEntered.setMnemonic(KeyEvent.VK_PLUS);
			periodEntered.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					dateActionPerformed(e);
				}
			});
		}
		return periodEntered;
	}

	/**
	 * Runs as the editor's input verifier when focus leaves. It queries again only when a non-null
	 * date differs from the last one used. Clearing the field leaves previousStartDate as it was,
	 * but getRemittences then drops the start bound because the chooser is empty. It always
	 * returns true, so focus can always leave.
	 */
	protected boolean validateStartRemittanceDate() {
		Date date = startDateText.getDate();

		if (date != null && !date.equals(previousStartDate)) {
			previousStartDate = date;
			getRemittences();
		}
		return true;
	}

	/**
	 * Stores the day after the chosen date, cut to midnight, because the query uses a strict
	 * less-than. Choosing day D gives midnight at the start of D+1, so every time on D is
	 * included. It queries again only when that bound changes.
	 */
	protected boolean validateEndRemittanceDate() {
		Date date = endDateText.getDate();
		if (date != null) {
			Calendar end = Calendar.getInstance();
			end.setTime(date);
			end.add(Calendar.DAY_OF_MONTH, 1);
			date = Utils.getDatePortion(end.getTime());
			if (!date.equals(previousEndDate)) {
				previousEndDate = date;
				getRemittences();
			}
		}
		return true;
	}

	private JPanel getAdministratorPanel() {
		if (administratorPanel == null) {
			administratorPanel = new JPanel();
			administratorPanel.setLayout(new GridBagLayout());
			// Row one holds the receipt number and the amount range. Row two holds the
			// administrator field, spanning five columns. Row three holds the ordering radios.
			administratorPanel.setBorder(BorderFactory.createTitledBorder(null, "Other Selections ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

			GridBagConstraints c1 = new GridBagConstraints();
			c1.gridx = 0;
			c1.gridy = 0;
			c1.anchor = GridBagConstraints.EAST;
			c1.fill = GridBagConstraints.HORIZONTAL;
			c1.weightx = 0.1;

			GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 1;
			c2.gridy = 0;
			c2.anchor = GridBagConstraints.WEST;
			c2.fill = GridBagConstraints.HORIZONTAL;
			c2.insets = new Insets(0, 2, 0, 2);
			c2.weightx = 0.1;

			GridBagConstraints c3 = new GridBagConstraints();
			c3.gridx = 2;
			c3.gridy = 0;
			c3.anchor = GridBagConstraints.EAST;
			c3.fill = GridBagConstraints.HORIZONTAL;
			c3.weightx = 0.1;

			GridBagConstraints c4 = new GridBagConstraints();
			c4.gridx = 3;
			c4.gridy = 0;
			c4.anchor = GridBagConstraints.WEST;
			c4.fill = GridBagConstraints.HORIZONTAL;
			c4.insets = new Insets(0, 2, 0, 2);
			c4.weightx = 0.1;

			GridBagConstraints c5 = new GridBagConstraints();
			c5.gridx = 4;
			c5.gridy = 0;
			c5.anchor = GridBagConstraints.EAST;
			c5.fill = GridBagConstraints.HORIZONTAL;
			c5.weightx = 0.1;

			GridBagConstraints c6 = new GridBagConstraints();
			c6.gridx = 5;
			c6.gridy = 0;
			c6.anchor = GridBagConstraints.WEST;
			c6.fill = GridBagConstraints.HORIZONTAL;
			c6.insets = new Insets(0, 2, 0, 2);
			c6.weightx = 0.1;

			// Second line
			GridBagConstraints c7 = new GridBagConstraints();
			c7.gridx = 0;
			c7.gridy = 1;
			c7.anchor = GridBagConstraints.EAST;
			c7.fill = GridBagConstraints.HORIZONTAL;
			c7.weightx = 0.1;

			GridBagConstraints c8 = new GridBagConstraints();
			c8.gridx = 1;
			c8.gridy = 1;
			c8.anchor = GridBagConstraints.WEST;
			c8.fill = GridBagConstraints.HORIZONTAL;
			c8.gridwidth = 5;
			c8.insets = new Insets(1, 2, 0, 2);
			c8.weightx = 0.1;

			// Third line
			GridBagConstraints c10 = new GridBagConstraints();
			c10.gridx = 0;
			c10.gridy = 2;
			c10.anchor = GridBagConstraints.EAST;
			c10.fill = GridBagConstraints.HORIZONTAL;
			c10.gridwidth = 1;
			c10.weightx = 0.1;

			GridBagConstraints c11 = new GridBagConstraints();
			c11.gridx = 1;
			c11.gridy = 2;
			c11.anchor = GridBagConstraints.EAST;
			c11.fill = GridBagConstraints.HORIZONTAL;
			c11.gridwidth = 1;
			c11.weightx = 0.1;

			GridBagConstraints c12 = new GridBagConstraints();
			c12.gridx = 2;
			c12.gridy = 2;
			c12.anchor = GridBagConstraints.WEST;
			c12.fill = GridBagConstraints.HORIZONTAL;
			c12.gridwidth = 1;
			c12.insets = new Insets(1, 2, 0, 2);
			c12.weightx = 0.1;

			FieldLabel receiptLabel = new FieldLabel("Receipt No");
			receiptLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			FieldLabel amtLabel = new FieldLabel("Amount");
			amtLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			FieldLabel amtToLabel = new FieldLabel("To");
			amtToLabel.setHorizontalAlignment(SwingConstants.RIGHT);

			FieldLabel adminLabel = new FieldLabel("Administrator");
			adminLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			
			administratorPanel.add(receiptLabel, c1);
			administratorPanel.add(getReceiptText(), c2);
			administratorPanel.add(amtLabel, c3);
			administratorPanel.add(getAmtText(), c4);
			administratorPanel.add(amtToLabel, c5);
			administratorPanel.add(getToAmtText(), c6);

			administratorPanel.add(adminLabel, c7);
			administratorPanel.add(getAdministratorText(), c8);

			// Groups the two order radios before they are laid out, so selecting one clears the
			// other.
			getOrderGroup();
			administratorPanel.add(getOrderLabel(), c10);
			administratorPanel.add(getEnteredOrderRadio(), c11);
			administratorPanel.add(getAccountOrderRadio(), c12);
		}
		return administratorPanel;
	}

	/**
	 * This method initializes amtText
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getAmtText() {
		if (amtText == null) {
			amtText = new JTextField(7);
			amtText.setDocument(new DecimalDocument(9999999.99));
			amtText.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return validateAmt();
				}
			});
		}
		return amtText;
	}

	/**
	 * The trimmed text is compared with the last value used. A blank value is stored as it is, and
	 * getRemittences then leaves out the lower bound. A non-blank value gives an inclusive R.TOTAL
	 * >= bound.
	 */
	protected boolean validateAmt() {
		String amt = amtText.getText().trim();
		if (!amt.equals(previousAmt)) {
			previousAmt = amt;
			getRemittences();
		}
		return true;
	}

	private JTextField getToAmtText() {
		if (amtToText == null) {
			amtToText = new JTextField(7);
			amtToText.setDocument(new DecimalDocument(9999999.99));
			amtToText.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return validateToAmt();
				}
			});
		}
		return amtToText;
	}

	/**
	 * Same pattern as validateAmt, for the inclusive upper bound R.TOTAL <= value.
	 */
	protected boolean validateToAmt() {
		String amt = amtToText.getText().trim();
		if (!amt.equals(previousToAmt)) {
			previousToAmt = amt;
			getRemittences();
		}
		return true;
	}

	/**
	 * This method initializes receiptText
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getReceiptText() {
		if (receiptText == null) {
			receiptText = new JTextField(15);
			receiptText.setDocument(new MixedCaseRegexDocument(25, "\\\\"));
			receiptText.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return validateReceipt();
				}
			});
		}
		return receiptText;
	}

	/**
	 * A non-blank receipt becomes an exact match on R.RCPT_NO. A blank one removes that filter.
	 */
	protected boolean validateReceipt() {
		String rcpt = receiptText.getText().trim();
		if (!rcpt.equals(previousReceipt)) {
			previousReceipt = rcpt;
			getRemittences();
		}
		return true;
	}

	private JTextField getAdministratorText() {
		if (adminText == null) {
			adminText = new JTextField(30);
			adminText.setDocument(new UppercaseDocument(30));
			AdministratorNameLookup.attachAdministratorNameLookup(adminText, 0, 0, 215, 150);
			adminText.setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return validateAdministrator(false);
				}
			});
		}
		return adminText;
	}

	/**
	 * The field's verifier passes required as false, so blank input is accepted and clears the
	 * administrator filter. With required true, a blank name shows a validation error and returns
	 * false, which keeps focus in the field.
	 */
	protected boolean validateAdministrator(boolean required) {
		String admin = adminText.getText().trim();
		if (required && admin.length() == 0) {
			GaldaFen.showValidationError("Administrator name is required");
			return false;
		}
		if (!admin.equals(previousAdmin)) {
			previousAdmin = admin;
			getRemittences();
		}
		return true;
	}

	private ButtonGroup getOrderGroup() {
		if (orderGroup == null) {
			orderGroup = new ButtonGroup();

			orderGroup.add(getAccountOrderRadio());
			orderGroup.add(getEnteredOrderRadio());
		}
		return orderGroup;
	}

	private JLabel getOrderLabel() {
		JLabel label = new JLabel("Remittance in ");
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		return label;
	}

	private JRadioButton getAccountOrderRadio() {
		if (accountOrderRadio == null) {
			accountOrderRadio = new JRadioButton();
			accountOrderRadio.setText("Account Order");
			accountOrderRadio.setMnemonic(KeyEvent.VK_A);
			accountOrderRadio.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					orderActionPerformed(e);
				}
			});
		}
		return accountOrderRadio;
	}

	private JRadioButton getEnteredOrderRadio() {
		if (enteredOrderRadio == null) {
			enteredOrderRadio = new JRadioButton();
			enteredOrderRadio.setText("Entered Order");
			enteredOrderRadio.setMnemonic(KeyEvent.VK_E);
			enteredOrderRadio.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					orderActionPerformed(e);
				}
			});
		}
		return enteredOrderRadio;
	}

	/**
	 * Either order radio recomputes the choice from the Entered Order radio's state. It saves the
	 * choice to preferences at once and does not query again.
	 */
	private void orderActionPerformed(java.awt.event.ActionEvent e) {
		order = ORDER_ACCNO;
		if (enteredOrderRadio.isSelected())
			order = ORDER_ENTERED;
		prefs.putBoolean("remittanceOrder", order);
	}

	/**
	 * All Dates disables both choosers and queries again. getRemittences adds date bounds only in
	 * the two date modes, so the cached dates are kept but ignored. Remittance Date and Entered
	 * Date enable the choosers and query again, filtering on R.REMIT_DATE or R.CREATE_DATE
	 * respectively.
	 */
	private void dateActionPerformed(java.awt.event.ActionEvent e) {
		if (periodAll.isSelected()) {
			startTypeFieldLabel.setText("All Dates");
			startDateText.setEnabled(false);
			endDateText.setEnabled(false);
			getRemittences();
		} else if (periodRemit.isSelected()) {
			startTypeFieldLabel.setText("Date From");
			startDateText.setEnabled(true);
			endDateText.setEnabled(true);
			getRemittences();
		} else if (periodEntered.isSelected()) {
			startTypeFieldLabel.setText("Date From");
			startDateText.setEnabled(true);
			endDateText.setEnabled(true);
			getRemittences();
		}
	}

	/**
	 * Builds the totals row: five value labels, each given a table column index from 0 to 4. Only
	 * amountLabel, at the Total Amt column, gets text, from getTotals. Each call creates a new
	 * panel and replaces totalPanel.
	 */
	private JPanel getSouthPanel() {
		totalPanel = new JPanel();
		totalPanel.setLayout(new TableMirrorLayout(totalPanel, getRemittancesTable()));

		TableMirrorLayout.Constraint c1 = new TableMirrorLayout.Constraint();
		c1.columnIndex = 0;
		c1.colSpan = 1;

		TableMirrorLayout.Constraint c2 = new TableMirrorLayout.Constraint();
		c2.columnIndex = 1;
		c2.colSpan = 1;

		TableMirrorLayout.Constraint c3 = new TableMirrorLayout.Constraint();
		c3.columnIndex = 2;
		c3.colSpan = 1;

		TableMirrorLayout.Constraint c4 = new TableMirrorLayout.Constraint();
		c4.columnIndex = 3;
		c4.colSpan = 1;

		TableMirrorLayout.Constraint c5 = new TableMirrorLayout.Constraint();
		c5.columnIndex = 4;
		c5.colSpan = 1;

		ValueLabel v1 = new ValueLabel();
		v1.setHorizontalAlignment(SwingConstants.RIGHT);

		ValueLabel v2 = new ValueLabel();
		v2.setHorizontalAlignment(SwingConstants.RIGHT);

		ValueLabel v3 = new ValueLabel();
		v3.setHorizontalAlignment(SwingConstants.RIGHT);

		amountLabel = new ValueLabel();
		amountLabel.setHorizontalAlignment(SwingConstants.RIGHT);

		ValueLabel v5 = new ValueLabel();
		v5.setHorizontalAlignment(SwingConstants.RIGHT);

		totalPanel.add(v1, c1);
		totalPanel.add(v2, c2);
		totalPanel.add(v3, c3);
		totalPanel.add(amountLabel, c4);
		totalPanel.add(v5, c5);

		return totalPanel;
	}

	private final void remittanceTableItemChosen() {
		fireObjectSelected(getSelectedRemittance());
	}

	/**
	 * Returns true when no row is selected, so callers treat "nothing selected" the same as an
	 * already reversed row.
	 */
	public boolean isReversed() {
		if (remittanceTable.getSelectedRow() > -1)
			return remittanceTableModel.isReversed(remittanceTable.convertRowIndexToModel(remittanceTable.getSelectedRow()));
		else
			return true;
	}

	/**
	 * selectedRow is a view index. It is converted to a model index, that row is stamped as
	 * reversed with the current time, and the total is recomputed so the row's amount drops out.
	 */
	public void setReversed(int selectedRow) {
		if (selectedRow > -1) {
			remittanceTableModel.setReversed(remittanceTable.convertRowIndexToModel(selectedRow));
			getTotals();
		}
	}

	/**
	 * Returns -1 both before the table exists and when nothing is selected.
	 */
	public int getSelectedRow() {
		return remittanceTable != null ? remittanceTable.getSelectedRow() : -1;
	}

	/**
	 * Reads index 5 (COL_ADMINISTRATOR + 1) of the selected model row as the batch id and loads
	 * that batch with PaymentBatch.get. Returns null when nothing is selected, or when the load
	 * throws CacheException, which is logged.
	 */
	public PaymentBatch getSelectedRemittance() {
		if (remittanceTable.getSelectedRow() > -1) {
			try {
				return PaymentBatch.get(SQLUtils.fieldToLong(records[remittanceTable.convertRowIndexToModel(remittanceTable.getSelectedRow())][TableModel.COL_ADMINISTRATOR + 1]));
			} catch (CacheException e) {
				LogUtils.logException(e);
				return null;
			}
		} else
			return null;
	}

	/**
	 * Parameter indexes are 0 practice id, 1 administrator, 2 receipt, 3 start date, 4 end date, 5
	 * lower amount and 6 upper amount. The base statement comes from Strings.formatString with the
	 * key below. The optional clauses pick the same converted values by index through
	 * MessageFormat.
	 */
	public Object[][] getRemittences() {
		Object[] params = {
				SQLUtils.valueToParam(Practice.getInstance().getId()),
				SQLUtils.valueToParam(previousAdmin),
				SQLUtils.valueToParam(previousReceipt),
				SQLUtils.valueToParam(previousStartDate),
				SQLUtils.valueToParam(previousEndDate),
				SQLUtils.valueToParam(previousAmt),
				SQLUtils.valueToParam(previousToAmt)
		};
		
		String sql = Strings.formatString("ViewRemittancePanel.getRemittences", params);

		// Each text filter is added only when its cached value is non-blank, so an empty field
		// means no restriction.
		if (previousAdmin != null && previousAdmin.trim().length() > 0) {
			sql += MessageFormat.format(" AND R.ADMINISTRATOR = {1}", params);
		}
		if (previousReceipt != null && previousReceipt.trim().length() > 0) {
			sql += MessageFormat.format(" AND R.RCPT_NO = {2}", params);
		}
		// A date bound needs both its cached value and a date still in the chooser. The start
		// bound is inclusive and the end bound exclusive, which matches the day-after value stored
		// by validateEndRemittanceDate.
		if (periodRemit.isSelected()) {
			if (previousStartDate != null && startDateText.getDate() != null) {
				sql += MessageFormat.format(" AND R.REMIT_DATE >= {3}", params);
			}
			if (previousEndDate != null && endDateText.getDate() != null) {
				sql += MessageFormat.format(" AND R.REMIT_DATE < {4}", params);
			}
		}

		if (periodEntered.isSelected()) {
			if (previousStartDate != null && startDateText.getDate() != null) {
				sql += MessageFormat.format(" AND R.CREATE_DATE >= {3}", params);
			}
			if (previousEndDate != null && endDateText.getDate() != null) {
				sql += MessageFormat.format(" AND R.CREATE_DATE < {4}", params);
			}
		}
		
		if (previousAmt != null && previousAmt.trim().length() > 0) {
			sql += MessageFormat.format(" AND R.TOTAL >= {5}", params);
		}
		if (previousToAmt != null && previousToAmt.trim().length() > 0) {
			sql += MessageFormat.format(" AND R.TOTAL <= {6}", params);
		}
		// Leaves out rows that have a reversal date.
		if (hide) {
			sql += " AND R.REVERSAL_DATE IS NULL";
		}
		// Results are sorted by remittance date, then by receipt number.
		sql += " ORDER BY R.REMIT_DATE, R.RCPT_NO";

		// The main frame is marked busy here; RefreshWorker.done clears it.
		GaldaFen.getMainFrame().setBusy(true);
		RefreshWorker worker = new RefreshWorker(sql);
		worker.execute();

		try {
			// get() waits for the worker, so records already holds the new rows when this method
			// returns them. If the wait is interrupted or the worker throws, the error is only
			// logged and the existing records are returned.
			worker.get();
		} catch (InterruptedException e) {
			LogUtils.logException(e);
		} catch (ExecutionException e) {
			LogUtils.logException(e);
		}

		return records;
	}

	/**
	 * Writes the model's sum of non-reversed amounts, as a decimal string, into the label under
	 * the Total Amt column.
	 */
	private void getTotals() {
		amountLabel.setText(Utils.doubleToDecimalString(remittanceTableModel.getTotal()));
	}

	/**
	 * A read-only view over the outer records array. It holds no rows of its own, so it updates
	 * when records is replaced and a data-change event is fired.
	 */
	private final class TableModel extends AbstractTableModel {
		public static final int COL_REMIT_DATE_DOS = 0;
		public static final int COL_REMIT_ENTERED = 1;
		public static final int COL_RECEIPT_NO = 2;
		public static final int COL_AMOUNT = 3;
		public static final int COL_ADMINISTRATOR = 4;
		/**
		 * Not a displayed column: index 6 holds the reversal date, which is null while the row is
		 * not reversed.
		 */
		public static final int COL_REVERSED = 6;

		private final String colNames[] = { "Remitt Date", "Date Entered", "Receipt No", "Total Amt", "Administrator" };

		public TableModel() {
		}

		/**
		 * Skips rows whose index 6 date is set. For example, amounts 100, 50 (reversed) and 25
		 * give a total of 125. A null records array gives 0.
		 */
		public double getTotal() {
			double total = 0;
			if (records != null) {
				for (Object[] row : records) {
					if (SQLUtils.fieldToDate(row[COL_REVERSED]) == null)
						total += SQLUtils.fieldToDouble(row[COL_AMOUNT]);
				}
			}
			return total;
		}

		/**
		 * row is a model index. getValueAt reads records directly, so index 6 can be read even
		 * though getColumnCount reports five columns.
		 */
		public boolean isReversed(int row) {
			if (SQLUtils.fieldToDate(getValueAt(row, COL_REVERSED)) != null)
				return true;
			else
				return false;
		}

		/**
		 * Stamps the current time as the reversal date and fires a whole-table change, so the
		 * highlighters repaint the row and getTotal leaves it out.
		 */
		public void setReversed(int row) {
			records[row][COL_REVERSED] = new Date();
			fireTableDataChanged();
		}

		/**
		 * isCellEditable always returns false, so the table never calls this; only direct callers
		 * change cells this way.
		 */
		public void setValueAt(Object value, int row, int col) {
			records[row][col] = value;
			fireTableCellUpdated(row, col);
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public String getColumnName(int colIndex) {
			return colNames[colIndex];
		}

		@Override
		public Class<?> getColumnClass(int colIndex) {
			// Returning Date and Double lets JTable choose its date and number renderers for those
			// columns. Any other index falls back to Object.
			switch (colIndex) {
			case COL_REMIT_DATE_DOS:
				return java.util.Date.class;

			case COL_REMIT_ENTERED:
				return java.util.Date.class;

			case COL_RECEIPT_NO:
				return String.class;

			case COL_AMOUNT:
				return Double.class;

			case COL_ADMINISTRATOR:
				return String.class;

			default:
				return super.getColumnClass(colIndex);
			}
		}

		@Override
		public int getRowCount() {
			return records.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return records[rowIndex][columnIndex];
		}

		public void refresh() {
			fireTableDataChanged();
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

	}

	/**
	 * Runs one query on a background thread. Then, on the event thread, it refreshes the total and
	 * clears the busy state.
	 */
	private final class RefreshWorker extends SwingWorker<Object[][], Void> {
		private String sql;

		public RefreshWorker(String sql) {
			this.sql = sql;
		}

		@Override
		protected void done() {
			getTotals();

			GaldaFen.getMainFrame().setBusy(false, null);
		}

		@Override
		protected Object[][] doInBackground() {
			try {

				// The result goes into the shared records field rather than being returned, which
				// is why this method returns null. On CacheException the error is logged and
				// records keeps its earlier rows.
				records = CacheManager.executeQuery(sql);

				remittanceTableModel.fireTableDataChanged();
			} catch (CacheException e) {
				LogUtils.logException(e);
			}
			return null;
		}
	}

	public void activate() {
	}

	/**
	 * Listeners share the listener list inherited from JComponent, filed under the
	 * ObjectSelectionListener class.
	 */
	public void addObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.add(ObjectSelectionListener.class, listener);
	}

	public void removeObjectSelectionListener(ObjectSelectionListener listener) {
		listenerList.remove(ObjectSelectionListener.class, listener);
	}

	/**
	 * Walks the EventListenerList array of class and listener pairs from the end, so the most
	 * recently added listener is told first. One event is created only when a matching listener is
	 * found, and all listeners share it. object can be null when no row is selected or the batch
	 * failed to load.
	 */
	private void fireObjectSelected(Object object) {
		Object[] listeners = listenerList.getListenerList();

		ObjectSelectionEvent e = null;

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ObjectSelectionListener.class) {
				if (e == null)
					e = new ObjectSelectionEvent(this, object);

				((ObjectSelectionListener) listeners[i + 1]).objectSelected(e);
			}
		}
	}

	/**
	 * Sets the hide flag, runs the query (which already waits for the worker), then fires a data
	 * change and updates the total again.
	 */
	public void refresh(boolean hide) {
		this.hide = hide;

		getRemittences();

		remittanceTableModel.refresh();

		getTotals();
	}

	private void loadPrefs() {
		// Defaults to false (ORDER_ENTERED) when nothing is saved. The order radios must already
		// exist. setSelected does not fire their action listeners, so loading does not write the
		// preference back.
		order = prefs.getBoolean("remittanceOrder", false);
		if (order) {
			accountOrderRadio.setSelected(true);
		} else {
			enteredOrderRadio.setSelected(true);
		}
	}

	/**
	 * Returns ORDER_ACCNO (true) for account order and ORDER_ENTERED (false) for entered order.
	 */
	public boolean getOrder() {
		return order;
	}
}
