/*
 * A modal dialog, owned by the main frame, lists the given patients in a six-column table sorted
 * by initials and records the row the user confirms. The Ok button, the Enter or Space bindings
 * and the focus listener all work on the table selection model's lead index, and tableItemChosen
 * turns that index into a patient through the model. Callers may preselect a row with
 * setSelectedPatient before showing the dialog. They read getSelectedPatient after it closes; the
 * result stays null after Cancel or a window close.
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
import java.util.Arrays;
import java.util.Comparator;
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

import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.GaldaFen;

public final class SelectPatientDialog extends JDialog {

	private static final String CHOOSE_ROW_ACTION = "chooseRow";
	
	/**
	 * Indexed like colNames: the first three columns get a minimum and preferred width, and the
	 * last three are also capped at these widths.
	 */
	private static final int[] colWidths = new int[] { 20, 150, 100, 50, 65, 65 };
	private JTable table;
	private PatientsTableModel tableModel;
	/**
	 * Set only by tableItemChosen, so Cancel or closing the window leaves it null.
	 */
	private Patient selectedPatient = null;

	/**
	 * Reads straight from the array handed to the dialog; refresh sorts that same array in place,
	 * so the caller's array order changes too.
	 */
	private static final class PatientsTableModel extends AbstractTableModel {

		private Patient[] members;
		private static final String[] colNames = new String[] { "Initials", "FullNames", "Surname", "Title", "DOB", "Account" };

		public PatientsTableModel(Patient[] members) {
			super();
			this.members = members;
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Declaring column 4 as Date lets the DateCellRenderer registered for Date.class
			// format birth dates; the other columns fall back to Object.
			return columnIndex == 4 ? Date.class : super.getColumnClass(columnIndex);
		}

		protected Patient getPatient(int rowIndex) {
			// A negative index, as an empty selection reports, yields null instead of indexing the
			// array.
			return this.members != null && rowIndex >= 0 ? members[rowIndex] : null;
		}

		@Override
		public int getColumnCount() {
			return colNames.length;
		}

		@Override
		public int getRowCount() {
			return this.members == null ? 0 : members.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return members[rowIndex].getInitials();
			case 1:
				return members[rowIndex].getFullNames();
			case 2:
				return members[rowIndex].getSurname();
			case 3:
				return members[rowIndex].getTitle();
			case 4:
				return members[rowIndex].getDateOfBirth();
			case 5:
				// A patient without an account gives a null cell rather than dereferencing a
				// missing account.
				return members[rowIndex].getAccount() == null ? null : members[rowIndex].getAccount().getNumber();
			default:
				return null;
			}
		}

		/**
		 * Arrays of zero or one patient need no reordering, so no change event is fired for them.
		 * Initials compare with String.compareTo, which is case-sensitive: "Ab" sorts before "aa".
		 */
		final void refresh() {
			if(members.length > 1) {
				Arrays.sort(members, new Comparator<Patient>() {

					@Override
					public int compare(Patient o1, Patient o2) {
						return o1.getInitials().compareTo(o2.getInitials());
					}
				});
				fireTableDataChanged();
			}
		}
		
		@Override
		public String getColumnName(int column) {
			return colNames[column];
		}

		/**
		 * Linear scan by equals that stops at the first match; returns -1 for a null patient or
		 * one not in the list.
		 */
		public int getIndexOf(Patient patient) {
			int indexOf = -1;
			if(patient != null) {
				for(int i = 0;i < members.length && indexOf < 0;i++) {
					if(patient.equals(members[i])) {
						indexOf = i;
					}
				}
			}
			return indexOf;
		}
	}
	
	public SelectPatientDialog(Patient[] patients) {
		super(GaldaFen.getMainFrame(), true);
		setTitle("Choose a Patient");
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(3,3));
		((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		// The model is kept in a field because the focus listener and tableItemChosen read it
		// later.
		table = new JTable(tableModel = new PatientsTableModel(patients));
		table.setPreferredScrollableViewportSize(new Dimension(550, 100));
		table.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Only a bare Enter moves focus on; with Shift or Ctrl held the modifiers are
				// non-zero and the listener ignores it.
				if(e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
					table.transferFocus();
				}
			}
		});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addFocusListener(new FocusAdapter() {
			
			public void focusGained(FocusEvent e) {
				// Selecting row 0 when focus arrives with no lead index means Enter, Space or Ok
				// picks the first patient instead of raising the validation error. A row already
				// chosen through setSelectedPatient is left alone.
				if(tableModel.getRowCount() > 0 && table.getSelectionModel().getLeadSelectionIndex() < 0) {
					table.getSelectionModel().setSelectionInterval(0, 0);
				}
			}
		});
		setTableColumnWidths();
		
		table.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy"));
		table.getActionMap().put(CHOOSE_ROW_ACTION, new AbstractAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				tableItemChosen();
			}
		});
		// With this condition the Enter and Space bindings fire while the table or any component
		// inside it has focus.
		InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), CHOOSE_ROW_ACTION);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), CHOOSE_ROW_ACTION);
		JScrollPane tableScrollPane = new JScrollPane(table);
		getContentPane().add(tableScrollPane, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		JButton okButton = new JButton("Ok");
		okButton.setMnemonic('o');
		okButton.setDefaultCapable(true);
		okButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				tableItemChosen();	
			}
		});
		// As the root pane's default button, Ok is pressed by Enter whenever the focused component
		// does not use that key itself.
		this.getRootPane().setDefaultButton(okButton);
		buttonPanel.add(okButton);
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic('c');
		cancelButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(cancelButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Sorting before pack makes the first display show the initials order.
		refresh();
		pack();
		setLocationRelativeTo(GaldaFen.getMainFrame());
	}
	
	private void setTableColumnWidths() {
		TableColumnModel columnModel = table.getColumnModel();
		for(int i = 0;i < colWidths.length;i++) {
			TableColumn tableColumn = columnModel.getColumn(i);
			tableColumn.setPreferredWidth(colWidths[i]);
			tableColumn.setMinWidth(colWidths[i]);
			// i > 2 means columns 3 to 5 (Title, DOB, Account) get a fixed width; the name columns
			// may still grow.
			if(i > 2) {
				tableColumn.setMaxWidth(colWidths[i]);
			}
		}
	}
	
	protected void tableItemChosen() {
		// No row sorter is installed, so the view row from the selection model is also the model
		// index given to getPatient.
		int selectedRow = table.getSelectionModel().getLeadSelectionIndex();
		if(selectedRow < 0) {
			GaldaFen.showValidationError("Please select a Patient from the list.");
		} else {
			selectedPatient = tableModel.getPatient(selectedRow);
			dispose();
		} 
	}
	
	final void refresh() {
		tableModel.refresh();
	}
	
	public Patient getSelectedPatient() {
		return this.selectedPatient;
	}
	
	/**
	 * Moving both the anchor and the lead to the patient's row makes tableItemChosen and the focus
	 * listener treat it as the current row; a patient not found gives -1.
	 */
	public void setSelectedPatient(Patient patient) {
		int indexOf = tableModel.getIndexOf(patient);
		table.getSelectionModel().setAnchorSelectionIndex(indexOf);
		table.getSelectionModel().setLeadSelectionIndex(indexOf);
	}
}
