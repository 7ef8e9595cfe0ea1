/*
 * Builds the billing screen for one anaesthetic procedure on a bill: a read-only bill header, a
 * column heading strip, a one-line procedure editor, a modifier table and two totals lines. The
 * procedure row and the heading strip use TableMirrorLayout against the modifier table, so the
 * eight table column widths also set the width of every aligned field. Focus-leave verifiers on
 * the code, description and price fields push edits into the bill's anaesthetic item; the price is
 * then recomputed and the screen refreshed. The modifier table model rebuilds its rows from the
 * item's price and billable modifiers. Code or price edits in the table recalculate the bill and
 * refresh both totals lines.
 */
package za.co.galdafen.anaesthetic.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.anaesthetic.AnaestheticBillItem;
import za.co.galdafen.anaesthetic.AnaestheticModifierFactory;
import za.co.galdafen.anaesthetic.AnaestheticProcedure;
import za.co.galdafen.anaesthetic.AnaestheticTimeModifier;
import za.co.galdafen.anaesthetic.AssistantAnaesthetic;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Modifier;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.billing.ProcedureRule;
import za.co.galdafen.billing.ui.AbstractBillDetailPanel;
import za.co.galdafen.billing.ui.ApplyModifierDialog;
import za.co.galdafen.billing.ui.BillHeaderPanel;
import za.co.galdafen.billing.ui.ProcedureDurationDialog;
import za.co.galdafen.billing.ui.ProcedureSearchDialog;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.DecimalDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.Utils;

public class AnaestheticsPanel extends AbstractBillDetailPanel {
	/**
	 * The bill's anaesthetic item that every edit writes to; loadProcedure can replace it and
	 * updateFieldsFromModel re-reads it from the bill, while the table model keeps its own
	 * reference that only its refresh method updates.
	 */
	private AnaestheticBillItem billItem;
	private BillHeaderPanel headerPanel;
	private ModifierTotalLinePanel modTotalPanel;
	private JTextField codeText;
	private JTextField procDescText;
	private JLabel unitsField;
	private JTextField priceText;
	private JLabel discField;
	private JLabel maField;
	private JLabel dueField;
	private JPanel itemPanel;
	private JPanel tableHeaderPanel;
	private MesTable modifierTable;
	/**
	 * Kept as a field next to modifierTable because the duration action and updateTimeModifier
	 * call its refresh directly.
	 */
	private ModifierItemTableModel modifierTableModel;
	/**
	 * Both actions are created in getProcedurePanel and returned by getQuickKeys, so they stay
	 * null until the procedure panel has been built.
	 */
	private Action durationAction;
	private Action searchAction;

	public AnaestheticsPanel(Bill bill) {
		super(bill);
		setLayout(new VerticalLayout(3));

		// Makes sure the bill has an anaesthetic item before any panel reads it; if none exists, a
		// new one is attached to the bill.
		billItem = bill.getAnaestheticItem();
		if (billItem == null) {
			billItem = new AnaestheticBillItem(bill);
			bill.setAnaestheticItem(billItem);
		}

		headerPanel = new BillHeaderPanel(bill);
		// The header is only for reference on this panel; updateFieldsFromModel unlocks it just
		// long enough to refresh it.
		headerPanel.setEditable(false);
		headerPanel.refresh();

		JPanel contentPanel = new JPanel();
		titlePanel = new JPanel();
		titlePanel.setLayout(new GridLayout(1, 1));
		titlePanel.add(contentPanel);

		contentPanel.setLayout(new BorderLayout(2, 2));
		contentPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		// getProcedurePanel builds the modifier table first through getModifierTable, because the
		// mirror layout takes its column widths from that table.
		contentPanel.add(getProcedurePanel(), BorderLayout.NORTH);

		JPanel modifierPanel = new JPanel();
		modifierPanel.setLayout(new VerticalLayout(2));
		contentPanel.add(modifierPanel, BorderLayout.CENTER);

		modifierPanel.add(new JLabel(Strings.getString("Modifiers")));
		modifierPanel.add(new JScrollPane(getModifierTable()));

		JPanel totalsPanel = new JPanel(new VerticalLayout(3));
		// Must come after the modifier table exists, because ModifierTotalLinePanel passes the
		// modifierTable field straight to its superclass instead of using the lazy getter.
		modTotalPanel = new ModifierTotalLinePanel();
		totalsPanel.add(modTotalPanel);

		// The bill-wide totals line is aligned to the same table columns as the anaesthetic totals
		// above it.
		billTotalPanel = new AbstractBillDetailPanel.BillTotalLinePanel(
				Strings.getString("BillTotals"), modifierTable);
		totalsPanel.add(billTotalPanel);
		contentPanel.add(totalsPanel, BorderLayout.SOUTH);

		add(headerPanel);
		add(getTableHeaderPanel());
		add(titlePanel);

		refresh();
	}

