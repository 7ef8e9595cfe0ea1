/*
 * Presents a modal dialog over the main frame that lists previous bills and, under them, the
 * chronic script items of the bill picked. Selecting a row stores that bill in selectedBill,
 * enables okButton only when the bill has script items, and reloads the script table through
 * getScriptItems, which also sets authorisationNumber. Ok, Enter and Space close the dialog
 * through tableItemChosen, but only while okButton is enabled; Cancel and the window's close
 * button clear the bill instead. After disposal the caller reads the chosen bill, the
 * authorisation number and the selected script items.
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
import za.co.galdafen.dispensing.ChronicScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;

public class PreviousScriptDialog extends JDialog
{
	/**
	 * The name of the InputMap/ActionMap action for choosing the 
	 * selected row.
	 */
	private static final String CHOOSE_ROW_ACTION = "chooseRow";
	
	/**
	 * Widths of Date and Diagnosis, which add up to 440, the bill viewport width.
	 */
	private static final int[] colWidths = {64, 376};

	/**
	 * Widths for the first three script columns, in column order.
	 */
	private static final int[] scriptColWidths = {40, 60, 380};
	
	private JTable billTable;
	
	private JTable scriptTable;
	
	private BillTableModel billTableModel;
	
	private ScriptTableModel scriptTableModel;

	/**
	 * Set from the lead row on each completed selection change and by tableItemChosen; null when
	 * the dialog is cancelled or closed.
	 */
	private Bill selectedBill = null;
	
	/**
	 * Replaced on every getScriptItems call with the chronic script's authorisation number, or
	 * null.
	 */
	private String authorisationNumber = null;
	
	/**
	 * Kept as a field because the selection listener toggles it and tableItemChosen checks it.
	 */
	private JButton okButton;
	
	private JButton cancelButton;
	
	public PreviousScriptDialog(Bill[] bills)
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
        
        // selectedBill is null during construction, so the script table begins with no rows. It is
        // built before the bill table because the bill selection listener refreshes its model.
        scriptTable = new JTable(scriptTableModel = new ScriptTableModel(getScriptItems())); 
        scriptTable.setPreferredScrollableViewportSize(new Dimension(440, 100));
        setScriptTableColumnWidths();
        JScrollPane scriptPane = new JScrollPane(scriptTable);
        getContentPane().add(scriptPane, BorderLayout.CENTER);

        billTable = new JTable(billTableModel = new BillTableModel(bills));
        billTable.setPreferredScrollableViewportSize(new Dimension(440, 100));
        // Plain Enter passes focus to the next component; Enter with modifiers is left alone.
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
        // On focus with rows present and no lead row, row 0 is selected, which runs the selection
        // listener and loads that bill's script.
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
        // Matches getColumnClass, which gives Date for column 0, so dates show as day/month/year.
        billTable.setDefaultRenderer(java.util.Date.class, new DateCellRenderer("dd/MM/yyyy"));
        
        // Action for the Enter and Space bindings; like okButton, it goes through tableItemChosen.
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
                    // Intermediate events skip recording the bill, so the button state and the
                    // script table follow the last recorded bill until the change completes.
                    if(!event.getValueIsAdjusting())
                    {
                    	getItemChosen();
                    }
					//if there's a script, can have an OK selection, otherwise, its disabled
					okButton.setEnabled(getScriptItems().length > 0);
					// Each call also replaces authorisationNumber: the bill's chronic script
					// authorisation, or null when it has no chronic script item.
					scriptTableModel.refresh(getScriptItems());
				}
        	}
        );
        billTable.getSelectionModel().setLeadSelectionIndex(0);
        
        // Enter and Space choose the row whenever focus is inside the table's ancestor chain, and
        // like okButton they do nothing while it is disabled.
        InputMap inputMap = billTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
       	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
       	inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
       	
        JScrollPane billPane = new JScrollPane(billTable);        
        getContentPane().add(billPane, BorderLayout.NORTH);

        JPanel panel = new JPanel();
        panel.setLayout(new ButtonAreaLayout());
        okButton = new JButton("Ok");
        okButton.setMnemonic('o');
        okButton.setDefaultCapable(true);
        okButton.addActionListener(
        	new ActionListener()
        	{
				public void actionPerformed(ActionEvent e)
				{
					tableItemChosen();
				}
        	}
        );
        // As the default button, okButton is triggered by Enter on any component that does not
        // consume Enter; while it is disabled, nothing happens.
        getRootPane().setDefaultButton(okButton);
        panel.add(okButton);
        cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic('c');
        cancelButton.addActionListener(
            	new ActionListener()
            	{
    				public void actionPerformed(ActionEvent e)
    				{
    					// A null selectedBill is how the caller tells that the dialog was
    					// cancelled.
    					selectedBill = null;
    					dispose();
    				}
            	}
            );
        panel.add(cancelButton);
        getContentPane().add(panel, BorderLayout.SOUTH);
        pack();
	    setLocationRelativeTo(GaldaFen.getMainFrame());
	}
	
	/**
	 * Applies colWidths by column index as preferred and minimum widths; getColumn throws if the
	 * array is longer than the column count.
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
	 * Applies scriptColWidths the same way, which requires at least three columns in
	 * ScriptTableModel.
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
	 * Stores the bill at the lead index without closing the dialog; when the lead is -1,
	 * selectedBill is left as it was.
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
	 * Closes the dialog only when a row is selected and okButton is enabled, meaning that bill
	 * has script items.
	 */
	protected void tableItemChosen()
	{
		final int selectedIndex = billTable.getSelectionModel().getLeadSelectionIndex();
		if(selectedIndex < 0 || !okButton.isEnabled())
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
	 * Value from the latest getScriptItems call; cancelling clears only selectedBill, not this
	 * value.
	 */
	public String getSelectedAuthorisationNumber()
	{
		return authorisationNumber;
	}
	
	/**
	 * Moves the anchor and then the lead to the row of an equal bill, using -1 when the bill is
	 * null or absent. The order matters because the default selection model ignores a lead change
	 * while the anchor is -1. Any resulting selection change reaches the listener.
	 */
	public void setBill(Bill bill)
	{
		final int index = billTableModel.getIndexOf(bill);
		billTable.getSelectionModel().setAnchorSelectionIndex(index);
		billTable.getSelectionModel().setLeadSelectionIndex(index);
	}
	
	/**
	 * Resets authorisationNumber, then, when selectedBill has a chronic script item, takes its
	 * authorisation number and copies each script item into a new array of the same length; four
	 * items, for example, fill indices 0 to 3. With no bill or no chronic item it returns an empty
	 * array, and the listener then disables okButton.
	 */
	private ScriptItem[] getScriptItems()
	{
		ScriptItem[] items = new ScriptItem[0];
		authorisationNumber = null;
		if(selectedBill != null)
		{
			final ChronicScriptBillItem csbi = selectedBill.getChronicScriptItem();
			if(csbi != null)
			{
				authorisationNumber = csbi.getAuthorisationNumber();
				items = new ScriptItem[csbi.getScript().getItemCount()];
				for(int i = 0; i < csbi.getScript().getItemCount(); i++)
				{
					items[i] = csbi.getScript().getItem(i);
				}
			}
		}
		return items;
	}
	
	
	/**
	 * Table model with one row per bill from the constructor array and two columns, date of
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
		 * Null for a missing array or a negative index such as -1; an index at or beyond the
		 * length throws.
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
					// A bill without a primary diagnosis yields null here instead of throwing.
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
		 * Returns the first matching index, or -1. The index < 0 test ends the loop at the first
		 * equal bill, so equal bills at 1 and 4 give 1.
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
	 * Passes through to ScriptTableModel, so it covers the rows of the bill last loaded into the
	 * script table.
	 */
	public ScriptItem[] getSelectedScriptItems() {
		return scriptTableModel.getSelectedScriptItems();
	}
}
