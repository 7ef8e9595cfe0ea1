/*
 * Builds the panel for authorising a bill's items: a bill header on top and, below it, an item
 * table without its own header, with column labels mirrored above it and a totals line beneath. A
 * warning appears when the bill's medical aid option does not allow balance billing. Components
 * are created lazily by the get methods. The constructor recalculates the bill after building
 * them, then refreshes the totals and header panels. Pressing A or Enter over the table opens the
 * authorisation dialog for the selected row's item, and commitChanges pushes the header fields
 * into the bill and records the date of service in user preferences.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.billing.Authorisable;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.DecimalCellRenderer;
import za.co.galdafen.oaf.layout.TableMirrorLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

/**
 * The UI for authorising a claim
 */
final class AuthoriseBillPanel extends AbstractBillDetailPanel
{
  /**
   * Base pixel widths for the first eight table columns, in column order; each gets 3 added when
   * applied, so column 0 is set to 212 + 3 = 215.
   */
  private final static int[] colWidths = { 212, 35, 47, 65, 47, 52, 62, 62 };

	private JTable itemTable;
	private JPanel detailsPanel;
	private JPanel billSummaryPanel;
	private JPanel billSummaryHeaderPanel;
	private AuthoriseBillTableModel tableModel;
	private BillHeaderPanel billHeaderPanel;

	/*
	 * AUTHORISE ROW ACTION
	 * =====================
	 * Used by Keyboard
	 */
	private final static String AUTHORISE_ROW_ACTION = "authorise";  //$NON-NLS-1$


	public AuthoriseBillPanel()
	{
		// With a null bill the recalculation in the other constructor is skipped.
		this(null);
	}

	/**
	 * @param bill
	 */
	public AuthoriseBillPanel(Bill bill)
	{
		super(bill);
		initialize();

		if (bill != null)
		{
			// The recalculation runs after initialize, and the two refreshes follow it, so they
			// show the recalculated figures; billTotalPanel only exists once initialize has built
			// the summary panel.
			bill.recalculate();
		}
		billTotalPanel.refresh();
		billHeaderPanel.refresh();
	}

	/**
	 * Intialize the GUI
	 */
	private final void initialize()
	{
		// The header is added before the details, so it comes first in this panel's layout.
		add(this.getBillHeaderPanel());
		add(getDetailsPanel());
	}

