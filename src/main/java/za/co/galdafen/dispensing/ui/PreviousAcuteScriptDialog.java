/*
 * Shows a modal dialog over the main frame in which the user picks one of the given bills and sees
 * the acute script items on it. The bill table on top drives everything. Each selection change
 * records the bill in selectedBill and reloads the script table below from getScriptItems, which
 * also resets authorisationNumber for that bill. Ok, Enter or Space on the table close the dialog
 * and keep the chosen bill, while Cancel or closing the window clear it. Once the dialog is
 * disposed, the caller reads getSelectedBill, getSelectedAuthorisationNumber and
 * getSelectedScriptItems.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.ui.ScriptTableModel;
import za.co.galdafen.dispensing.AcuteScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;

public class PreviousAcuteScriptDialog extends JDialog
{
	/**
	 * The name of the InputMap/ActionMap action for choosing the 
	 * selected row.
	 */
	private static final String CHOOSE_ROW_ACTION = "chooseRow";
	
	/**
	 * Preferred and minimum widths of the Date and Diagnosis columns; 64 + 376 = 440, the width of
	 * the bill table's viewport.
	 */
	private static final int[] colWidths = { 64, 376 };

	/**
	 * Preferred and minimum widths of the first three script table columns, applied by index.
	 */
	private static final int[] scriptColWidths = { 40, 60, 380 };
	
	private JTable billTable;
	
	private JTable scriptTable;
	
	private BillTableModel billTableModel;
	
	private ScriptTableModel scriptTableModel;

	/**
	 * Bill under the lead selection, or null after Cancel or closing the window; it stays set
	 * after Ok so the caller can read it.
	 */
	private Bill selectedBill = null;
	
	/**
	 * Authorisation number of the acute script on selectedBill, recomputed on each getScriptItems
	 * call; null when no bill is selected or the bill has no acute script item.
	 */
	private String authorisationNumber = null;
	
	public PreviousAcuteScriptDialog(Bill[] bills)
	{
        super(GaldaFen.getMainFrame(), true);
        setTitle("Choose a Previous Script");
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(
        	new WindowAdapter()
        	{
				public void windowClosing(WindowEvent event)
				{
					// Closing the window is a cancel, like the Cancel button.
					selectedBill = null;
				}
        	}
        );

        getContentPane().setLayout(new BorderLayout(3, 3));
        ((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        
        // The script table starts empty because selectedBill is still null here, so getScriptItems
        // returns a zero-length array. It must exist before the bill table's selection listener is
        // added, since that listener refreshes scriptTableModel.
        scriptTable = new JTable(scriptTableModel = new ScriptTableModel(getScriptItems())); 
        scriptTable.setPreferredScrollableViewportSize(new Dimension(440, 100));
        setScriptTableColumnWidths();
        JScrollPane scriptPane = new JScrollPane(scriptTable);
        getContentPane().add(scriptPane, BorderLayout.CENTER);

        billTable = new JTable(billTableModel = new BillTableModel(bills));
        billTable.setPreferredScrollableViewportSize(new Dimension(440, 100));
        // Enter without modifiers moves keyboard focus to the next component instead of leaving it
        // on the table.
        billTable.addKeyListener(new KeyAdapter()
        	{
				public void keyPressed(KeyEvent event)
				{
					if(event.getKeyCode() == KeyEvent.VK_ENTER && event.getModifiers() == 0)
					{
						billTable.transferFocus();
					}
				}
        	}
        );
        billTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        billTable.setColumnSelectionAllowed(false);
        // Selects the first row when the table gains focus with rows but no lead row, so keyboard
        // users start on a bill and the selection listener fills the script table.
        billTable.addFocusListener(
        	new FocusAdapter()
        	{
				public void focusGained(FocusEvent event)
				{
					if(billTableModel.getRowCount() > 0 && billTable.getSelectionModel().getLeadSelectionIndex() < 0)
					{
						billTable.getSelectionModel().setSelectionInterval(0, 0);
					}
				}
        	}
        );
        setTableColumnWidths();
        // Column 0 reports Date as its class, so this renderer formats each date of service as
        // day/month/year.
        billTable.setDefaultRenderer(java.util.Date.class, new DateCellRenderer("dd/MM/yyyy"));
        
        // Shared by the Enter and Space bindings below; it does the same as the Ok button.
        billTable.getActionMap().put(CHOOSE_ROW_ACTION, 
	        	new AbstractAction()
	        	{
					public void actionPerformed(ActionEvent e)
					{
						tableItemChosen();
					}
	        	}
	        );
        
        billTable.getSelectionModel().addListSelectionListener(
        	new ListSelectionListener()
        	{
				public void valueChanged(ListSelectionEvent event) 
				{
                    // Only the final event of a selection change records the bill; while the
                    // selection is still adjusting, the script table is refreshed from the
                    // previously recorded bill.
                    if(!event.getValueIsAdjusting())
                    {
                    	getItemChosen();
                    }
					// getScriptItems also overwrites authorisationNumber as a side effect, and
					// sets it to null when the bill has no acute script item.
					scriptTableModel.refresh(getScriptItems());
				}
        	}
        );
        billTable.getSelectionModel().setLeadSelectionIndex(0);
        
        // The bindings sit in the table's ancestor-of-focused map, so they apply while the table
        // or any component inside it has focus.
        InputMap inputMap = billTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
       	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
       	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
       	
        JScrollPane billPane = new JScrollPane(billTable);        
        getContentPane().add(billPane, BorderLayout.NORTH);

        JPanel panel = new JPanel();
        panel.setLayout(new ButtonAreaLayout());
        JButton button = new JButton("Ok");
        button.setMnemonic('o');
        button.setDefaultCapable(true);
        button.addActionListener(
        	new ActionListener()
        	{
				public void actionPerformed(ActionEvent e)
				{
					tableItemChosen();
				}
        	}
        );
        // Makes Ok the root pane's default button, so Enter triggers it when the focused component
        // does not consume Enter itself.
        getRootPane().setDefaultButton(button);
        panel.add(button);
        button = new JButton("Cancel");
        button.setMnemonic('c');
        button.addActionListener(
            	new ActionListener()
            	{
    				public void actionPerformed(ActionEvent e)
    				{
    					// Clearing selectedBill before dispose tells the caller that nothing was
    					// chosen.
    					selectedBill = null;
    					dispose();
    				}
            	}
            );
        panel.add(button);
        getContentPane().add(panel, BorderLayout.SOUTH);
        pack();
	    setLocationRelativeTo(GaldaFen.getMainFrame());
	}
	
	/**
	 * Sets preferred and minimum widths column by column; colWidths must not be longer than the
	 * table's column count, since getColumn throws for a missing index.
	 */
	private void setTableColumnWidths()
	{
		TableColumnModel columnModel = billTable.getColumnModel();
		for(int i = 0; i < colWidths.length; i++)
		{
			final TableColumn column = columnModel.getColumn(i);
			column.setPreferredWidth(colWidths[i]);
			column.setMinWidth(colWidths[i]);
			if(i > 2)
			{
				column.setMaxWidth(colWidths[i]);
			}
		}
	}
	
	/**
	 * Works like setTableColumnWidths for the script table, so its model must supply at least
	 * three columns.
	 */
	private void setScriptTableColumnWidths()
	{
		TableColumnModel columnModel = scriptTable.getColumnModel();
		for(int i = 0; i < scriptColWidths.length; i++)
		{
			final TableColumn column = columnModel.getColumn(i);
			column.setPreferredWidth(scriptColWidths[i]);
			column.setMinWidth(scriptColWidths[i]);
			if(i > 2)
			{
				column.setMaxWidth(scriptColWidths[i]);
			}
		}
	}

	/**
	 * Records the bill under the lead row without closing; a lead of -1 means no row and leaves
	 * selectedBill unchanged.
	 */
	protected void getItemChosen()
	{
		final int selectedIndex = billTable.getSelectionModel().getLeadSelectionIndex();
		if(selectedIndex < 0)
		{
			return;
		}
		selectedBill = billTableModel.getBill(selectedIndex); 
	}

	/**
	 * Records the bill under the lead row and disposes the dialog; with no lead row it does
	 * nothing and the dialog stays open.
	 */
	protected void tableItemChosen()
	{
		final int selectedIndex = billTable.getSelectionModel().getLeadSelectionIndex();
		if(selectedIndex < 0)
		{
			return;
		}
		selectedBill = billTableModel.getBill(selectedIndex); 
		
		dispose();
	}
	
	public Bill getSelectedBill()
	{
		return selectedBill;
	}
	
	/**
	 * Reflects the last bill whose script was loaded; Cancel and window closing clear selectedBill
	 * but not this value.
	 */
	public String getSelectedAuthorisationNumber()
	{
		return authorisationNumber;
	}
	
	/**
	 * Selects the row holding an equal bill, with index -1 when the bill is null or absent. The
	 * anchor is set before the lead because the default selection model ignores a new lead while
	 * the anchor is -1. Any resulting selection change goes through the listener that updates
	 * selectedBill and the script table.
	 */
	public void setBill(Bill bill)
	{
		final int index = billTableModel.getIndexOf(bill);
		billTable.getSelectionModel().setAnchorSelectionIndex(index);
		billTable.getSelectionModel().setLeadSelectionIndex(index);
	}
	
	/**
	 * Resets authorisationNumber, then sets it from the acute script item of selectedBill and
	 * copies that script's items in order. For example, a script of three items yields a new
	 * three-element array holding items 0, 1 and 2. The result is an empty array when no bill is
	 * selected or the bill has no acute script item.
	 */
	private ScriptItem[] getScriptItems()
	{
		ScriptItem[] items = new ScriptItem[0];
		authorisationNumber = null;
		if(selectedBill != null)
		{
			final AcuteScriptBillItem asbi = selectedBill.getAcuteScriptItem();
			if(asbi != null)
			{
				authorisationNumber = asbi.getAuthorisationNumber();
				items = new ScriptItem[asbi.getScript().getItemCount()];
				for(int i = 0; i < asbi.getScript().getItemCount(); i++)
				{
					items[i] = asbi.getScript().getItem(i);
				}
			}
		}
		return items;
	}
	
	
	/**
	 * Read-only table model with one row per bill in the array it was given, showing date of
	 * service and primary diagnosis.
	 */
	private static final class BillTableModel extends AbstractTableModel
	{
		/**
		 * The bill data displayed in the table.
		 */
		private Bill[] bills;
		
		public BillTableModel(Bill[] bills)
		{
			this.bills = bills;
		}
		
		private static final String colNames[] = { "Date", "Diagnosis" };
	
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnClass(int)
		 */
		public Class<?> getColumnClass(int columnIndex)
		{
			switch(columnIndex)
			{
				case 0:
					return java.util.Date.class;
				case 1:
					return String.class;
				default:
					return String.class;
			}
		}
		
		/**
		 * Returns null for a null array or a negative index, such as the -1 lead of an empty
		 * selection; an index past the end throws.
		 */
		protected Bill getBill(int index)
		{
			if(bills == null || index < 0)
			{
				return null;
			}
			
			return bills[index];
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			return colNames.length;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount()
		{
			return bills.length;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			switch(columnIndex)
			{
				case 0:
					return bills[rowIndex].getDateOfService();
				case 1:
					// Yields null for a bill without a primary diagnosis instead of failing on it.
					return bills[rowIndex].getPrimaryDiagnosis() == null ? null : bills[rowIndex].getPrimaryDiagnosis().getDisplayName();
				default:
					return null;
			}
		}
		
		public String getColumnName(int column)
		{
			return colNames[column];
		}
		
		/**
		 * Returns the first index whose bill equals the argument, or -1 for null or no match. The
		 * loop stops as soon as index is set, so with equal bills at 0 and 3 it returns 0.
		 */
		public int getIndexOf(Bill bill)
		{
			int index = -1;
			if(bill != null)
			{
				for(int i = 0; i < bills.length && index < 0; i++)
				{
					if(bill.equals(bills[i]))
					{
						index = i;
					}
				}
			}
			return index;
		}
	}

	/**
	 * Delegates to the script table model, so the result concerns the items of the bill currently
	 * shown there.
	 */
	public ScriptItem[] getSelectedScriptItems() {
		return scriptTableModel.getSelectedScriptItems();
	}
}
