/*
 * Modal dialog, owned by the main frame, that lists script items with a tick box, description and
 * quantity so the user can choose which items need labels. Every row starts ticked. The Select
 * All, De-Select All and Invert Selection buttons rewrite the first column of records and refresh
 * the model. OK copies the ticked rows, in list order, into selectedlist and closes the dialog.
 * Cancel or closing the window disposes it without building selectedlist, so
 * getItemsThatNeedLabels then returns null. Callers read the result once the dialog has closed.
 */
package za.co.galdafen.dispensing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;

public class SelectScriptItemsDialog extends JDialog
{
	private JPanel                  buttonPanel             = null;
	private JPanel                  selectionButtonPanel    = null;
	private JButton                 okButton                = null;
	private JButton                 cancelButton            = null;
	private JPanel                  mainPanel               = null;
	private JButton                 selectAll;
	private JButton                 deSelectAll;
	private JButton                 invertSelection;
	private TableModel	            scriptTable;
	private MesTable                scriptsTable;
	/**
	 * Row i of records describes list.get(i); setSelectedList depends on that order.
	 */
	protected ArrayList<ScriptItem>	list;
	protected ArrayList<ScriptItem>	selectedlist;
	/**
	 * Each row holds a Boolean tick, the item description and its quantity, and is shared by the
	 * table model and the selection buttons.
	 */
	protected Object[][]            records;
	/**
	 * Preferred widths for the Select, Script Item and Quantity columns, applied by index.
	 */
	private final static int[]			colWidths					=	new	int[]	{40,	300, 60};

