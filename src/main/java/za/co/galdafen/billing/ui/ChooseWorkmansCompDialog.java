/*
 * Modal picker that lists a patient's compensation claims followed by one trailing "New Injury"
 * row. The caller builds it, shows it, then reads getSelectedWorkmansComp after it closes. The
 * inner table model loads the claims from the patient through WorkmansCompAClaim and pads them
 * with that extra row, which getWCAClaim turns into a fresh empty claim. Ok, Enter and Space all
 * run tableItemChosen, which stores the claim at the lead selection index and disposes the dialog.
 * Cancel clears the result, so a null result after closing means nothing was chosen.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;

public class ChooseWorkmansCompDialog extends JDialog
{
	
	
	/**
	 * Key in the table's action map that both the Enter and the Space bindings point to.
	 */
	private static final String CHOOSE_ROW_ACTION = "chooseRow";

	
	/**
	 * Preferred and minimum widths per column, in model order; setTableColumnWidths indexes the
	 * column model with this array, so it must not be longer than the model's four columns.
	 */
	private static final int[] colWidths = { 20, 50, 130, 70};
	
	private JTable table;
	
	private ClaimTableModel tableModel;
	
	/**
	 * Stays null until a row is chosen, and Cancel resets it to null.
	 */
	private WorkmansCompAClaim selectedWorkmansComp = null;
	
	
	public ChooseWorkmansCompDialog(Patient patient)
	{
		super(GaldaFen.getMainFrame(), true);
		
		setTitle("Choose a Compensation Claim");
		
		setResizable(false);
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		getContentPane().setLayout(new BorderLayout(3, 3));
		
		((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		table = new JTable(tableModel = new ClaimTableModel(patient));
		
		table.setPreferredScrollableViewportSize(new Dimension(550, 100));
		
		table.addKeyListener
		(
			new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					// Enter with no modifiers also passes focus on to the next component; the
					// event is not consumed, so the key bindings below still see it.
					if(e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0)
					{
						table.transferFocus();
					}
				}
			}
		);
		
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		table.setColumnSelectionAllowed(false);
		
		table.addFocusListener
			(
					new FocusAdapter()
					{
						public void focusGained(FocusEvent e)
						{
							// When the table gains focus with no lead selection, the first row is
							// selected so that Enter or Ok has a row to act on; the row count is
							// always at least 1 because of the New Injury row.
							if(tableModel.getRowCount() > 0 && table.getSelectionModel().getLeadSelectionIndex() < 0)
							{
								table.getSelectionModel().setSelectionInterval(0, 0);
							}
						}
					}
			);
		
		// Runs after the model is set, because the column model it sizes is built from that model.
		setTableColumnWidths();
		
		table.setDefaultRenderer(java.util.Date.class, new DateCellRenderer("dd/MM/yyyy"));
		
		table.getActionMap().put
			(
				CHOOSE_ROW_ACTION, new AbstractAction()
				{
					public void actionPerformed(ActionEvent e)
					{
						tableItemChosen();
					}
				}
			);
		
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter and Space choose a row while the table or
		// a component inside it has focus.
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
		
		JScrollPane s = new JScrollPane(table);
		
		getContentPane().add(s, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		
		JButton btn = new JButton("Ok");
		
		btn.setMnemonic('o');
		
		btn.setDefaultCapable(true);
		
		btn.addActionListener
			(
					new ActionListener()
					{	
						public void actionPerformed(ActionEvent e)
						{
							tableItemChosen();
						}
					}	
			);
		
		// As the root pane's default button, Ok also fires when Enter is pressed elsewhere in the
		// dialog.
		getRootPane().setDefaultButton(btn);
		
		buttonPanel.add(btn);
		
		btn = new JButton("Cancel");
		
		btn.setMnemonic('c');
		
		btn.addActionListener
		        (
		                new ActionListener()
		                {	
		                    public void actionPerformed(ActionEvent e)
		                    {
		                    	// Cleared before disposing so that a claim stored by an earlier
		                    	// choice is not returned.
		                    	selectedWorkmansComp = null;
		                    	
		                        dispose();
		                    }
		                }   
		        );
		
		buttonPanel.add(btn);
		
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		// Loads the claims and selects the first row when nothing is selected yet.
		refresh();
		
		pack();
		
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}
	
	
	
	
	
	private void setTableColumnWidths()
	{
		TableColumnModel cm = table.getColumnModel();
		
		for(int i = 0; i < colWidths.length; i++)
		{
			TableColumn col = cm.getColumn(i);
			
			col.setPreferredWidth(colWidths[i]);
			col.setMinWidth(colWidths[i]);
			
			// Only the last column (index 3, width 70) gets a fixed maximum, so the first three
			// columns can still grow when the viewport is wider than the sum of the widths.
			if(i > 2)
			{
				col.setMaxWidth(colWidths[i]);
			}
		}
	}
	
	
	
	protected void tableItemChosen()
	{
		// Reads the lead index rather than getSelectedRow; setSelectedWorkmansComp moves the same
		// index.
		int sel = table.getSelectionModel().getLeadSelectionIndex();
		
		if(sel < 0)
		{
			GaldaFen.showValidationError("Please select a Claim from the list.");
			
			return;
		}
		
		// For a patient with 2 claims, index 2 is the New Injury row and yields a new empty
		// WorkmansCompAClaim instead of a stored one.
		selectedWorkmansComp = tableModel.getWCAClaim(sel);
		
		dispose();
	}




	
	final void refresh()
	{
		tableModel.refresh();
		
		if(table.getSelectedRow() < 0 && tableModel.getRowCount() > 0)
		{
			table.getSelectionModel().setSelectionInterval(0, 0);
		}
	}
	
	
	
	public WorkmansCompAClaim getSelectedWorkmansComp()
	{
		return selectedWorkmansComp;
	}
	
	
	
	
	private static final class ClaimTableModel extends AbstractTableModel
	{
		/**
		 * Null until a refresh succeeds; a failed load leaves the previous array in place.
		 */
		private WorkmansCompAClaim[] claims;
		
		
		private Patient patient;
		
		
		public ClaimTableModel(Patient patient)
		{
			this.patient = patient;
		}
		
		
		private static final String[] colNames =
		{
			"Claim Reference",
			"Claim Date",
			"Employer Name",
			"Employee No"
		};
		
		
		public Class getColumnClass(int columnIndex)
		{
			// Column 1 reports Date so the dd/MM/yyyy renderer registered by the dialog formats
			// it; every other column falls back to the superclass class.
			return columnIndex == 1 ? Date.class : super.getColumnClass(columnIndex);
		}
		
		
		
		protected WorkmansCompAClaim getWCAClaim(int index)
		{
			if(claims == null || index < 0) return null;
			
			// the extra last row stands for a new injury
			boolean isNewRow = index == claims.length;
			
			return isNewRow ? new WorkmansCompAClaim() : claims[index];
		}
		
		
		
		
		public int getColumnCount()
		{
			return colNames.length;
		}
		
		
		
		public int getRowCount()
		{
			// Adds one row for New Injury, so even with no claims loaded the table shows that row.
			return claims == null ? 1 : claims.length + 1;
		}
		
		

		
		public Object getValueAt(int row, int col)
		{
			// While claims is null, every row is treated as the New Injury row.
			boolean isNewRow = claims == null || row == claims.length;
			
			switch(col)
			{
				case 0:
					return isNewRow ? "New Injury" : claims[row].getClaimRef();
					
				case 1:
					return isNewRow ? null : claims[row].getDateOfAccident();
					
				case 2:
					// A claim with no employer shows an empty cell instead of dereferencing null.
					return isNewRow ? null : claims[row].getEmployer() == null ? null : claims[row].getEmployer().getEmployerName();
					
				case 3:
					return isNewRow ? null : claims[row].getEmployeeNumber();
			}
			
			return null;
		}
		
		
		
		
		
		final void refresh()
		{
			try
			{
				claims = WorkmansCompAClaim.getClaimsFromPatient(patient);
			}
			catch(CacheException x)
			{
				GaldaFen.showException(x);
			}
			
			// Fires even when loading failed, so the view redraws from whatever claims now holds.
			fireTableDataChanged();
		}
		
		
		
		public String getColumnName(int columnIndex)
		{
			return colNames[columnIndex];
		}
		
		
		
		
		/**
		 * Linear search by equals that returns the index of the first match, or -1 for a null
		 * argument or no match; the New Injury row is never matched.
		 */
		public int getIndexOf(WorkmansCompAClaim claim)
		{
			int result = -1;
			
			if(claim != null)
			{
				for(int i = 0; i < claims.length && result < 0; i++)
				{
					if(claim.equals(claims[i]))
					{
						result = i;
					}
				}
			}
			
			return result;
		}
	}





	public void setSelectedWorkmansComp(WorkmansCompAClaim selected)
	{
		int index = tableModel.getIndexOf(selected);
		
		// Moves only the anchor and lead indexes, which are what tableItemChosen reads.
		table.getSelectionModel().setAnchorSelectionIndex(index);
		table.getSelectionModel().setLeadSelectionIndex(index);
	}
	
	
}