	/**
	 * Creates the modifier table once and returns the same instance on later calls; both mirror
	 * layouts and both totals lines share it.
	 */
	private MesTable getModifierTable() {
		if (modifierTable == null) {
			// The model is assigned inside the same expression, so both fields are set together.
			modifierTable = new MesTable(modifierTableModel = new ModifierItemTableModel());
			modifierTable.setTableHeader(null);
			modifierTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			// The model allows edits only in column 0 (code) and column 3 (price), so the delegate
			// editor returns null for every other column.
			ValidatingCellEditor cellEditor = new ValidatingCellEditor(modifierTableModel) {
				@Override
				protected TableCellEditor getCellEditor(int row, int col) {
					switch (col) {
					case 0: return numberCellEditor;
					case 3: return decimalCellEditor;
					default: return null;
					}
				}
			};

			// The one validating editor is registered for both String and Double columns, so edits
			// to the code column and the price column both go through it.
			modifierTable.setDefaultEditor(String.class, cellEditor);
			modifierTable.setDefaultEditor(Double.class, cellEditor);
			modifierTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());
			modifierTable
					.getSelectionModel()
					.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
			modifierTable.setRowSelectionAllowed(false);

			// Column 2 holds units and gets a renderer with its own pattern; the other Double
			// columns use the default decimal renderer.
			modifierTable.getColumnModel().getColumn(2).setCellRenderer(
					new DecimalCellRenderer(Strings
							.getString("DecimalCellRenderer.Pattern")));

			// Set reasonable sizes
			setTableColumnProperties(modifierTable, 0, 42);
			// Together with column 0 these widths add up to 607 pixels. Through TableMirrorLayout
			// they also fix the width of the matching field in the procedure row and the heading
			// strip.
			setTableColumnProperties(modifierTable, 1, 215);
			setTableColumnProperties(modifierTable, 2, 45);
			setTableColumnProperties(modifierTable, 3, 70);
			setTableColumnProperties(modifierTable, 4, 50);
			setTableColumnProperties(modifierTable, 5, 55);
			setTableColumnProperties(modifierTable, 6, 65);
			setTableColumnProperties(modifierTable, 7, 65);
		}
		return modifierTable;
	}

	/**
	 * Builds the one-line procedure editor once. Each of the eight components sits over the table
	 * column with the same index, so the code field lines up with modifier codes and the due label
	 * with patient due.
	 */
	private JPanel getProcedurePanel() {
		if (itemPanel == null) {
			itemPanel = new JPanel();
			itemPanel.setLayout(new TableMirrorLayout(itemPanel,
					getModifierTable()));

			TableMirrorLayout.Constraint cons0 = new TableMirrorLayout.Constraint();
			cons0.columnIndex = 0;
			cons0.colSpan = 1;
			TableMirrorLayout.Constraint cons1 = new TableMirrorLayout.Constraint();
			cons1.columnIndex = 1;
			cons1.colSpan = 1;
			TableMirrorLayout.Constraint cons2 = new TableMirrorLayout.Constraint();
			cons2.columnIndex = 2;
			cons2.colSpan = 1;
			TableMirrorLayout.Constraint cons3 = new TableMirrorLayout.Constraint();
			cons3.columnIndex = 3;
			cons3.colSpan = 1;
			TableMirrorLayout.Constraint cons4 = new TableMirrorLayout.Constraint();
			cons4.columnIndex = 4;
			cons4.colSpan = 1;
			TableMirrorLayout.Constraint cons5 = new TableMirrorLayout.Constraint();
			cons5.columnIndex = 5;
			cons5.colSpan = 1;
			TableMirrorLayout.Constraint cons6 = new TableMirrorLayout.Constraint();
			cons6.columnIndex = 6;
			cons6.colSpan = 1;
			TableMirrorLayout.Constraint cons7 = new TableMirrorLayout.Constraint();
			cons7.columnIndex = 7;
			cons7.colSpan = 1;

			codeText = new JTextField(5);
			// Focus cannot leave the code field until validateCode succeeds; that is where the
			// procedure is loaded, its duration set and its price computed.
			codeText.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent c) {
					return validateCode();
				}
			});

			procDescText = new JTextField();
			// Always accepts the text; it only copies the trimmed text into the bill item.
			procDescText.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent c) {
					return validateDescription();
				}
			});

			unitsField = new JLabel();
			unitsField.setHorizontalAlignment(SwingConstants.RIGHT);

			priceText = new JTextField();
			// Caps entry at 999999.99; validatePrice still parses the text when focus leaves the
			// field.
			priceText.setDocument(new DecimalDocument(999999.99));
			priceText.setHorizontalAlignment(JTextField.RIGHT);
			priceText.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent c) {
					return validatePrice();
				}
			});

			discField = new JLabel();
			discField.setHorizontalAlignment(SwingConstants.RIGHT);

			// Placed in column 5 so the procedure row keeps one component for each table column.
			JLabel levyField = new JLabel();

			maField = new JLabel();
			maField.setHorizontalAlignment(SwingConstants.RIGHT);

			dueField = new JLabel();
			dueField.setHorizontalAlignment(SwingConstants.RIGHT);
			dueField.setForeground(Color.red);

			// Opens the procedure search for this bill's sources, default rate and date. A chosen
			// code is only written into the code field; the procedure is loaded later, when the
			// field's verifier runs on focus loss.
			searchAction = new AbstractAction() {
				{
					putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
							KeyEvent.VK_F3, 0));
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					ProcedureSearchDialog searchDialog = new ProcedureSearchDialog(
							bill.getProcedureSourceList(), bill
									.getDefaultChargeRate(), bill
									.getDateOfService(), "010");
					searchDialog.setVisible(true);
					if (!searchDialog.isCancelled()
							&& searchDialog.getSelection() != null) {
						codeText.setText(searchDialog.getSelection().getCode());
					}
				}
			};

			// Changes the duration of a procedure that is already loaded; does nothing while no
			// procedure is set.
			durationAction = new AbstractAction() {
				{
					putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
							KeyEvent.VK_F2, 0));
				}

				@Override
				public void actionPerformed(ActionEvent e) {
					if (billItem.getProcedure() != null) {
						ProcedureDurationDialog.showDialog(billItem);
						// The time modifier and the price both depend on duration, so both are
						// redone before the refresh. An SQL failure is reported, but the refresh
						// still runs.
						updateTimeModifier();
						modifierTableModel.refresh();
						try {
							calculateProcedure();
						} catch (SQLException s) {
							Application.showException(s);
						}
						refresh();
					}
				}
			};

			// These bindings use the field's default focused input map. F3 searches from the code
			// or description field, F2 sets duration only from the code field, and Ctrl+F is a
			// second search key on the code field.
			addEditorActions("search", searchAction, KeyStroke.getKeyStroke(
					KeyEvent.VK_F3, 0), codeText);
			addEditorActions("search", searchAction, KeyStroke.getKeyStroke(
					KeyEvent.VK_F3, 0), procDescText);
			addEditorActions("setDuration", durationAction, KeyStroke
					.getKeyStroke(KeyEvent.VK_F2, 0), codeText);
			addEditorActions("search", searchAction, KeyStroke.getKeyStroke(
					KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), codeText);

			itemPanel.add(codeText, cons0);
			itemPanel.add(procDescText, cons1);
			itemPanel.add(unitsField, cons2);
			itemPanel.add(priceText, cons3);
			itemPanel.add(discField, cons4);
			itemPanel.add(levyField, cons5);
			itemPanel.add(maField, cons6);
			itemPanel.add(dueField, cons7);
		}
		return itemPanel;
	}

	/**
	 * Binds a keystroke to an action under the given name in the editor's focused input and action
	 * maps; reusing a name on the same editor replaces the earlier action.
	 */
	private void addEditorActions(String name, Action action, KeyStroke stroke,
			JTextField editor) {
		editor.getActionMap().put(name, action);
		editor.getInputMap().put(stroke, name);
	}

	/**
	 * Builds the column heading strip once, mirrored on the modifier table in the same way as the
	 * procedure row.
	 */
	private JPanel getTableHeaderPanel() {
		if (tableHeaderPanel == null) {
			tableHeaderPanel = new JPanel();
			tableHeaderPanel.setLayout(new TableMirrorLayout(tableHeaderPanel,
					getModifierTable()));

			TableMirrorLayout.Constraint cons01 = new TableMirrorLayout.Constraint();
			cons01.columnIndex = 0;
			// The procedure heading spans columns 0 and 1, so it covers both the code and the
			// description fields.
			cons01.colSpan = 2;
			TableMirrorLayout.Constraint cons2 = new TableMirrorLayout.Constraint();
			cons2.columnIndex = 2;
			cons2.colSpan = 1;
			TableMirrorLayout.Constraint cons3 = new TableMirrorLayout.Constraint();
			cons3.columnIndex = 3;
			cons3.colSpan = 1;
			TableMirrorLayout.Constraint cons4 = new TableMirrorLayout.Constraint();
			cons4.columnIndex = 4;
			cons4.colSpan = 1;
			TableMirrorLayout.Constraint cons5 = new TableMirrorLayout.Constraint();
			cons5.columnIndex = 5;
			cons5.colSpan = 1;
			TableMirrorLayout.Constraint cons6 = new TableMirrorLayout.Constraint();
			cons6.columnIndex = 6;
			cons6.colSpan = 1;
			TableMirrorLayout.Constraint cons7 = new TableMirrorLayout.Constraint();
			cons7.columnIndex = 7;
			cons7.colSpan = 1;

			ValueLabel code = new ValueLabel(Strings
					.getString("Procedure"));

			ValueLabel unitsLbl = new ValueLabel(Strings
					.getString("Units"));

			ValueLabel priceLbl = new ValueLabel(Strings
					.getString("Price"));

			ValueLabel discLbl = new ValueLabel(Strings
					.getString("Disc"));

			ValueLabel levyLbl = new ValueLabel(Strings
					.getString("Levy"));

			ValueLabel maidLbl = new ValueLabel(Strings
					.getString("MedAid"));

			ValueLabel dueLbl = new ValueLabel(Strings
					.getString("PatDue"));
			dueLbl.setHighlight(2);

			unitsLbl.setHorizontalAlignment(SwingConstants.CENTER);
			priceLbl.setHorizontalAlignment(SwingConstants.CENTER);
			discLbl.setHorizontalAlignment(SwingConstants.CENTER);
			levyLbl.setHorizontalAlignment(SwingConstants.CENTER);
			maidLbl.setHorizontalAlignment(SwingConstants.CENTER);
			dueLbl.setHorizontalAlignment(SwingConstants.CENTER);

			tableHeaderPanel.add(code, cons01);
			tableHeaderPanel.add(unitsLbl, cons2);
			tableHeaderPanel.add(priceLbl, cons3);
			tableHeaderPanel.add(discLbl, cons4);
			tableHeaderPanel.add(levyLbl, cons5);
			tableHeaderPanel.add(maidLbl, cons6);
			tableHeaderPanel.add(dueLbl, cons7);
		}
		return tableHeaderPanel;
	}

	/**
	 * Applies the price field on focus loss. With no procedure loaded the text is ignored and
	 * focus may leave. An empty field calls reset on the item; otherwise the text is parsed as a
	 * decimal. On either failure the error is shown, focus returns to the field and false is
	 * returned, so the verifier holds focus there.
	 */
	private boolean validatePrice() {
		String text = priceText.getText().trim();
		if (billItem.getProcedure() != null) {
			if (text.length() == 0) {
				try {
					billItem.reset();
				} catch (Exception e) {
					Application.showException(e);
					priceText.requestFocus();
					return false;
				}
			} else {
				try {
					billItem.setPrice(Utils.stringToDecimal(text));
				} catch (ParseException pe) {
					Application.showException(pe);
					priceText.requestFocus();
					return false;
				}
			}
		}
		// Reached only on success or when no procedure is loaded; the refresh lets the displayed
		// totals follow the new price.
		refresh();
		return true;
	}

	/**
	 * Adds a 3-pixel vertical separator to the procedure row just right of cellRect, one pixel
	 * below its top and one pixel shorter. It then moves cellRect.x past the cell and the
	 * separator, so the caller can reuse the rectangle for the next cell. For x 0 and width 42,
	 * the separator sits at x 42 and the rectangle moves to x 45.
	 */
	protected void addColumnSeparator(Rectangle cellRect) {
		JSeparator s = new JSeparator();
		s.setOrientation(SwingConstants.VERTICAL);
		s.setForeground(UIManager.getColor("Table.gridColor"));
		itemPanel.add(s, new Rectangle(cellRect.x + cellRect.width,
				cellRect.y + 1, 3, cellRect.height - 1));
		cellRect.x += cellRect.width + 3;
	}

	/**
	 * Verifier for the code field. A failed load keeps focus in the field. For a loaded procedure
	 * with no duration, the duration dialog comes first, and cancelling it also keeps focus. After
	 * that the time modifier is updated and the price computed.
	 */
	protected boolean validateCode() {
		boolean ok = true;
		if (!(ok = loadProcedure()))
			return false;
		AnaestheticProcedure procedure = billItem.getProcedure();
		if (procedure != null) {
			procDescText.setText(procedure.getName());
			// Prompts only when the duration is 0; a duration already set is kept, and the
			// procedure is simply repriced.
			if (billItem.getDuration() == 0) {
				ProcedureDurationDialog dialog = new ProcedureDurationDialog(
						billItem);
				Rectangle bounds = GaldaFen.getMainFrame().getBounds();
				Point dialogLocation = new Point();
				// Centres the dialog on the main frame. A frame at x 100 with width 800 and a
				// dialog 300 wide gives 100 + 400 − 150 = 350. The shifts halve sizes that are not
				// negative.
				dialogLocation.x = bounds.x + (bounds.width >>> 1)
						- (dialog.getWidth() >> 1);
				dialogLocation.y = bounds.y + (bounds.height >>> 1)
						- (dialog.getHeight() >> 1);
				dialog.setLocation(dialogLocation);
				dialog.setVisible(true);
				if (dialog.isCancelled())
					return false;
				updateTimeModifier();
			}
			// Pricing also runs when the code was unchanged, so leaving the field reprices the
			// item. An SQL failure is reported and does not hold focus.
			try {
				calculateProcedure();
			} catch (SQLException s) {
				Application.showException(s);
			}
			refresh();
		}
		return ok;
	}

	/**
	 * Always accepts the text; the trimmed description replaces the text stored on the item.
	 */
	protected boolean validateDescription() {
		boolean ok = true;
		billItem.setDescription(procDescText.getText().trim());
		return ok;
	}

	/**
	 * If the item already has a time modifier row, that row's modifier recalculates it in place.
	 * Otherwise the time modifier for the bill's date and sources is applied to this item with
	 * empty parameters. The table is refreshed in both cases, including after a cache failure.
	 */
	private void updateTimeModifier() {
		ModifierBillItem timeModifier = billItem.getTimeModifierItem();

		if (timeModifier != null) {
			AnaestheticTimeModifier modifier = (AnaestheticTimeModifier) timeModifier
					.getModifier();
			modifier.recalculate(timeModifier);
		} else {
			try {
				// The post-increment gives the current sibling id to the new modifier and advances
				// the bill's counter, so each applied modifier gets its own id.
				AnaestheticModifierFactory.getTimeModifier(
						bill.getDateOfService(), bill
								.getProcedureSourceList()).apply(
						bill.nextSiblingId++,
						new ProcedureBillItem[] { billItem },
						new Modifier.ParameterMap());
			} catch (CacheException e) {
				Application.showException(e);
			}
		}
		modifierTableModel.refresh();
	}

	/**
	 * Applies the assistant modifier to this item after telling it which modifiers are already in
	 * the list, and returns the rows it produced. If the modifier cannot be fetched from the
	 * cache, the error is shown and null is returned.
	 */
	private ModifierBillItem[] updateAssistantAnaesthesiologists(
			List<ModifierBillItem> modifiersInuse,
			Modifier.ParameterMap parameters) {
		ModifierBillItem[] items = null;
		try {
			AssistantAnaesthetic modifier = (AssistantAnaesthetic) AnaestheticModifierFactory
					.getAssistantModifier(bill.getDateOfService(), bill
							.getProcedureSourceList());
			modifier.setModifiersToAdd(modifiersInuse);

			items = modifier.apply(bill.nextSiblingId++,
					new ProcedureBillItem[] { billItem }, parameters);
		} catch (CacheException e) {
			Application.showException(e);

		}
		return items;
	}

	/*
	 * Using the code and the source list of this bill, get the procedure and
	 * assign it
	 */
	private boolean loadProcedure() {
		boolean ok = true;
		String code = codeText.getText().trim();
		AnaestheticProcedure procedure = billItem.getProcedure();

		// An unchanged code skips the lookup, so leaving the field without editing keeps the item
		// and its procedure.
		if (procedure != null && procedure.getCode().equals(code))
			return true;

		// Clearing the code while a procedure is loaded replaces the bill's anaesthetic item with
		// a new one instead of emptying the old one; with nothing loaded, clearing does nothing.
		if (code.length() == 0) {
			if (procedure == null)
				return true;

			billItem = new AnaestheticBillItem(bill);
			bill.setAnaestheticItem(billItem);
			refresh();
			return true;
		}

		// Looks the code up against this bill's sources, default charge rate, date, place of
		// service and unit list; null means there is no match.
		procedure = AnaestheticProcedure.getAnaestheticProcedure(code, bill
				.getProcedureSourceList(), bill.getDefaultChargeRate(), bill
				.getDateOfService(), bill.getPlaceOfService(), bill
				.getProcedureUnitList(), bill);
		if (procedure == null) {
			Application.showValidationError(Strings
					.getString("ProcedureCodeInvalid"));
			codeText.requestFocus();
			ok = false;
		} else
			try {
				// Consultation codes are refused here. Any exception from this check is shown as a
				// validation message and also refuses the code.
				if (procedure.isConsultation()) {
					Application
							.showValidationError(Strings
									.getString("ProceduresPanel.CannotEnterConsultations"));
					codeText.requestFocus();
					ok = false;
				}
			} catch (Exception e) {
				Application.showValidationError(e.getLocalizedMessage());
				codeText.requestFocus();
				ok = false;
			}

		// The item takes the procedure only after every check has passed, so a rejected code
		// leaves the previous procedure in place.
		if (ok)
			try {
				billItem.setProcedure(procedure);
			} catch (Exception e) {
				Application.showException(e);
				ok = false;
			}

		return ok;
	}

	/*
	 * Load the fields from the currently selected bill item
	 */
	protected void updateFieldsFromModel() {
		// The header is unlocked only for its refresh and then locked again, so it stays read-only
		// on this panel.
		headerPanel.setEditable(true);
		headerPanel.refresh();
		headerPanel.setEditable(false);
		// Re-reads the item from the bill, because loadProcedure may have replaced it.
		billItem = bill.getAnaestheticItem();
		AnaestheticProcedure procedure = billItem.getProcedure();
		// Without a procedure the derived fields are blanked, but the code field keeps whatever
		// was typed.
		if (procedure == null) {
			procDescText.setText("");
			unitsField.setText("");
			priceText.setText("");
			discField.setText("");
			maField.setText("");
			dueField.setText("");
		} else
			try {
				codeText.setText(procedure.getCode());
				procDescText.setText(billItem.getDescription());
				// Units shown are the procedure's units at index 0; the discount is always
				// displayed as zero.
				unitsField.setText(Utils.doubleToString(procedure.getUnits(0)));
				double price = billItem.getPrice();
				priceText.setText(Utils.doubleToDecimalString(price));
				discField.setText(Utils.doubleToDecimalString(0.0));
				maField.setText(Utils.doubleToDecimalString(billItem
						.getMedicalAidContribution()));
				double due = billItem.getPatientDue();
				dueField.setText(Utils.doubleToDecimalString(due));

				// Refresh the table
				if (modifierTable.isEditing()) {
					// Ends any open cell edit before the rows are rebuilt, so the edit is
					// committed to the row it started on.
					modifierTable.getCellEditor().stopCellEditing();
				}
				modifierTableModel.refresh();

				// Deferred so it runs after the current event. It puts focus on column 0 of the
				// last row, which is the blank row for entering a new modifier code.
				SwingUtilities.invokeLater(new TableFocusSetter(modifierTable,
						modifierTableModel.getRowCount() - 1, 0));
			} catch (Exception e) {
				Application.showException(e);
			}

		// Recalculates the whole bill so both totals lines show current values; this runs whether
		// or not a procedure is set.
		try {
			bill.recalculate();
			billTotalPanel.refresh();
			modTotalPanel.refresh();
		} catch (Exception e) {
			Application.showException(e);
		}

		// Repaints the table after the recalculation has changed the modifier amounts.
		modifierTableModel.fireTableDataChanged();
	}

	/**
	 * Nothing is done here; field values reach the bill item through the input verifiers and the
	 * table edits.
	 */
	public void updateModelFromFields() {
	}

	@Override
	public void setBill(Bill bill) {
		this.bill = bill;
	}

	/*
	 * Totals line for the anaesthetic item and its billable modifiers
	 */
	private class ModifierTotalLinePanel extends BillTotalLinePanel {
		/**
		 * Sums that calcTotals stores and getTotal reads back, one per column.
		 */
		private double totalDiscount;
		private double totalLevies;
		private double price;
		private double writeOff;
		private double medAid;
		private double due;

		public ModifierTotalLinePanel() {
			super(Strings.getString("AnaestheticsPanel.AnaestheticTotals"),
					modifierTable);

			setHighlight(0);
		}

		/*
		 * Get the specified column total, NaN for columns without a total
		 */
		@Override
		protected double getTotal(int column) {
			double t = Double.NaN;
			// Columns 3 to 7 map to price, discount, levies, medical aid and patient due; columns
			// 0 to 2 match no case and return NaN.
			switch (column) {
			case 3:
				t = price;
				break;
			case 4:
				t = totalDiscount;
				break;
			case 5:
				t = totalLevies;
				break;
			case 6:
				t = medAid;
				break;
			case 7:
				t = due;
				break;
			}
			return t;
		}

		/*
		 * We need to calculate the totals for our modifiers
		 */
		@Override
		protected void calcTotals() {
			// Every sum is set to zero first, because this runs on each refresh and would
			// otherwise keep adding.
			totalDiscount = 0.0;
			totalLevies = 0.0;
			due = 0.0;
			writeOff = 0.0;
			medAid = 0;
			price = 0;

			double levy = billItem.getLevy();
			price += billItem.getPrice();
			medAid += billItem.getMedicalAidContribution();
			writeOff += billItem.getWriteOff();
			due += billItem.getPatientDue();
			totalLevies += levy;
			
			// Only billable modifiers are added; price modifiers appear in the table but are not
			// summed here. With an item price of 500 and billable modifiers of 100 and 50, the
			// price total is 650. The discount stays zero, and levies come from the item alone.
			ModifierBillItem[] billables = billItem.getBillableModifiers();
			
			for (int j = 0; j < billables.length; j++) {
				price += billables[j].getPrice();
				medAid += billables[j].getMedicalAidContribution();
				due += billables[j].getPatientDue();
			}
		}
	}

	/**
	 * Table model over the item's modifiers: price modifiers first, then billable ones, then one
	 * blank row for entering a new code.
	 */
	private class ModifierItemTableModel extends ValidatingTableModel {
		private List<ModifierBillItem> modifiers;
		private AnaestheticBillItem anaestheticItem;

		public ModifierItemTableModel() {
			refresh();
		}

		/**
		 * Rebuilds the row list from the bill's current item. If the bill has no item, a new
		 * detached item is used, so the table shows only the blank row.
		 */
		protected void refresh() {
			anaestheticItem = bill.getAnaestheticItem();
			if (anaestheticItem == null) {
				anaestheticItem = new AnaestheticBillItem(bill);
			}

			modifiers = new ArrayList<ModifierBillItem>();
			ModifierBillItem[] priceModifiers = anaestheticItem
					.getPriceModifiers();

			for (int i = 0; i < priceModifiers.length; i++) {
				modifiers.add(priceModifiers[i]);
			}

			ModifierBillItem[] billableModifiers = anaestheticItem
					.getBillableModifiers();

			for (int i = 0; i < billableModifiers.length; i++) {
				modifiers.add(billableModifiers[i]);
			}

			fireTableDataChanged();
		}

		public int getColumnCount() {
			return 8;
		}

		public int getRowCount() {
			// The extra row is the blank entry row; getValueAt returns null for every column in
			// it.
			return modifiers.size() + 1;
		}

		public Object getValueAt(int row, int column) {
			if (row < modifiers.size()) {
				ModifierBillItem item = modifiers.get(row);

				switch (column) {
				case 0:
					return item.getCode();
				case 1:
					return item.getDescription();
				case 2:
					return new Double(item.getUnits());
				case 3:
					return new Double(item.getPrice());
				case 4:
					// The discount and levy columns show zero for modifier rows.
					return new Double(0.0);
				case 5:
					return new Double(0.0);
				case 6:
					return new Double(item.getMedicalAidContribution());
				case 7:
					return new Double(item.getPatientDue());
				}
			}
			return null;
		}

		/**
		 * Nothing is editable until a procedure is loaded. After that, the code column is editable
		 * on every row, including the blank one, and price only on existing modifier rows.
		 */
		public boolean isCellEditable(int row, int column) {
			if (anaestheticItem == null || anaestheticItem.getProcedure() == null) {
				return false;
			} else {
				return column == 0 || row < modifiers.size() && column == 3;
			}
		}

		@Override
		public Class<?> getColumnClass(int column) {
			switch (column) {
			case 0:
			case 1:
				return String.class;
			default:
				return Double.class;
			}
		}

		/*
		 * When the modifier code changes, find that modifier and apply it to
		 * the bill item
		 */
		@Override
		public boolean setCellValue(Object val, int row, int column) {
			// item stays null for the blank last row. Edits to columns other than code and price
			// are accepted without any change.
			ModifierBillItem item = null;

			if (row < modifiers.size()) {
				item = modifiers.get(row);
			}
			switch (column) {
			case 0:
				return setModifierCode((String) val, item);
			case 3:
				return setModifierPrice((Double) val, item);
			}
			return true;
		}

		/**
		 * A null price restores the item's standard price without recalculating the bill. A
		 * changed price recalculates the bill and both totals lines; an unchanged price skips
		 * that. Returns false when there is no modifier row to price.
		 */
		private boolean setModifierPrice(Double val, ModifierBillItem item) {
			if (val == null && item != null) {
				item.setPrice(item.getStandardPrice());
				return true;
			} else if (val != null && item != null) {
				if (item.getPrice() != val.doubleValue()) {
					item.setPrice(val.doubleValue());
					try {
						bill.recalculate();
						modTotalPanel.refresh();
						billTotalPanel.refresh();
					} catch (Exception e) {
						GaldaFen.showException(e);
						return false;
					}
				}

				return true;
			}
			return false;
		}

		/**
		 * An empty code removes the row's modifier from both the price and billable lists of the
		 * item; on the blank row it does nothing. A different code removes the old modifier before
		 * the new one is looked up, so a failed lookup or a cancelled dialog leaves that modifier
		 * gone. Re-entering the same code changes nothing.
		 */
		private boolean setModifierCode(String code, ModifierBillItem item) {
			if (code == null || code.length() == 0) {
				if (item != null) {
					billItem.removePriceModifier(item);
					billItem.removeBillableModifier(item);

					modifiers.remove(item);
					fireTableDataChanged();
				}
			} else {
				if (item != null) {
					if (code.equals(item.getCode())) {
						return true;
					}

					billItem.removePriceModifier(item);
					billItem.removeBillableModifier(item);

					modifiers.remove(item);
					fireTableDataChanged();
				}

				// Looks the modifier up by code for the bill's medical aid option, date and
				// sources; a cache error or a missing match rejects the edit.
				Modifier modifier = null;
				try {
					modifier = AnaestheticModifierFactory.getModifier(bill
							.getMedicalAidOption(), bill.getDateOfService(),
							code, bill.getProcedureSourceList());
				} catch (CacheException e) {
					Application.showException(e);
					return false;
				}

				if (modifier == null) {
					Application
							.showValidationError("Modifier "
									+ code
									+ " not found or is not valid. Please Check that the code is correct.");
					return false;
				}

				ProcedureBillItem[] procBillItems = new ProcedureBillItem[] { anaestheticItem };
				Modifier.ParameterMap modifierParams = null;

				// Only show the modifier details dialog if modifier has stuff
				// to enter
				if (modifier.isThirdPartyModifier() || modifier.hasDuration()
						|| modifier.isBodyMassIndex()) {
					// Cancelling the details dialog rejects the edit; otherwise the dialog's
					// parameters are passed on to the modifier.
					ApplyModifierDialog dialog = new ApplyModifierDialog(
							modifier, bill, procBillItems);
					dialog.setVisible(true);
					if (dialog.cancelled())
						return false;
					modifierParams = dialog.getParameters();
				}
				// Modifiers that need no details, or a dialog that returned none, get an empty
				// parameter map.
				if (modifierParams == null)
					modifierParams = new Modifier.ParameterMap();

				try {
					// Code 0029 goes to updateAssistantAnaesthesiologists, which receives the
					// current row list; every other code is applied directly with the next sibling
					// id. Rows produced either way are added after the existing ones.
					if (modifier.getCode().equals("0029")) {
						ModifierBillItem[] assistants = updateAssistantAnaesthesiologists(
								modifiers, modifierParams);
						for (int i = 0; i < assistants.length; i++) {
							modifiers.add(assistants[i]);
						}
					} else {
						ModifierBillItem[] billItems = modifier.apply(
								bill.nextSiblingId++, procBillItems,
								modifierParams);

						for (int i = 0; i < billItems.length; i++) {
							modifiers.add(billItems[i]);
						}
					}
					fireTableDataChanged();
				} catch (Exception e) {
					Application.showException(e);
					return false;
				}
			}

			// Every path that reaches this point, including a delete, recalculates the bill and
			// refreshes both totals lines.
			try {
				bill.recalculate();
				modTotalPanel.refresh();
				billTotalPanel.refresh();
			} catch (Exception e) {
				Application.showException(e);
				return false;
			}

			return true;
		}

		/**
		 * Maps column names to the indices used throughout the model; an unknown name gives -1.
		 */
		public int getColumnIndex(String name) {
			if (name.equals("code")) {
				return 0;
			} else if (name.equals("desc")) {
				return 1;
			} else if (name.equals("units")) {
				return 2;
			} else if (name.equals("price")) {
				return 3;
			} else if (name.equals("disc")) {
				return 4;
			} else if (name.equals("levy")) {
				return 5;
			} else if (name.equals("medaid")) {
				return 6;
			} else if (name.equals("patdue")) {
				return 7;
			}
			return -1;
		}

		/**
		 * Returns the row index of the given modifier using equals, or -1 for null or for an item
		 * not in the list. The indices match table rows because the list order is the row order.
		 */
		public int getIndexOf(Object obj) {
			if (obj == null)
				return -1;
			int rv = 0;
			Iterator<ModifierBillItem> i = modifiers.iterator();
			while (i.hasNext()) {
				if (obj.equals(i.next())) {
					return rv;
				}
				rv++;
			}

			return -1;
		}
	}

	/*
	 * Calculate the price of the procedure, this may search the database for a
	 * match using the prevailing OPTCON if it is available, if not then it uses
	 * the price list of the procedure, applying the practice's anaesthetic
	 * multiplier when the duration exceeds 60.
	 */
	private void calculateProcedure() throws SQLException {
		// NaN means no price has been found yet. Each fallback below runs only while the price is
		// still NaN, and NaN times the multiplier stays NaN, so the chain carries on.
		double price = Double.NaN;

		if (billItem != null && billItem.getProcedure() != null) {
			double multiplier = 1.0;

			// A duration of exactly 60 keeps the multiplier at 1.0.
			if (billItem.getDuration() > 60) {
				multiplier = Practice.getInstance().getType()
						.getAnaestheticMultiplier();
			}

			// Rule lookups come first, at the bill's charge rate and then at its default rate; the
			// multiplier is not applied to these prices.
			price = ProcedureRule.getOptconsPrice(bill.getMedicalAidOption(),
					bill.getDateOfService(), bill.getPlaceOfService(), bill
							.getChargeRate(), bill.getProcedureSourceList(),
					billItem.getCode(), null,
					Procedure.ProcedureUsage.ANAESTHETIC);

			if (Double.isNaN(price))
				price = ProcedureRule.getOptconsPrice(bill
						.getMedicalAidOption(), bill.getDateOfService(), bill
						.getPlaceOfService(), bill.getDefaultChargeRate(), bill
						.getProcedureSourceList(), billItem.getCode(), null,
						Procedure.ProcedureUsage.ANAESTHETIC);

			// When falling back to the procedure's own price list, the multiplier applies: a
			// listed price of 400 with a multiplier of 1.5 at duration 75 gives 600.
			if (Double.isNaN(price))
				price = billItem.getProcedure().getPrice(
						bill.getChargeRate(),
						0,
						bill.getDateOfService(),
						bill.getPlaceOfService().ordinal())
						* multiplier;

			if (Double.isNaN(price))
				price = billItem.getProcedure().getPrice(
						bill.getDefaultChargeRate(),
						0,
						bill.getDateOfService(),
						bill.getPlaceOfService().ordinal())
						* multiplier;

			// If no source gives a price, the item is priced at 0.0 and only a log entry records
			// it.
			if (Double.isNaN(price)) {
				Logger
						.getLogger(getClass().getName())
						.severe(
								"Failed to find a Price for this procedure");
				price = 0.0;
			} else {
				ProcedureRule rule = (ProcedureRule) billItem.getRule();
				// For a rule that capitates, the item's levies on the found price are subtracted
				// from that price.
				if (rule != null && rule.shouldCapitate()) {
					price -= rule.getItemLevies(price);
				}
			}
			billItem.setPrice(price);
		}
	}

	
	/**
	 * Puts focus in the code field, where entry for this panel starts.
	 */
	public void activate() {
		codeText.requestFocus();
	}

	
	/**
	 * Returns the duration and search actions; both exist once the constructor has built the
	 * procedure panel.
	 */
	public Action[] getQuickKeys() {
		return new Action[] {durationAction, searchAction};
	}
}
