/*
 * Shows a modal dialog, owned by the main frame, that lists the given patients in a four-column
 * table: account number, address, display name and filing reference. On construction the table
 * model sorts the caller's array in place by initials. A row is chosen with Enter, Space or the Ok
 * button. That path stores the patient in selectedPatient and disposes the dialog. A caller opens
 * the dialog, waits for the modal call to return, then reads getSelectedPatient, which stays null
 * after Cancel or closing the window unless a row was chosen first.
 */
package za.co.galdafen.account.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;

public final class SelectAccountDialog
	extends JDialog
{
	/** Key in the input map that table selection will be done on. */
	private static final String CHOOSE_ROW_ACTION = "chooseRow";
	
	/**	Widths for each column. */
	private static final int[]	colWidths	= { 20, 250, 160, 60 };

	/**	Table to show member db members. */
	private JTable	table;
	/**
	 * There is no row sorter, so view row indices equal model indices; tableItemChosen relies on
	 * this when it passes the selection index straight to getPatient.
	 */
	private PatientsTableModel tableModel;
	/** The Patient that was selected. */
	private Patient selectedPatient = null;

	public SelectAccountDialog(Patient[] members)
	{
		// The second argument makes the dialog modal, so setVisible(true) blocks the caller until
		// dispose() runs.
		super(GaldaFen.getMainFrame(), true);

		setTitle("Choose an Account");
		setResizable(false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(3, 3));
		((JPanel) getContentPane()).setBorder(BorderFactory
				.createEmptyBorder(5, 5, 5, 5));

		// The model is assigned inside the constructor call so that the focus listener and
		// tableItemChosen can reach it through the field.
		table = new JTable(tableModel = new PatientsTableModel(members));
		table.setPreferredScrollableViewportSize(new Dimension(550, 100));

		// pressing [enter] without modifiers moves the focus out of the table
		table.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent event)
			{
				// Comparing getModifiers() to zero means Shift+Enter, Ctrl+Enter and other
				// combinations do not move the focus.
				if (event.getKeyCode() == KeyEvent.VK_ENTER && event.getModifiers() == 0)
				{
					table.transferFocus();
				}
			}
		});

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		table.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent event)
			{
				// With an empty model nothing is selected, so a later Ok falls into the validation
				// error in tableItemChosen.
				if (tableModel.getRowCount() > 0)
				{
					// The first row is selected only when there is no lead index yet, so a row
					// preset through setSelectedPatient is not overwritten.
					if (table.getSelectionModel().getLeadSelectionIndex() < 0)
					{
						table.getSelectionModel().setSelectionInterval(0, 0);
					}
				}
			}
		});

		// This must run after the table has its model, because the column model comes from the
		// model's four columns, which line up with the four colWidths entries.
		setTableColumnWidths();
		table.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));

		// map the key strokes for selecting a row
		table.getActionMap().put(CHOOSE_ROW_ACTION,
				new AbstractAction()
				{
					public void actionPerformed(ActionEvent event)
					{
						tableItemChosen();
					}
				});

		// This input map fires while the table or any component inside it has focus, so Enter and
		// Space reach the chooseRow action.
		InputMap inputMap = table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);

		JScrollPane pane = new JScrollPane(table);
		getContentPane().add(pane, BorderLayout.CENTER);
		JPanel panel = new JPanel();
		panel.setLayout(new ButtonAreaLayout());

		JButton btn = new JButton("Ok");
		btn.setMnemonic('o');
		btn.setDefaultCapable(true);
		btn.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						tableItemChosen();
					}
				}
			);

		// As the default button, Ok is pressed by Enter whenever focus is elsewhere in the dialog.
		getRootPane().setDefaultButton(btn);
		panel.add(btn);

		btn = new JButton("Cancel");
		btn.setMnemonic('c');
		btn.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent event)
					{
						// Cancel disposes without touching selectedPatient.
						dispose();
					}
				}
			);

		panel.add(btn);
		getContentPane().add(panel, BorderLayout.SOUTH);
		// The rows are sorted before pack() sizes the window.
		refresh();
		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}

	private void setTableColumnWidths()
	{
		TableColumnModel tcm = table.getColumnModel();
		TableColumn col;

		for (int l = 0; l < colWidths.length; l++)
		{
			col = tcm.getColumn(l);
			col.setPreferredWidth(colWidths[l]);
			col.setMinWidth(colWidths[l]);

			// Only index 3 (Filing Ref) gets a maximum width, so it stays at 60 while the first
			// three columns may grow past their minimums.
			if (l > 2)
			{
				col.setMaxWidth(colWidths[l]);
			}
		}
	}

	/**
		Performed when the <code>return</code> or the <code>space bar</code> keys
		are pressed, or when the OK button is clicked.
	*/
	protected void tableItemChosen()
	{
		// In single selection mode the lead index is the selected row, or -1 if none has been set.
		int row = table.getSelectionModel().getLeadSelectionIndex();

		if (row < 0)
		{
			GaldaFen.showValidationError("Please select a Patient from the list.");

			return;
		}

		// The patient is looked up in the sorted array, so the row shown on screen is the one
		// returned.
		selectedPatient = tableModel.getPatient(row);
		dispose();

		return;
	}

	final void refresh()
	{
		tableModel.refresh();

		return;
	}

	/**
	 * The model keeps the caller's array itself rather than a copy, so the sort in refresh
	 * reorders that array.
	 */
	private static final class PatientsTableModel
		extends AbstractTableModel
	{
		private Patient[] members;
		private static final String[] colNames = { "Account", "Address", "Name", "Filing Ref" };

		/**
		 * Creates a new PatientsTableModel object.
		 *
		 * @param members
		 */
		public PatientsTableModel(Patient[] members)
		{
			super();
			this.members = members;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
		 */
		public Class<?> getColumnClass(int col)
		{
			// AbstractTableModel returns Object.class for every column, so each cell is drawn with
			// the default Object renderer.
			return super.getColumnClass(col);
		}

		protected Patient getPatient(int row)
		{
			// A negative row gives null, but a row at or past the array length throws.
			return ((members == null) || (row < 0)) ? null : members[row];
		}

		public int getColumnCount()
		{
			return colNames.length;
		}

		public int getRowCount()
		{
			return (members == null) ? 0 : members.length;
		}

		public Object getValueAt(int row, int col)
		{
			// If the patient has no account, address stays a fresh Address, and column 1 is built
			// from that empty object's getters.
			Account account = members[row].getAccount();
			Address address = new Address();

			if (account != null)
			{
				address = account.getAddress();
			}

			switch (col)
			{
			case 0:
				// The account number is boxed so that null can stand for a patient without an
				// account.
				return (account == null) ? null : Long.valueOf(account.getNumber());

			case 1:
				return address.getLine1() + " " + address.getLine2() + " "
				+ address.getCity() + " " + address.getPostCode();

			case 2:
				return members[row].getDisplayName();

			case 3:
				return (account == null) ? null : account.getFilingReference();

			default:
				return null;
			}
		}

		final void refresh()
		{
			// Arrays of length 0 or 1 are left as they are and fire no change event. Longer arrays
			// are sorted by String.compareTo on initials, so "AB" comes before "AC", and
			// Arrays.sort keeps equal initials in their original order.
			if (members.length > 1)
			{
				Arrays.sort(members, new Comparator<Patient>()
				{
					public int compare(Patient p1, Patient p2)
					{
						return p1.getInitials().compareTo(p2.getInitials());
					}
				});

				fireTableDataChanged();
			}

			return;
		}

		public String getColumnName(int col)
		{
			return colNames[col];
		}

		public int getIndexOf(Patient patient)
		{
			int retval = -1;

			if (patient != null)
			{
				// The loop stops at the first equal patient; null or no match yields -1.
				for (int l = 0; l < members.length && retval < 0; l++)
				{
					if (patient.equals(members[l]))
					{
						retval = l;
					}
				}
			}

			return retval;
		}
	}

	public Patient getSelectedPatient()
	{
		return selectedPatient;
	}

	public void setSelectedPatient(Patient selectedPatient)
	{
		// tableItemChosen reads the lead index, so setting it here makes Ok return this patient; a
		// patient not in the list sets -1.
		int index = tableModel.getIndexOf(selectedPatient);
		table.getSelectionModel().setAnchorSelectionIndex(index);
		table.getSelectionModel().setLeadSelectionIndex(index);
	}
}
