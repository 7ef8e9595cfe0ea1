/*
 * Shows the material lines of a bill in an editable table. A read-only bill header sits above it,
 * a row of column titles is laid out to line up with the table's columns, and two total rows sit
 * below: one for the materials alone and one for the whole bill. Any change reported by the table
 * model calls updateTotals, which recalculates the bill and then refreshes both total rows, so the
 * totals follow every edit. An inner editor picks each cell's editor by column. F3 or Ctrl+F
 * inside the material or diagnosis editor opens the matching search dialog and writes the chosen
 * item back into the editor.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.MaterialBillItem;
import za.co.galdafen.data.Material;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellEditor;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.components.table.TextCellEditor;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.treatment.DiagnosisSearchDialog;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TableFocusSetter;
import za.co.galdafen.ui.UppercaseTextCellEditor;
import za.co.galdafen.ui.ValidatingCellEditor;

final class MaterialsPanel extends AbstractBillDetailPanel {

	private static final String ACTION_SEARCH = "search";

	/**
	 * Widths for the eight columns, in the order description, code, quantity, price, diagnosis,
	 * levy, medical aid and patient due, which matches the title labels; the constructor adds 3 to
	 * each, so the description column is passed 50 * 4 + 3 + 3 = 206 and the code column 53.
	 */
	private static final int[] colWidths = new int[] { 50 * 4 + 3, 50, 42,
			65, 47, 52, 62, 62 };

	/**
	 * Model column indexes that the editor switches on; price (3), levy (5), medical aid (6) and
	 * patient due (7) have no constant and fall to the default decimal editor.
	 */
	private static final int COLUMN_DESCRIPTION=0, COLUMN_CODE=1, COLUMN_QTY=2, COLUMN_DIAG=4;

	protected MesTable itemTable;

	private BillHeaderPanel headerPanel;

	private MaterialItemTableModel tableModel;

	private MaterialTotalLinePanel matTotalPanel;

	private JPanel matTitlePanel;

	public MaterialsPanel(Bill bill) {
		super(bill);
		setLayout(new VerticalLayout(2));

		headerPanel = new BillHeaderPanel(bill);
		headerPanel.setEditable(false);
		headerPanel.refresh();
		add(headerPanel);

		// One material editor instance is handed both to the table model and to the per-column
		// editor, and the search action writes into this same instance.
		final MaterialCellEditor editor = new MaterialCellEditor();
		editor.setBill(bill);

		tableModel = new MaterialItemTableModel(bill, editor);
		itemTable = new MesTable(tableModel);
		itemTable.setTableHeader(null);
		itemTable.setColumnSelectionAllowed(false);
		itemTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		itemTable.setRowSelectionAllowed(false);

		tableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				updateTotals();
			}
		});

		MaterialItemCellEditor itemEditor = new MaterialItemCellEditor(
				tableModel, editor);

		itemTable.setCellEditor(itemEditor);

		itemTable.setDefaultEditor(String.class, itemEditor);
		itemTable.setDefaultEditor(Double.class, itemEditor);
		itemTable.setDefaultRenderer(Double.class, new DecimalCellRenderer());

		// Only the quantity column gets a renderer built from the localized decimal pattern,
		// replacing for that column the default Double renderer set just above.
		itemTable.getColumnModel().getColumn(COLUMN_QTY).setCellRenderer(
				new DecimalCellRenderer(Strings
						.getString("DecimalCellRenderer.Pattern")));

		for (int i = 0; i < colWidths.length; i++) {
			setTableColumnProperties(itemTable, i, colWidths[i] + 3);
		}

		JScrollPane pane = new JScrollPane(itemTable);
		pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		JPanel panel = new JPanel(new VerticalLayout(3));

		matTotalPanel = new MaterialTotalLinePanel();
		panel.add(matTotalPanel);
		billTotalPanel = new BillTotalLinePanel(Strings
				.getString("BillTotals"), itemTable) {
			// Indexes follow the table columns; NaN is returned for description, code, quantity
			// and diagnosis, which carry no bill-wide total, and any index outside 0 to 7 gives
			// 0.0.
			protected double getTotal(int ix) {
				switch (ix) {
				case 0:
					return Double.NaN;
				case 1:
					return Double.NaN;
				case 2:
					return Double.NaN;
				case 3:
					return bill.getTotalPrice();
				case 4:
					return Double.NaN;
				case 5:
					return bill.getTotalLevies(false);
				case 6:
					return bill.getTotalMedAidContribution();
				case 7:
					return bill.getTotalPatientDue();
				}
				return 0.0;
			}
		};
		panel.add(billTotalPanel);

		titlePanel = new JPanel();
		titlePanel.setLayout(new BorderLayout());
		titlePanel.add(getMaterialTitlePanel(), BorderLayout.NORTH);
		titlePanel.add(pane, BorderLayout.CENTER);
		titlePanel.add(panel, BorderLayout.SOUTH);

		add(titlePanel);

		// With false, this only recalculates the bill and fills the total rows; construction
		// causes no reload and no focus change.
		refresh(false);
	}

	/**
	 * Built once and cached; TableMirrorLayout places each label by the columnIndex of its
	 * constraint, so the titles sit over columns 0 to 7 of itemTable and stay aligned with the
	 * widths set from colWidths.
	 */
	private JPanel getMaterialTitlePanel() {
		if (matTitlePanel == null) {
			matTitlePanel = new JPanel();
			matTitlePanel.setLayout(new TableMirrorLayout(matTitlePanel,
					itemTable));

			TableMirrorLayout.Constraint c = new TableMirrorLayout.Constraint();
			c.columnIndex = 0;
			c.colSpan = 1;
			TableMirrorLayout.Constraint cDesc = c;

			c = new TableMirrorLayout.Constraint();
			c.columnIndex = 1;
			c.colSpan = 1;
			TableMirrorLayout.Constraint cCode = c;

			c = new TableMirrorLayout.Constraint();
			c.columnIndex = 2;
			c.colSpan = 1;
			TableMirrorLayout.Constraint cQty = c;

			c = new TableMirrorLayout.Constraint();
			c.columnIndex = 3;
			c.colSpan = 1;
			TableMirrorLayout.Constraint cPrice = c;

			c = new TableMirrorLayout.Constraint();
			c.columnIndex = 4;
			c.colSpan = 1;
			TableMirrorLayout.Constraint cDiag = c;

			c = new TableMirrorLayout.Constraint();
			c.columnIndex = 5;
			c.colSpan = 1;
			TableMirrorLayout.Constraint cLevy = c;

			c = new TableMirrorLayout.Constraint();
			c.columnIndex = 6;
			c.colSpan = 1;
			TableMirrorLayout.Constraint cMedAid = c;

			c = new TableMirrorLayout.Constraint();
			c.columnIndex = 7;
			c.colSpan = 1;
			TableMirrorLayout.Constraint cPatDue = c;

			ValueLabel matLabel = new ValueLabel(Strings.getString("Materials"));
			ValueLabel codeLabel = new ValueLabel(Strings.getString("Code"));
			ValueLabel qtyLabel = new ValueLabel(Strings.getString("Qty"));
			ValueLabel priceLabel = new ValueLabel(Strings.getString("Price"));
			ValueLabel diagLabel = new ValueLabel("Diag");
			ValueLabel levyLabel = new ValueLabel(Strings.getString("Levy"));
			ValueLabel medAidLabel = new ValueLabel(Strings.getString("MedAid"));
			ValueLabel patDueLabel = new ValueLabel(Strings.getString("PatDue"));
			patDueLabel.setHighlight(2);

			matTitlePanel.add(matLabel, cDesc);
			matTitlePanel.add(codeLabel, cCode);
			matTitlePanel.add(qtyLabel, cQty);
			matTitlePanel.add(priceLabel, cPrice);
			matTitlePanel.add(diagLabel, cDiag);
			matTitlePanel.add(levyLabel, cLevy);
			matTitlePanel.add(medAidLabel, cMedAid);
			matTitlePanel.add(patDueLabel, cPatDue);
		}
		return matTitlePanel;
	}

	public void setBill(Bill bill) {
		this.bill = bill;
	}

	private class MaterialTotalLinePanel extends BillTotalLinePanel {

		private double price;

		private double writeOff;

		private double medAid;

		private double due;

		public MaterialTotalLinePanel() {
			super(Strings.getString("MaterialsPanel.MaterialTotals"),
					itemTable);
			setHighlight(0);
		}

		/**
		 * Restarts from zero on each call and sums over the bill's material items only; if an
		 * exception occurs mid-loop, it is shown to the user and the sums keep whatever was added
		 * before it.
		 */
		public void calcTotals() {
			Iterator iter = bill.getMaterialItemList().iterator();
			due = 0;
			writeOff = 0;
			medAid = 0;
			price = 0;
			try {
				while (iter.hasNext()) {
					BillItem item = (BillItem) iter.next();

					price += item.getPrice();
					writeOff += item.getWriteOff();
					medAid += item.getMedicalAidContribution();
					due += item.getPatientDue();

				}
			} catch (Exception ex) {
				GaldaFen.showException(ex);
			}

		}

		/**
		 * Reports the sums from calcTotals by column; the levy column shows 0.0 here, while the
		 * bill row shows bill.getTotalLevies(false), and columns with no total give NaN.
		 */
		protected double getTotal(int ix) {
			switch (ix) {
			case 0:
				return Double.NaN;
			case 1:
				return Double.NaN;
			case 2:
				return Double.NaN;
			case 3:
				return this.price;
			case 4:
				return Double.NaN;
			case 5:
				return 0.0;
			case 6:
				return this.medAid;
			case 7:
				return this.due;
			}
			return 0.0;
		}

	}

	/**
	 * The bill is recalculated before either total row refreshes so both rows read the new
	 * figures; a failure is shown to the user instead of being thrown out of the model listener.
	 */
	private void updateTotals() {
		try {
			bill.recalculate();
			billTotalPanel.refresh();
			matTotalPanel.refresh();
		} catch (Exception ex) {
			GaldaFen.showException(ex);
		}

	}

	/**
	 * With reload true, any cell edit in progress is committed before the model reloads, so the
	 * editor holds no value for a row that may have changed. Focus is then queued for column 0 of
	 * the last reloaded row, for example row 4 when five items are loaded.
	 */
	final void refresh(boolean reload) {
		if (reload) {
			if (itemTable.isEditing()) {
				itemTable.getCellEditor().stopCellEditing();
			}

			tableModel.reload();
			TableFocusSetter tfs = new TableFocusSetter(itemTable, tableModel
					.getRowCount() - 1, 0);
			SwingUtilities.invokeLater(tfs);
		}
		try {
			bill.recalculate();
			billTotalPanel.refresh();
			matTotalPanel.refresh();
		} catch (Exception ex) {
			GaldaFen.showException(ex);
		}
	}

	/**
	 * Installed both as the table's editor and as the default editor for String and Double cells;
	 * it adds the material, diagnosis and quantity editors and the search shortcuts on top of the
	 * validating editor.
	 */
	private class MaterialItemCellEditor extends ValidatingCellEditor {

		private MaterialCellEditor matEditor;

		private TextCellEditor diagEditor = new UppercaseTextCellEditor();

		private DecimalCellEditor qtyCellEditor = new DecimalCellEditor(
				9999.99, 0);

		public MaterialItemCellEditor(ValidatingTableModel model,
				final MaterialCellEditor editor) {

			super(model);
			this.matEditor = editor;
			diagEditor.setDocument(new UppercaseDocument(8));
			BillDiagnosisLookup.attach(bill, diagEditor.getEditor(), -260, 0,
					300, 200);

			// Opens the diagnosis search in the diagnosis column, the material search elsewhere
			AbstractAction action = new AbstractAction() {

				public void actionPerformed(ActionEvent e) {
					if (itemTable.getSelectedColumn() == COLUMN_DIAG) {
						DiagnosisSearchDialog dialog = new DiagnosisSearchDialog(
								Application.getInstance()
										.getApplicationFrame());
						dialog.setVisible(true);
						if (dialog.getSelection() != null) {
							diagEditor.setCellEditorValue(dialog.getSelection()
									.getCode());
						}
					} else {
						MaterialSearchDialog searchDialog = new MaterialSearchDialog();
						searchDialog.setVisible(true);
						if (searchDialog.getSelection() != null) {
							// Reset first so the chosen material replaces whatever the shared
							// editor held from the row being edited.
							editor.reset();
							editor.setCellEditorValue(searchDialog
									.getSelection());
						}
					}
				}
			};

			// F3 and Ctrl+F are bound to one action in both the diagnosis and material editors;
			// the action picks its dialog from the selected table column, not from the editor that
			// received the key.
			diagEditor.getEditor().getActionMap().put(ACTION_SEARCH, action);
			InputMap inputMap = diagEditor.getEditor().getInputMap();
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
					ACTION_SEARCH);
			inputMap.put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK),
					ACTION_SEARCH);

			editor.getEditor().getActionMap().put(ACTION_SEARCH, action);
			inputMap = editor.getEditor().getInputMap();
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
					ACTION_SEARCH);
			inputMap.put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK),
					ACTION_SEARCH);

		}

		/**
		 * For the description column the shared editor is reset and then loaded with the row's
		 * current material, or left empty when the item has none, so each edit starts from that
		 * row; code and the money columns use the inherited text and decimal editors.
		 */
		protected TableCellEditor getCellEditor(int row, int col) {
			switch (col) {
			case COLUMN_DESCRIPTION:
				Material mat = ((MaterialItemTableModel) tableModel)
						.getItemAt(row).getMaterial();
				matEditor.reset();
				if (mat != null) {
					matEditor.setCellEditorValue(mat);
				}
				return matEditor;
			case COLUMN_CODE:
				return textCellEditor;
			case COLUMN_QTY:
				return qtyCellEditor;
			case COLUMN_DIAG:
				return diagEditor;
			default:
				return decimalCellEditor;
			}
		}

	}

	public void activate() {
		// invokeLater defers focusing the first row's description cell until events already queued
		// have been handled.
		TableFocusSetter setter = new TableFocusSetter(itemTable, 0, 0);
		SwingUtilities.invokeLater(setter);
	}

	/**
	 * Returns null when no row is selected or the model has no item at that row; otherwise returns
	 * the row's material, which may itself be null.
	 */
	public Material getSelectedMaterial() {
		if (itemTable.getSelectedRow() < 0) {
			return null;
		}
		MaterialBillItem item = tableModel.getItemAt(itemTable
				.getSelectedRow());
		return item == null ? null : item.getMaterial();
	}

	public boolean pricingValidated() {
		// A panel without a model counts as validated; otherwise the model's own check decides.
		if (tableModel == null) {
			return true;
		}
		return tableModel.pricingValidated();
	}
}
