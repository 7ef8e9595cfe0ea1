/*
 * Shows a bill's procedure lines in an editable table, with a read-only bill header above it and
 * two total rows below it: the procedure subtotal and the whole-bill total. The column headings
 * are laid out separately so that they line up with the table's columns. Every change to the table
 * model makes the bill calculate its totals and redraws both total rows. A "PlaceOfService" change
 * in the header triggers a full refresh, which recalculates the bill and reloads the table.
 * ProcedureCellEditor picks an editor for each column and binds keys for search, duration and
 * custom descriptions, and getQuickKeys exposes three of those actions.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.data.UserDescriptionAlias;
import za.co.galdafen.medicalaids.Funder;
import za.co.galdafen.medicalaids.FunderProvider;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.NumberCellEditor;
import za.co.galdafen.oaf.components.table.TextCellEditor;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.treatment.DiagnosisSearchDialog;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

final class ProceduresPanel extends AbstractBillDetailPanel {

	/**
	 * Created once in getItemTable. The constructor calls that method before it builds
	 * procTotalPanel or the column headers, because both of them take this table.
	 */
	protected MesTable itemTable;

	private BillHeaderPanel headerPanel;

	private ProcedureTotalLinePanel procTotalPanel;
	private JPanel procTitlePanel;

	private Action durationAction;
	private Action saveDescAction;
	private Action deleteDescAction;

	/**
	 * Written by ProcedureTotalLinePanel.calcTotals and read by getTotalLevies and by the levy
	 * column of the procedure total row. It sums levies on procedure items only, never on their
	 * modifiers.
	 */
	private double totalLevies;

	/**
	 * Holds one width per table column, indexes 0 to 7: code, description, quantity, price,
	 * diagnosis, levy, medical aid and patient due. getItemTable adds 3 to each width, so the code
	 * column gets 43.
	 */
	private static final int[] colWidths = { 40, 220, 37, 65, 47, 52, 62, 62 };
	private ProcedureItemTableModel tableModel;

	public ProceduresPanel(Bill bill) {
		super(bill);

		setLayout(new VerticalLayout(2));

		headerPanel = new BillHeaderPanel(bill);
		headerPanel.setEditable(false);
		headerPanel.refresh();
		headerPanel.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent evt) {
				// Only this property causes a reload. Any other header property change is ignored.
				if (evt.getPropertyName().equals("PlaceOfService")) // $NON-NLS-1$
					refresh(true);
			}
		});
		add(headerPanel);

		// This call builds itemTable and tableModel. It must come before the panels below that
		// take itemTable, or they would receive null.
		JScrollPane scrollPane = new JScrollPane(getItemTable());

		JPanel subPanel = new JPanel(new VerticalLayout(3));

		procTotalPanel = new ProcedureTotalLinePanel();
		subPanel.add(procTotalPanel);

		// Columns 0, 1, 2 and 4 hold no sum and return NaN. Price, levy, medical aid and patient
		// due are read straight from the bill, and any index above 7 returns 0.
		billTotalPanel = new BillTotalLinePanel(Strings.getString("BillTotals"), itemTable) { //$NON-NLS-1$

			@Override
			protected double getTotal(int columnIdx) {
				switch (columnIdx) {
				case 0:
				case 1:
				case 2:
				case 4:
					return Double.NaN;
				case 3:
					return bill.getTotalPrice();
				case 5:
					return bill.getTotalLevies(false);
				case 6:
					return bill.getTotalMedAidContribution();
				case 7:
					return bill.getTotalPatientDue(false);
				default:
					return 0;
				}
			}
		};
		subPanel.add(billTotalPanel);

		titlePanel = new JPanel();
		titlePanel.setLayout(new BorderLayout());
		titlePanel.add(createColumnHeaders(), BorderLayout.NORTH);
		titlePanel.add(scrollPane, BorderLayout.CENTER);
		titlePanel.add(subPanel, BorderLayout.SOUTH);

		add(titlePanel);

		// Fills both total rows from a fresh calculation without reloading the model, which was
		// just built from the same bill.
		refresh(false);

	}

	/**
	 * Builds the table on the first call and returns the same one after that. It has no header of
	 * its own, because createColumnHeaders draws the headings, and neither rows nor columns can be
	 * selected.
	 */
	private MesTable getItemTable() {
		if (itemTable == null) {

			tableModel = new ProcedureItemTableModel(bill);
			itemTable = new MesTable(tableModel);
			itemTable.setTableHeader(null);
			itemTable.setColumnSelectionAllowed(false);
			itemTable.setRowSelectionAllowed(false);
			itemTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

			setCellEditors(tableModel);

			itemTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());

			for (int c = 0; c < colWidths.length; c++) {
				setTableColumnProperties(itemTable, c, colWidths[c] + 3);
			}

			// Every model event recalculates the bill before redrawing, so both total rows track
			// each committed edit.
			tableModel.addTableModelListener(new TableModelListener() {

				public void tableChanged(TableModelEvent e) {
					bill.calculateTotals();
					refreshTotals();
				}
			});

			TableColumnModel tableColumnModel = itemTable.getColumnModel();
			// Marks time-based procedures with a clock icon in the code column
			DefaultTableCellRenderer procCodeRenderer = new DefaultTableCellRenderer() {

				// Loaded when the first time-based row is drawn, then reused for every later row.
				private Icon icon;

				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
						boolean hasFocus, int row, int column) {
					JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
							column);
					if (tableModel.isTimeBased(row)) {

						if (icon == null)
							icon = Application.getInstance().getTinyIcon("clock.png"); //$NON-NLS-1$
						c.setIcon(icon);
						c.setIconTextGap(0);

					} else {
						// One renderer draws every row, so a clock icon set for an earlier row
						// must be cleared here or it would carry over.
						c.setIcon(null);
					}
					return c;
				}
			};
			tableColumnModel.getColumn(0).setCellRenderer(procCodeRenderer);
		}

		return itemTable;
	}

	/**
	 * A single ProcedureCellEditor is registered for the String, Double and Integer column
	 * classes. It then hands each cell to a column-specific editor through getCellEditor.
	 */
	private void setCellEditors(ProcedureItemTableModel tableModel) {
		ProcedureCellEditor editor = new ProcedureCellEditor(tableModel);
		itemTable.setDefaultEditor(String.class, editor);
		itemTable.setDefaultEditor(Double.class, editor);
		itemTable.setDefaultEditor(Integer.class, editor);
	}

	/**
	 * Built once. TableMirrorLayout places each label over the table column given by its
	 * constraint, and the "Procedures" label spans columns 0 and 1, the code and description
	 * columns.
	 */
	private JPanel createColumnHeaders() {
		if (procTitlePanel == null) {
			procTitlePanel = new JPanel();
			procTitlePanel.setLayout(new TableMirrorLayout(procTitlePanel, itemTable));

			TableMirrorLayout.Constraint constraint = new TableMirrorLayout.Constraint();
			constraint.columnIndex = 0;
			constraint.colSpan = 2;

			TableMirrorLayout.Constraint qtyConstraint = new TableMirrorLayout.Constraint();
			qtyConstraint.columnIndex = 2;
			qtyConstraint.colSpan = 1;

			TableMirrorLayout.Constraint priceConstraint = new TableMirrorLayout.Constraint();
			priceConstraint.columnIndex = 3;
			priceConstraint.colSpan = 1;

			TableMirrorLayout.Constraint diagConstraint = new TableMirrorLayout.Constraint();
			diagConstraint.columnIndex = 4;
			diagConstraint.colSpan = 1;

			TableMirrorLayout.Constraint levyConstraint = new TableMirrorLayout.Constraint();
			levyConstraint.columnIndex = 5;
			levyConstraint.colSpan = 1;

			TableMirrorLayout.Constraint medAidConstraint = new TableMirrorLayout.Constraint();
			medAidConstraint.columnIndex = 6;
			medAidConstraint.colSpan = 1;

			TableMirrorLayout.Constraint patDueConstraint = new TableMirrorLayout.Constraint();
			patDueConstraint.columnIndex = 7;
			patDueConstraint.colSpan = 1;

			final ValueLabel procLabel = new ValueLabel(Strings.getString("Procedures")); //$NON-NLS-1$
			final ValueLabel qtyLabel = new ValueLabel(Strings.getString("Qty")); //$NON-NLS-1$
			final ValueLabel priceLabel = new ValueLabel(Strings.getString("Price")); //$NON-NLS-1$
			final ValueLabel diagLabel = new ValueLabel("Diag"); //$NON-NLS-1$
			final ValueLabel levyLabel = new ValueLabel(Strings.getString("Levy")); //$NON-NLS-1$
			final ValueLabel mediAidLabel = new ValueLabel(Strings.getString("MedAid")); //$NON-NLS-1$
			final ValueLabel patDueLabel = new ValueLabel(Strings.getString("PatDue")); //$NON-NLS-1$

			patDueLabel.setHighlight(2);

			procTitlePanel.add(procLabel, constraint);
			procTitlePanel.add(qtyLabel, qtyConstraint);
			procTitlePanel.add(priceLabel, priceConstraint);
			procTitlePanel.add(diagLabel, diagConstraint);
			procTitlePanel.add(levyLabel, levyConstraint);
			procTitlePanel.add(mediAidLabel, medAidConstraint);
			procTitlePanel.add(patDueLabel, patDueConstraint);

		}
		return procTitlePanel;
	}

	/**
	 * Returns the levy sum from the last calcTotals run, or 0 if it has not run yet.
	 */
	protected double getTotalLevies() {
		return totalLevies;
	}

	final void refresh(boolean reloadTable) {
		headerPanel.setEditable(true);
		headerPanel.refresh();
		headerPanel.setEditable(false);
		bill.recalculate();
		if (reloadTable) {
			// A cell still being edited is committed first, so its pending value reaches the model
			// before reload replaces the rows.
			if (itemTable.isEditing()) {
				itemTable.getCellEditor().stopCellEditing();
			}
			tableModel.reload();
			// Moves focus to the code cell of the last row. This is queued with invokeLater so it
			// runs after the events raised by the reload.
			SwingUtilities.invokeLater(new TableFocusSetter(itemTable, tableModel.getRowCount() - 1, 0));
		}
		refreshTotals();
	}

	/**
	 * Called after every model change and at the end of every refresh.
	 */
	private void refreshTotals() {
		billTotalPanel.refresh();
		procTotalPanel.refresh();
	}

	/**
	 * Shows the procedure subtotal row. getTotal reads the sums stored by the last calcTotals run,
	 * and the levy column reads the outer totalLevies field.
	 */
	private final class ProcedureTotalLinePanel extends BillTotalLinePanel {
		private double price = 0.0;
		private double medAid = 0.0;
		@SuppressWarnings("unused")
		private double writeOff = 0.0;
		private double due = 0.0;

		public ProcedureTotalLinePanel() {
			super(Strings.getString("ProceduresPanel.ProcedureTotals"), itemTable); //$NON-NLS-1$
			this.setHighlight(0);
		}

		@Override
		protected double getTotal(int columnIdx) {
			switch (columnIdx) {
			case 0:
			case 1:
			case 2:
			case 4:
				return Double.NaN;
			case 3:
				return price;
			case 5:
				return totalLevies;
			case 6:
				return medAid;
			case 7:
				return due;
			default:
				return 0;
			}
		}

		/**
		 * Resets every sum to zero, then adds each procedure item's price, medical aid
		 * contribution, write-off, patient due and levy. It also adds the price, medical aid and
		 * patient due of each billable modifier. For example, an item priced 100 with one modifier
		 * priced 20 gives a price total of 120, but its levy is worked out on 100 alone. If any
		 * exception occurs, summing stops and the exception is shown, leaving the partial sums in
		 * place.
		 */
		@Override
		protected void calcTotals() {
			totalLevies = 0;
			due = 0;
			writeOff = 0;
			medAid = 0;
			price = 0;
			Iterator iterator = bill.getProcedureItemList().iterator();
			try {

				while (iterator.hasNext()) {
					ProcedureBillItem item = (ProcedureBillItem) iterator.next();
					// The levy comes from the item's own rule applied to the item price.
					double levies = item.getRule().getItemLevies(item.getPrice());
					price += item.getPrice();
					medAid += item.getMedicalAidContribution();
					writeOff += item.getWriteOff();
					due += item.getPatientDue();
					totalLevies += levies;

					ModifierBillItem[] billableModifiers = item.getBillableModifiers();

					for (int i = 0; i < billableModifiers.length; i++) {
						price += billableModifiers[i].getPrice();
						medAid += billableModifiers[i].getMedicalAidContribution();
						due += billableModifiers[i].getPatientDue();
					}

				}
			} catch (Exception e) {

				Application.showException(e);
			}
		}
	}

	/**
	 * Each constructor setup line limits input: codes take 6 uppercase characters, diagnoses 8,
	 * descriptions 150 and quantities 4 digits. Decimals accept any finite value of either sign.
	 */
	private final class ProcedureCellEditor extends ValidatingCellEditor {

		private static final String ACTION_EDIT = "edit";
		private static final String ACTION_SEARCH = "search";
		private static final String ACTION_SAVE = "save";
		private static final String ACTION_DELETE = "delete";

		private NumberCellEditor integerCellEditor = new NumberCellEditor();
		private TextCellEditor codeEditor = new UppercaseTextCellEditor();
		protected TextCellEditor diagEditor = new UppercaseTextCellEditor();

		public ProcedureCellEditor(final ProcedureItemTableModel tableModel) {
			super(tableModel);

			codeEditor.setDocument(new UppercaseDocument(6));
			diagEditor.setDocument(new UppercaseDocument(8));
			textCellEditor.setDocument(new UppercaseDocument(150));

			decimalCellEditor = new DecimalCellEditor(Double.MAX_VALUE, -Double.MAX_VALUE);
			integerCellEditor.setDocument(new NumberDocument(4));
			BillDiagnosisLookup.attach(bill, diagEditor.getEditor(), -260, 0, 300, 200);

			// One action is shared by the code field and the diagnosis field. The selected column
			// decides which search dialog opens: column 4 opens the diagnosis search. The chosen
			// code is written into the editor field only, and nothing changes if the dialog
			// returns no selection or the procedure search is cancelled.
			Action searchAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					if (itemTable.getSelectedColumn() == 4) {
						DiagnosisSearchDialog diagSearchDialog = new DiagnosisSearchDialog();

						diagSearchDialog.setVisible(true);

						if (diagSearchDialog.getSelection() != null)
							diagEditor.setCellEditorValue(diagSearchDialog.getSelection().getCode());
					} else {

						// The procedure search is scoped to the bill's procedure source list,
						// default charge rate and date of service, and to the practice's
						// discipline.
						ProcedureSearchDialog procSearchDialog = new ProcedureSearchDialog(tableModel.getBill()
								.getProcedureSourceList(), tableModel.getBill().getDefaultChargeRate(), tableModel
								.getBill().getDateOfService(), Practice.getInstance().getType().getDiscipline());

						procSearchDialog.setVisible(true);
						if (!procSearchDialog.isCancelled())
							if (procSearchDialog.getSelection() != null)
								codeEditor.setCellEditorValue(procSearchDialog.getSelection().getCode());
					}
				}
			};

			// Runs only while a row is being edited and that row has a procedure. After the dialog
			// closes, the editor text is reloaded from the procedure's description. The row-update
			// event also triggers the model listener's recalculation, and refresh(false) then
			// redraws the totals without reloading the table.
			durationAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					if (table.getEditingRow() > -1) {
						ProcedureBillItem procedure = tableModel.getItemAt(table.getEditingRow());
						if (procedure != null && procedure.getProcedure() != null) {
							ProcedureDurationDialog durationDialog = new ProcedureDurationDialog(procedure);
							durationDialog.setVisible(true);
							textCellEditor.setCellEditorValue(procedure.getDescription());
							tableModel.fireTableRowsUpdated(table.getEditingRow(), table.getEditingRow());
							refresh(false);
						}
					}
				}
			};
			durationAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
			durationAction.putValue(Action.SHORT_DESCRIPTION, "Add a procedure time");

			saveDescAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {

					// Builds an alias from the practice id, the code in column 0 and the
					// description, then hands it to UserDescriptionDialog. The description comes
					// from the editor text, or from the table cell if that text is blank.
					int editingRow = table.getEditingRow();
					if (editingRow > -1) {
						ProcedureBillItem procedure = tableModel.getItemAt(table.getEditingRow());
						if (procedure != null) {
							UserDescriptionAlias uda = new UserDescriptionAlias();
							uda.setPracID(Practice.getInstance().getId());
							uda.setCode(SQLUtils.fieldToString(table.getValueAt(editingRow, 0)));
							// Falls back to the table's description when the editor text is blank
							uda.setDescription(SQLUtils.fieldToString(ValidationUtils.isBlank(textCellEditor
									.getCellEditorValue().toString()) ? table.getValueAt(editingRow, 1)
									: textCellEditor.getCellEditorValue()));
							uda.setProclist(bill.getProcedureSourceList());

							UserDescriptionDialog descriptionDialog = new UserDescriptionDialog(uda, bill);
							descriptionDialog.setVisible(true);

						}
					}
				}
			};
			saveDescAction.putValue(Action.SHORT_DESCRIPTION, "Save a custom Procedure Description");
			saveDescAction.putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));

			deleteDescAction = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {

					// As a quick key it can also fire while no cell is being edited.
					if (table.getEditingRow() < 0) {
						return;
					}
					// The alias lookup uses the practice, the bill's procedure source list, the
					// code being edited and the bill's medical aid option. If no alias matches,
					// nothing happens.
					UserDescriptionAlias userDescriptionAlias = UserDescriptionAlias.getProcedureAlias(Practice
							.getInstance().getId(), bill.getProcedureSourceList(), table.getValueAt(
							table.getEditingRow(), 0).toString(), bill.getMedicalAidOption());

					if (userDescriptionAlias != null) {
						Funder funder = FunderProvider.getFunderById(userDescriptionAlias.getFunderid());
						// The prompt names the funder that the alias belongs to, or "All Schemes"
						// when no funder matches its id.
						int option = JOptionPane.showConfirmDialog(null, "Reset custom description to original for "
								+ (funder == null ? "All Schemes" : funder.getFullDisplayName()),
								"Delete Custom Procedure", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
								null);
						// On confirmation, the alias is deleted and the editor text is reset to
						// the original description. The row is then redrawn and the totals
						// refreshed, as in the duration action.
						if (option == JOptionPane.YES_OPTION) {
							userDescriptionAlias.delete(null);
							textCellEditor.setCellEditorValue(userDescriptionAlias.getOriginalDescription());
							tableModel.fireTableRowsUpdated(table.getEditingRow(), table.getEditingRow());
							refresh(false);
						}
					}
				}
			};
			deleteDescAction.putValue(Action.SHORT_DESCRIPTION, "Delete Saved Description");
			deleteDescAction.putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));

			// Key bindings: F3 and Ctrl+F search from the code or diagnosis field, and F2 opens
			// the duration action from the code, diagnosis or description field. Ctrl+S saves and
			// Ctrl+R deletes a custom description from the code or description field.
			addEditorActions(ACTION_SEARCH, searchAction, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), codeEditor
					.getEditor());
			addEditorActions(ACTION_SEARCH, searchAction,
					KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), codeEditor.getEditor());

			addEditorActions(ACTION_SEARCH, searchAction, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), diagEditor
					.getEditor());
			addEditorActions(ACTION_SEARCH, searchAction,
					KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), diagEditor.getEditor());

			addEditorActions(ACTION_EDIT, durationAction, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), codeEditor
					.getEditor());
			addEditorActions(ACTION_EDIT, durationAction, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), diagEditor
					.getEditor());
			addEditorActions(ACTION_EDIT, durationAction, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), textCellEditor
					.getEditor());

			addEditorActions(ACTION_SAVE, saveDescAction,
					KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), codeEditor.getEditor());
			addEditorActions(ACTION_SAVE, saveDescAction,
					KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), textCellEditor.getEditor());

			addEditorActions(ACTION_DELETE, deleteDescAction,
					KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), codeEditor.getEditor());
			addEditorActions(ACTION_DELETE, deleteDescAction,
					KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), textCellEditor.getEditor());

		}

		/**
		 * Binds the key into the field's focused-component input map, so the action fires only
		 * while that field has focus.
		 */
		private void addEditorActions(String actionName, final Action action, final KeyStroke accelerator,
				final JTextField field) {
			field.getActionMap().put(actionName, action);
			field.getInputMap().put(accelerator, actionName);
		}

		/**
		 * Columns above 4 fall back to the description editor. For example, column 6 gets
		 * textCellEditor.
		 */
		@Override
		protected TableCellEditor getCellEditor(int row, int col) {

			switch (col) {
			case 0:
				return codeEditor;
			case 1:
				return textCellEditor;
			case 2:
				return integerCellEditor;
			case 3:
				return decimalCellEditor;
			case 4:
				return diagEditor;
			default:
				return textCellEditor;
			}
		}

		@Override
		public boolean stopCellEditing() {

			// The column is read before editing stops, because once the superclass ends the edit
			// the table no longer reports an editing column.
			int col = table.getEditingColumn();
			boolean b = super.stopCellEditing();
			// When the model asks for a reset, only the code column puts the model's old value
			// back into its editor. Other columns are left as they are.
			if (tableModel.resetValue()) {
				switch (col) {
				case 0:
					codeEditor.setCellEditorValue(tableModel.getOldValue());
					break;
				default:
					break;
				}
			}
			return b;
		}
	}

	/**
	 * The model is reloaded at once, and focus moves to the first cell later, on the event queue.
	 */
	public void activate() {
		SwingUtilities.invokeLater(new TableFocusSetter(itemTable, 0, 0));

		tableModel.reload();
	}

	public Action[] getQuickKeys() {
		return new Action[] { durationAction, saveDescAction, deleteDescAction };
	}

	/**
	 * Only the field changes here. No reload or recalculation happens.
	 */
	@Override
	public void setBill(Bill bill) {
		this.bill = bill;
	}

}
