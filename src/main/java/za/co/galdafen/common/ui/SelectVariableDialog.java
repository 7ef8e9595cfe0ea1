/*
 * Modal dialog over the main frame that lists readable variable names and returns the placeholder
 * token for the row chosen. The list has three rows, plus a fourth patient-name row when built for
 * reminders. OK maps the selected row index to a token and closes, while Cancel sets a flag and
 * closes. Callers read isCancelled and getVariable after the dialog has been shown and closed;
 * getVariable is null when nothing was chosen.
 */
package za.co.galdafen.common.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.MesTable;

public class SelectVariableDialog extends JDialog
{

	/**
	 * Read-only, single-column model over variables. variables must be set before the table asks
	 * for rows, since getRowCount reads variables.length. Column 0 reports as editable, but
	 * setValueAt is inherited from AbstractTableModel, which stores nothing.
	 */
	private static final class TableModel extends AbstractTableModel
	{
		Object[][] variables;
		public TableModel()
		{
		}

		@Override
		public int getRowCount()
		{
			return variables.length;
		}

		@Override
		public int getColumnCount()
		{
			return 1;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return variables[rowIndex][columnIndex];
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return columnIndex == 0;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			return String.class;
		}
		/**
		 * @param variables the variables to set
		 */
		public void setVariables(Object[][] variables)
		{
			this.variables = variables;
		}
	}

	private JPanel mainPanel = null;
	private JPanel variablesPanel = null;
	private JPanel buttonPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	/**
	 * Set only by Cancel; closing with OK or the window's close button leaves it false.
	 */
	private boolean isCancelled = false;
	/**
	 * Stays null unless OK is pressed with a row selected.
	 */
	private String variable;
	private JTable selTable;
	private TableModel tableModel;
	/**
	 * Tokens are mapped by row index in okButtonActionPerformed, so their order must match the row
	 * order of the lists in getVariablesPanel.
	 */
	private static final String OUTSTANDING_BALANCE = "<OS>";
	private static final String ACCOUNT_NAME = "<NA>";
	private static final String ACCOUNT_NUMBER = "<NU>";
	private static final String PATIENT_NAME = "<PN>";
	private boolean isReminder;

	public SelectVariableDialog(boolean isReminder)
	{
		// Modal, so showing the dialog blocks the caller until dispose.
		super(GaldaFen.getMainFrame(), true);
		this.isReminder = isReminder;
		initialize();
		// pack runs after the content is built, so the size is known before the dialog is centred
		// on the main frame.
		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}

	private void initialize()
	{
		this.setTitle("Select Variable");
		this.setContentPane(getMainPanel());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
	}

	private JPanel getMainPanel()
	{
		if (mainPanel == null)
		{
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout());
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			mainPanel.add(getVariablesPanel(), BorderLayout.CENTER);
			mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
			// Fixed preferred size, which pack uses for the dialog size since resizing is turned
			// off.
			mainPanel.setPreferredSize(new Dimension(150, 120));
		}
		return mainPanel;
	}

	public JPanel getVariablesPanel()
	{
		if (variablesPanel == null)
		{
			variablesPanel = new JPanel();
			variablesPanel.setLayout(new VerticalLayout());
			selTable = new MesTable();
			selTable.setModel(tableModel = new TableModel());
			selTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			selTable.setRowSelectionAllowed(true);
			// Row 3, the patient name, exists only for reminders, so that branch of
			// okButtonActionPerformed can be reached only then.
			if (isReminder)
			{
				Object[][] os = new Object[][] { { "Balance Outstanding" }, { "Account Name"}, { "Account Number" }, { "Patient Name"}};
				tableModel.setVariables(os);
			}
			else
			{
				Object[][] os = new Object[][] { { "Balance Outstanding" }, { "Account Name"}, { "Account Number" }};
				tableModel.setVariables(os);
			}
			variablesPanel.add(selTable);
		}
		return variablesPanel;
	}

	private JPanel getButtonPanel()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.add(getOkButton(), null);
			buttonPanel.add(getCancelButton(), null);
		}
		return buttonPanel;
	}

	private JButton getOkButton()
	{
		if (okButton == null)
		{
			okButton = new JButton();
			okButton.setText("Ok");
			okButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					okButtonActionPerformed(e);
				}
			});
		}
		return okButton;
	}

	private JButton getCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.addActionListener(new java.awt.event.ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The flag is set before dispose so the caller sees it once the modal call
					// returns.
					isCancelled = true;
					dispose();
				}
			});
		}
		return cancelButton;
	}

	private void okButtonActionPerformed(ActionEvent e)
	{
		// getSelectedRow is -1 with no selection; then variable keeps its earlier value, null on
		// first use, and the dialog still closes. Selecting row 1, for example, gives
		// ACCOUNT_NAME.
		if(selTable.getSelectedRow() > -1)
		{
			int row = selTable.getSelectedRow();
			if (row == 0)
			{
				variable = OUTSTANDING_BALANCE;
			}
			else if (row ==1)
			{
				variable = ACCOUNT_NAME;
			}
			else if (row == 2)
			{
				variable = ACCOUNT_NUMBER;
			}
			else if (row == 3)
			{
				variable = PATIENT_NAME;
			}
		}
		dispose();
	}

	public boolean isCancelled()
	{
		return isCancelled;
	}

	/**
	 * @return the selected variable
	 */
	public String getVariable()
	{
		return variable;
	}
}