	/**
	 * This method initializes detailsPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getDetailsPanel() {
		if (detailsPanel == null) {

			detailsPanel = new JPanel();
			detailsPanel.setLayout(new BorderLayout(2, 2));

			detailsPanel.add(this.getBillSummaryPanel(), BorderLayout.CENTER);

			/*
			 * Warned if it does not support balance billing
			 */
			if (!bill.getMedicalAidOption().isBalanceBilling()) {
				// Added at the bottom only for options without balance billing.
				ValueLabel warning = new ValueLabel("<html><b>WARNING!</b> This Medical Aid does not support Balance Billing. The funder may pay the <b>Member</b> if overcharged</html>"); //$NON-NLS-1$
				warning.setHighlight(2);
				detailsPanel.add(warning,BorderLayout.SOUTH);
			}
		}
		return detailsPanel;
	}
	/**
	 * This method initializes billSummaryPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getBillSummaryPanel() {
		if (billSummaryPanel == null) {
			billSummaryPanel = new JPanel();
			billSummaryPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
			billSummaryPanel.setLayout(new BorderLayout(3,2));

			/*
			 * Panel which will provide padding around the table
			 */
			JPanel paddingPanel = new JPanel(new BorderLayout(2,2));
			// The table sits in a scroll pane in the centre, so rows scroll while the column
			// labels above and the totals below stay fixed.
			paddingPanel.add(new JScrollPane(this.getItemTable()), BorderLayout.CENTER);

			/*
			 * Panel to display totals underneath the table
			 */
			JPanel totalPanel = new JPanel(new VerticalLayout());
			// itemTable is passed as a field here, relying on the getItemTable call above having
			// already created it.
			billTotalPanel = new BillTotalLinePanel(Strings.getString("BillTotals"), //$NON-NLS-1$
					itemTable);
			totalPanel.add(billTotalPanel);

			/*
			 * Add to main 'billSummaryPanel'
			 */
			billSummaryPanel.add(this.getBillSummaryHeader(),
					BorderLayout.NORTH);
			billSummaryPanel.add(paddingPanel, BorderLayout.CENTER);
			billSummaryPanel.add(totalPanel, BorderLayout.SOUTH);

		}
		return billSummaryPanel;
	}

	/**
	 * The header area for the Bill Summary,
	 * lined up with the columns of <code>itemTable</code>
	 *
	 * @return the header panel
	 */
	private JPanel getBillSummaryHeader() {

		if (billSummaryHeaderPanel == null) {
			/*
			 * Panel for the headers, which lines up columns on top of itemTable
			 */
			billSummaryHeaderPanel = new JPanel();
			// TableMirrorLayout lines its children up with the columns of itemTable; each
			// constraint below places one label over the column with the same index, spanning a
			// single column.
			billSummaryHeaderPanel.setLayout(new TableMirrorLayout(
					billSummaryHeaderPanel, this.getItemTable()));
			TableMirrorLayout.Constraint c0 = new TableMirrorLayout.Constraint();
			c0.columnIndex = 0;
			c0.colSpan = 1;
			TableMirrorLayout.Constraint c1 = new TableMirrorLayout.Constraint();
			c1.columnIndex = 1;
			c1.colSpan = 1;
			TableMirrorLayout.Constraint c2 = new TableMirrorLayout.Constraint();
			c2.columnIndex = 2;
			c2.colSpan = 1;
			TableMirrorLayout.Constraint c3 = new TableMirrorLayout.Constraint();
			c3.columnIndex = 3;
			c3.colSpan = 1;
			TableMirrorLayout.Constraint c4 = new TableMirrorLayout.Constraint();
			c4.columnIndex = 4;
			c4.colSpan = 1;
			TableMirrorLayout.Constraint c5 = new TableMirrorLayout.Constraint();
			c5.columnIndex = 5;
			c5.colSpan = 1;
			TableMirrorLayout.Constraint c6 = new TableMirrorLayout.Constraint();
			c6.columnIndex = 6;
			c6.colSpan = 1;
			TableMirrorLayout.Constraint c7 = new TableMirrorLayout.Constraint();
			c7.columnIndex = 7;
			c7.colSpan = 1;

			ValueLabel lItemCode = new ValueLabel(Strings.getString("BillSummary")); //$NON-NLS-1$
			ValueLabel lItemDesc = new ValueLabel(Strings.getString("Code")); //$NON-NLS-1$
			ValueLabel lItemQty = new ValueLabel(Strings.getString("Qty")); //$NON-NLS-1$
			ValueLabel lItemPrice = new ValueLabel(Strings.getString("Price")); //$NON-NLS-1$
			ValueLabel lDiscLevy = new ValueLabel("Disc"); //$NON-NLS-1$
			ValueLabel lMedA = new ValueLabel(Strings.getString("Levy")); //$NON-NLS-1$
			ValueLabel lPatDue = new ValueLabel(Strings.getString("MedAid")); //$NON-NLS-1$
			ValueLabel lItemTotal = new ValueLabel(Strings.getString("PatDue")); //$NON-NLS-1$


			// Every label except the first is centred over its column, and the last label is
			// highlighted.
			lItemDesc.setHorizontalAlignment(SwingConstants.CENTER);
			lItemQty.setHorizontalAlignment(SwingConstants.CENTER);
			lItemPrice.setHorizontalAlignment(SwingConstants.CENTER);
			lDiscLevy.setHorizontalAlignment(SwingConstants.CENTER);
			lMedA.setHorizontalAlignment(SwingConstants.CENTER);
			lPatDue.setHorizontalAlignment(SwingConstants.CENTER);
			lItemTotal.setHorizontalAlignment(SwingConstants.CENTER);

			lItemTotal.setHighlight(2);
			billSummaryHeaderPanel.add(lItemCode, c0);
			billSummaryHeaderPanel.add(lItemDesc, c1);
			billSummaryHeaderPanel.add(lItemQty, c2);
			billSummaryHeaderPanel.add(lItemPrice, c3);
			billSummaryHeaderPanel.add(lDiscLevy, c4);
			billSummaryHeaderPanel.add(lMedA, c5);
			billSummaryHeaderPanel.add(lPatDue, c6);
			billSummaryHeaderPanel.add(lItemTotal, c7);

		}
		return billSummaryHeaderPanel;
	}

	/**
	 * @return the itemTable
	 */
	private JTable getItemTable() {
		if (itemTable == null) {
			itemTable = new JTable();
			// The table shows no header of its own, because billSummaryHeaderPanel holds the
			// column labels instead.
			itemTable.setTableHeader(null);
			itemTable.setModel(this.getTableModel());
			// Double cells get a decimal renderer by default; column 2 then gets one built with
			// the pattern from Strings and the last column a red one, and these column renderers
			// take precedence over the type default.
			itemTable.setDefaultRenderer(Double.class,
					new DecimalCellRenderer());

			itemTable.setRowSelectionAllowed(true);
			itemTable.setColumnSelectionAllowed(false);
			// A small preferred viewport lets the surrounding BorderLayout decide how much height
			// the table gets.
			itemTable.setPreferredScrollableViewportSize(new Dimension(100,100));

            TableColumnModel columnModel = itemTable.getColumnModel();
			columnModel.getColumn(2).setCellRenderer(
					new DecimalCellRenderer(Strings.getString("DecimalCellRenderer.Pattern"))); //$NON-NLS-1$

			DecimalCellRenderer red = new DecimalCellRenderer();
			red.setForeground(Color.RED);
			columnModel.getColumn(
					itemTable.getColumnCount() - 1).setCellRenderer(red);

			// One entry per column, so the loop sets widths for columns 0 to 7.
			for (int col=0; col<colWidths.length; col++) {
				setTableColumnProperties(itemTable, col, colWidths[col] + 3);
			}

			/*
			 * AUTHORISE ACTION
			 */
			itemTable.getActionMap().put(AUTHORISE_ROW_ACTION, new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					// getSelectedRow gives -1 when no row is selected; a null item from the model
					// shows an error instead of the dialog.
					Authorisable  aor = tableModel.getAuthorisable(itemTable.getSelectedRow());
					if (aor == null)
					{
						GaldaFen.showError("Cannot Authorise this item"); //$NON-NLS-1$
					}
					else
					{
						// The dialog is modal, so this call returns only after the user closes it.
						new AuthorisationDialog(aor).setVisible(true);
					}

				}
			});

			// These bindings fire while the table or any component inside it has focus; putting
			// Enter into this map replaces whatever action the table had bound to Enter there.
			InputMap inputMap = itemTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			inputMap.put(
					KeyStroke.getKeyStroke("A"), AUTHORISE_ROW_ACTION); //$NON-NLS-1$
			inputMap.put(KeyStroke.getKeyStroke("ENTER"), AUTHORISE_ROW_ACTION); //$NON-NLS-1$


		}
		return itemTable;
	}

	private AuthoriseBillTableModel getTableModel()
	{
		if (tableModel == null)
		{
			// Created once from the bill; the authorise action reads it through the field, which
			// is set here while the table is built, before any key can trigger that action.
			tableModel = new AuthoriseBillTableModel(bill);
		}
		return tableModel;
	}

	/**
	 * The discount this panel reports is the bill's medical-aid discount total.
	 */
	protected double getTotalDiscount()
	{
		return bill.getTotalMedAidDiscount();
	}

	static protected void addColumnSeparator(Rectangle rect) {
		JSeparator separator = new JSeparator();
		separator.setOrientation(SwingConstants.VERTICAL);
		separator.setForeground(UIManager.getColor("Table.gridColor")); //$NON-NLS-1$
		rect.x += rect.width + 3;
	}

	/**
	 * Activates the UI Panel by placing the cursor in the 1st field
	 */
	public void activate() {
		// Focus goes to the header panel, which must already have been built by initialize.
		this.billHeaderPanel.activate();
	}

	/**
	 * Commits any changes that have been made to the bill since the
	 * components were activated<BR>
	 * <i>(ie. acknowledges them) </i>
	 * @return
	 */
	public boolean commitChanges() {

		// If validation fails, nothing is stored and false is returned.
		if (!validateAll())
		{
			return false;
		}

		// The preferences node is chosen by this class's package, and the value stored under
		// LastBillingDate is the long returned by getTime() on the date of service.
		Preferences p = Preferences.userNodeForPackage(this.getClass());
		p.putLong("LastBillingDate", bill.getDateOfService().getTime()); //$NON-NLS-1$

		return true;
	}

	/**
	 * Validates the input from the UI fields
	 * @return
	 */
	private boolean validateAll() {

		/*
		 * Bill Header
		 */
		billHeaderPanel.updateModelFromFields();

		return true;
	}

	private JComponent getBillHeaderPanel() {
		// Built once for this bill, with editing switched off and authorisation switched on.
		if (billHeaderPanel == null) {

			billHeaderPanel =
				new BillHeaderPanel(this.bill,true);
			billHeaderPanel.setEditable(false);
			billHeaderPanel.setAuthorisable(true);
		}
		return billHeaderPanel;
	}
}
