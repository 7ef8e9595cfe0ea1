package za.co.galdafen.patient.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import za.co.galdafen.oaf.components.table.DateCellRenderer;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

/** Dialog to display duplicate patient record 
 * data and optionally choose one.
 * <p>
 * The user can choose one of the patients
 * displayed here, or they can go to 
 * New Patient state, if the patient isn't displayed.
 * <p>
 * Pressing the <i>New Patient</i> button
 * does the latter, while pressing <i>Select</i>
 * does the former.
 * <p>
 * When the dialog closes, the
 * <i>result</i> property will be set to
 * one of <i>CANCEL_OPTION</i>, <i>NEW_OPTION</i>
 * or <i>SELECT_OPTION</i>.
 * <p>
 * If the user pressed <i>Select</i>
 * then the <i>selectedPatient</i> property
 * will be set to the selected <code>Patient</code>
 * instance.
 *  
 */
public class DuplicatePatientsDialog extends JDialog
{
    // user pressed CANCEL
	public static final int CANCEL_OPTION = 0;
    // user pressed NEW PATIENT
	public static final int NEW_OPTION = 1;
	// user pressed SELECT
	public static final int SELECT_OPTION = 2;
    // the selected patient; NULL if none
	private Patient patient = null;
	// patients list
	private Patient patients[];
	// the patient's line no
	private JTextField lineText;
	// the patients table
	private JTable patientTable;
	// which option was pressed
	private int result;
	// the select button, so we can focus it at the opportune time
	private JButton selectButton;

	/** Get the selected patient.
	 * 
	 * @return the selected patient, or NULL if none
	 */
	public Patient getSelectedPatient()
	{
		return patient;
	}
	