	public SelectScriptItemsDialog(ArrayList<ScriptItem> list)
	{
		super(GaldaFen.getMainFrame(), true);
		this.list = list;
		this.setTitle("Select the items that require labels");
		this.setResizable(false);
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(3, 3));
		this.getContentPane().add(getSelectionButtonPanel(), BorderLayout.NORTH);
		this.getContentPane().add(getButtonPanel(), BorderLayout.SOUTH);
		this.getContentPane().add(getMainPanel(), BorderLayout.CENTER);
		// The panels are added before pack so the dialog is sized to its content, and it is
		// centred on its parent only after that final size is known.
		pack();
		this.setLocationRelativeTo(this.getParent());
	}

	private JPanel getButtonPanel()
	{
		if(buttonPanel == null)
		{
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			buttonPanel.add(getOkButton(), null);
			buttonPanel.add(getCancelButton(), null);
		}
		return buttonPanel;
	}

	private JButton getOkButton()
	{
		if(okButton == null)
		{
			okButton = new JButton();
			okButton.setText("Ok");
			okButton.setMnemonic('o');
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					accept();
				}
			});
		}
		return okButton;
	}

	private void accept()
	{
		// The ticks are captured before dispose so the result is ready when the modal dialog
		// returns.
		setSelectedList();
		dispose();
	}

	private JButton getCancelButton()
	{
		if(cancelButton == null)
		{
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setMnemonic('c');
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					cancel();
				}
			});
		}
		return cancelButton;
	}

	private void cancel()
	{
		// Leaves selectedlist unassigned, so it remains null unless OK was pressed earlier.
		this.dispose();
	}

	private JPanel getMainPanel()
	{
		if(mainPanel == null)
		{
			mainPanel = new JPanel();
			mainPanel.setLayout(new VerticalLayout());
			// Sized to the item list; an empty list gives a table with no rows.
			records = new Object[list.size()][3];
			int index = 0;
			for(Iterator<ScriptItem> iterator = list.iterator(); iterator.hasNext();)
			{
				records[index][0] = Boolean.valueOf(true);
				ScriptItem data = iterator.next();
				records[index][1] = data.getDescription();
				records[index][2] = data.getQuantity();
				index++;
			}
			scriptsTable = new MesTable();
			scriptTable = new TableModel();
			scriptsTable.setModel(scriptTable);
			TableColumn column = null;
			// Widths are applied after setModel, relying on the columns created for that model.
			for(int index1 = 0; index1 < colWidths.length; index1++)
			{
				column = scriptsTable.getColumnModel().getColumn(index1);
				column.setPreferredWidth(colWidths[index1]);
			}
			scriptsTable.setPreferredScrollableViewportSize(new Dimension(400, 120));
			scriptsTable.getTableHeader().setReorderingAllowed(false);
			scriptsTable.setColumnSelectionAllowed(false);
			// Cell selection is switched off; ticking the editable first column is the only
			// interaction.
			scriptsTable.setRowSelectionAllowed(false);
			JScrollPane sp = new JScrollPane(scriptsTable);
			mainPanel.add(sp);
		}
		return mainPanel;
	}

	private JPanel getSelectionButtonPanel()
	{
		if(selectionButtonPanel == null)
		{
			selectionButtonPanel = new JPanel();
			selectionButtonPanel.setLayout(new ButtonAreaLayout());
			selectionButtonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			selectionButtonPanel.add(getSelectAll(), null);
			selectionButtonPanel.add(getDeSelectAll(), null);
			selectionButtonPanel.add(getInvertSelection(), null);
		}
		return selectionButtonPanel;
	}

	private JButton getSelectAll()
	{
		if(selectAll == null)
		{
			selectAll = new JButton("Select All");
			selectAll.setVerifyInputWhenFocusTarget(true);
			selectAll.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					selectAll();
				}
			});
		}
		return selectAll;
	}

	private JButton getDeSelectAll()
	{
		if(deSelectAll == null)
		{
			deSelectAll = new JButton("De-Select All");
			deSelectAll.setVerifyInputWhenFocusTarget(true);
			deSelectAll.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					deSelectAll();
				}
			});
		}
		return deSelectAll;
	}

	private JButton getInvertSelection()
	{
		if(invertSelection == null)
		{
			invertSelection = new JButton("Invert Selection");
			invertSelection.setVerifyInputWhenFocusTarget(true);
			invertSelection.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					invertSelection();
				}
			});
		}
		return invertSelection;
	}

	private void selectAll()
	{
		for(int index = 0; index < records.length; index++)
		{
			records[index][0] = Boolean.valueOf(true);
		}
		scriptTable.refresh();
	}

	private void deSelectAll()
	{
		for(int index = 0; index < records.length; index++)
		{
			records[index][0] = Boolean.valueOf(false);
		}
		scriptTable.refresh();
	}

	private void invertSelection()
	{
		for(int index = 0; index < records.length; index++)
		{
			// The tick is read through its text form, so Boolean.TRUE becomes "true", parses to
			// true, and the row is set to false.
			if(Boolean.parseBoolean(records[index][0].toString()) == false)
			{
				records[index][0] = Boolean.valueOf(true);
			}
			else
			{
				records[index][0] = Boolean.valueOf(false);
			}
		}
		scriptTable.refresh();
	}

	/**
	 * Walks the model rows and keeps the items at ticked indices: for items A, B, C ticked true,
	 * false, true, the result is A, C.
	 */
	private void setSelectedList()
	{
		selectedlist = new ArrayList<ScriptItem>(scriptTable.getRowCount());
		for(int index = 0; index < scriptTable.getRowCount(); index++)
		{
			if(Boolean.parseBoolean(scriptTable.getValueAt(index, 0).toString()) == true)
			{
				selectedlist.add(list.get(index));
			}
		}
	}

	public final ArrayList<ScriptItem> getItemsThatNeedLabels()
	{
		return selectedlist;
	}

	/**
	 * Reads and writes the enclosing dialog's records array directly, so edits and button actions
	 * act on the same data.
	 */
	private final class TableModel extends AbstractTableModel
	{
		private final String[]	colNames	=	new	String[]	{"Select", "Script Item", "Quantity"};

		public void setValueAt(Object value, int row, int col)
		{
			// Stores the edited tick in records so the selection buttons and setSelectedList see
			// it.
			records[row][col] = value;
			fireTableCellUpdated(row, col);
		}

		public int getColumnCount()
		{
			return colNames.length;
		}

		public String getColumnName(int col)
		{
			return colNames[col];
		}

		public Class<?> getColumnClass(int col)
		{
			switch(col)
			{
				case 0:
					// A Boolean column class makes JTable draw and edit this column as a check
					// box.
					return Boolean.class;
				case 1:
					return String.class;
				case 2:
					return Double.class;
			}
			return super.getColumnClass(col);
		}

		public int getRowCount()
		{
			return records.length;
		}

		public Object getValueAt(int row, int column)
		{
			// Any column past the three stored ones yields null.
			if(column < 3)
			{
				return records[row][column];
			}
			return null;
		}

		public void refresh()
		{
			// Signals a whole-table change after the bulk tick updates.
			this.fireTableDataChanged();
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Only the Select column is editable; the description and quantity columns are
			// read-only.
			return columnIndex == 0;
		}
	}
}