	/** Create an instance of the dialog.
	 * The owner of the dialog will be the JFrame
	 * returned by <i>GaldaFen.getMainFrame()</i>.
	 * 
	 * @param patients
	 */
	public DuplicatePatientsDialog(Patient[] patients)
	{
		// Modal, so the caller's setVisible(true) returns only once a button has disposed the
		// dialog; getResult and getSelectedPatient are read after that.
		super(GaldaFen.getMainFrame());
		// title
		setTitle(Strings.getString("MatchingPatientsFound")); //$NON-NLS-1$
		// the dialog can't be resized
		setResizable(false);
		// modal dialog
		setModal(true);
		// and the patients
		this.patients = patients;
		
		// Add components to the Contents Pane.
	    // set its layout
	    getContentPane().setLayout(new GridLayout(1, 1));
	    // the final panel, with simple dialog look
	    JPanel dialogPanel = new JPanel(new BorderLayout());
	    // insets and stuff
	    dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	    
	    // prompt label
	    JLabel pmptLabel = new JLabel(Strings.getString("DuplicatePatientsDialog.text")); //$NON-NLS-1$
	    // add to dialogPanel
	    dialogPanel.add(pmptLabel, BorderLayout.NORTH);
	    
	    // main, with GridBag layout manager
	    JPanel mainPanel = new JPanel(new GridBagLayout());
	    // constraints, to customise the layout
	    GridBagConstraints constraints = new GridBagConstraints();
	    // set label spacing to <top: 3, left: 0, bottom: 3, right: 3>
	    constraints.insets = new Insets(3, 0, 3, 3);
	    // the label
	    mainPanel.add(new FieldLabel("Line No."), constraints); //$NON-NLS-1$

	    // line number field
	    lineText = new JTextField(4);
	    lineText.setDocument(new NumberDocument(3));
	    // fill space to right
	    constraints.weightx = 1;
	    // last in row
	    constraints.gridwidth
	    	= GridBagConstraints.REMAINDER;
	    constraints.anchor = GridBagConstraints.WEST;
	    // add!
	    mainPanel.add(lineText, constraints);
	    // add event listener
	    lineText.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					lineTextActionPerformed(e);
				}
			});
	    
	    // display patient data in JTable
	    patientTable = new JTable(new DuplicatePatientsTableModel(patients));
	    // The table is never focused. Clicking a row only writes its line number into lineText, so
	    // Select still goes through validateLineNo.
	    patientTable.setPreferredScrollableViewportSize(new Dimension(100, 120));
	    // only the last column is resized
	    patientTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	    // set date renderer to show day of month
	    patientTable.setDefaultRenderer(Date.class, new DateCellRenderer("dd/MM/yyyy")); //$NON-NLS-1$
	    // cursor never on the table
	    patientTable.setFocusable(false);
	    // user can click on the table to set line no.
	    patientTable.getSelectionModel().addListSelectionListener(
	    	new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					// The selection index is 0-based; adding 1 gives the line number the user
					// would type, and validateLineNo subtracts it again. A cleared selection gives
					// -1 and leaves the field as it was.
					int idx = patientTable.getSelectionModel()
						.getLeadSelectionIndex();
					// ignore if nothing is selected
					if (idx >= 0)
						lineText.setText(Integer.toString(idx + 1));
				}
			});
	    
	    // set column widths
		setColumnWidth(0, 25);
		// There are eight widths, one for each model column in DuplicatePatientsTableModel order.
		// An index past the last column makes getColumn throw.
		setColumnWidth(1, 75);
		setColumnWidth(2, 95);
		setColumnWidth(3, 75);
		setColumnWidth(4, 50);
		setColumnWidth(5, 50);
		setColumnWidth(6, 95);
		setColumnWidth(7, 195);
	    
		// put the table inside a scroll pane
	    JScrollPane scrollPane = new JScrollPane(patientTable);
	    constraints.fill = GridBagConstraints.BOTH;
	    // The scroll pane spans both the label column and the field column.
	    constraints.gridwidth = 2;
	    constraints.weighty = 1;
	    mainPanel.add(scrollPane, constraints);
	    
	    // add this to the dialogPanel
	    dialogPanel.add(mainPanel, BorderLayout.CENTER);

	    // Now build the buttons.
	    // Panel to hold the buttons
	    JPanel buttonPanel = new JPanel();
	    // layout for button panel
	    buttonPanel.setLayout(
	        new GridLayout(1, 0, 3, 0));
	    // New Patient button
	    JButton newButton =
	        new JButton(Strings.getString("NewPatient")); //$NON-NLS-1$
	    // mnemonic
	    newButton.setMnemonic(KeyEvent.VK_N);
	    // add it :-)
	    buttonPanel.add(newButton);
	    // + add action listener
	    newButton.addActionListener(
		        new ActionListener()
		        {
		            public void actionPerformed(ActionEvent event)
		            {
		            	newButtonActionPerformed(event);
		            }
		        }
	         );
	    
	    // Select button
	    selectButton =
	        new JButton(Strings.getString("Select")); //$NON-NLS-1$
	    // mnemonic
	    selectButton.setMnemonic(KeyEvent.VK_S);
	    // add it :-)
	    buttonPanel.add(selectButton);
	    // + add action listener
	    selectButton.addActionListener(
	        new ActionListener()
	        {
	            public void actionPerformed(ActionEvent event)
	            {
	            	selectButtonActionPerformed(event);
	            }
	        }
	     );
	    
	    // Cancel button
	    JButton cancelButton =
	    	new JButton(Strings.getString("Cancel")); //$NON-NLS-1$
	    // mnemonic
	    cancelButton.setMnemonic(KeyEvent.VK_C);
	    // add it :-)
	    buttonPanel.add(cancelButton);
	    // + add action listener
	    cancelButton.addActionListener(
	        new ActionListener()
	        {
	            public void actionPerformed(ActionEvent event)
	            {
	            	cancelButtonActionPerformed(event);
	            }
	        }
	     );
	    
	    // finally a panel to
	    // kick the buttons down
	    // to the bottom
	    JPanel southPanel = new JPanel(new FlowLayout());
	    southPanel.add(buttonPanel);
	    // and kick that down to the bottom
	    dialogPanel.add(southPanel, BorderLayout.SOUTH);
	    
	    // we're done :-)
	    getContentPane().add(dialogPanel);
	    // and set the dimensions
	    setSize(650, 400);
	    // and show on Center screen
	    setLocationRelativeTo(null);
	}

	/** Set the width of a table column.
	 * 
	 * @param colNo the (0-based) ordinal column no.
	 * @param width its width in pixels
	 */
	private void setColumnWidth(int colNo, int width)
	{
		// Setting the minimum as well as the preferred width stops a column from shrinking below
		// this size.
		TableColumn idCol 
			= patientTable.getColumnModel().getColumn(colNo);
		idCol.setMinWidth(width);
		idCol.setPreferredWidth(width);
	}
	
	protected void lineTextActionPerformed(ActionEvent e)
	{
		// A valid line stores the chosen patient, so Enter normally moves focus on to Select.
		// Focus moves to the next component only if the chosen array entry is null.
		if (validateLineNo())
		{
			// if there's no patient instance
			// move on to the next component
			if (patient == null)
				lineText.transferFocus();
			// otherwise focus the select button
			else
				selectButton.requestFocus();
		}
	}

	/** Validate the specified line no.
	 * 
	 * @return TRUE if it's valid.
	 */
	private boolean validateLineNo()
	{
		// line number is required
		String lineNoText = lineText.getText().trim();
		// Line numbers are 1-based, as in the table's Line column: line n selects patients[n - 1],
		// and only 1 to patients.length is accepted. An empty field clears any earlier choice, and
		// an out-of-range number shows an error and returns focus to the field.
		if (lineNoText.length() == 0)
		{
			// remove previously found patient
			patient = null;
			// then display error message
			GaldaFen.showValidationError(
				Strings.getString("LineNumberRequired")); //$NON-NLS-1$
			return false;
		}
		else
		{
			// convert into integer value
			// note -> empty string can't go this far
			int result = Integer.parseInt(lineNoText);
			// is it in the correct range?
			if ((result <= 0) || (result > patients.length))
			{
				GaldaFen.showValidationError(
					Strings.getString("LineNumberInvalid")); //$NON-NLS-1$
				// focus the line number field
				lineText.requestFocus();
				return false;
			}
			// if we go this far 
			// then the line number must be valid
			patient = patients[result - 1];
		}
		return true;
	}

	protected void cancelButtonActionPerformed(ActionEvent e)
	{
		// Cancel and New Patient both clear the selected patient, so getSelectedPatient returns
		// null afterwards.
		patient = null;
		result = CANCEL_OPTION;
		// finished :-)
		dispose();
	}

	protected void selectButtonActionPerformed(ActionEvent e)
	{
		// this method stores the results in the dialog
		// and records what button was pressed
		if (validateLineNo())
		{
	    	// An invalid line leaves the dialog open. On success validateLineNo has already set
	    	// the selected patient.
	    	result = SELECT_OPTION;
			// finished :-)
			dispose();
			return;
		}
	}

	protected void newButtonActionPerformed(ActionEvent e)
	{
		result = NEW_OPTION;
		// nullify the patient
		patient = null;
		// finished :-)
		dispose();
	}

	/** Find out which button was pressed.
	 * After the user has hit <i>New Patient</i>,
	 * <i>Select</i> or <i>Cancel</i>, this 
	 * instance variable is set to indicate
	 * which.
	 * 
	 * @return one of CANCEL_OPTION, NEW_OPTION or SELECT_OPTION
	 */
	public int getResult()
	{
		// Stays 0, which is CANCEL_OPTION, if the dialog is closed without pressing any button.
		return result;
	}
}
