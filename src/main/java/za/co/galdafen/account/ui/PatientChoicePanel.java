/*
 * Lets the user pick a patient either by surname plus initials or by ID number, then fills the
 * name and title fields and notifies registered ObjectSelectionListeners with the chosen Patient.
 * When focus leaves the surname field, its verifier passes the typed surname to the patient lookup
 * attached to the initials field. Choosing from that lookup, by pressing Enter in the initials
 * field or double-clicking a row, sets the patient. When focus leaves the ID field, its verifier
 * checks the number and queries for a matching patient. A custom focus policy starts on the
 * surname field and skips the initials field when the surname is blank.
 */
package za.co.galdafen.account.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.common.IdNumber;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.patient.ui.ChoosePatientLookup;
import za.co.galdafen.patient.ui.SurnameLookup;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.validation.ValidationException;

public class PatientChoicePanel extends TitledPanel
{
	protected JTextField surnameText;
	private JTextField initialsText;
	private JTextField idText;
	private ValueLabel namesField;
	private ValueLabel titleField;
	private ChoosePatientLookup patientLookup;
	
	/**
	 * Focus starts on the surname field. When focus leaves a blank surname, the initials field is
	 * skipped by returning whatever follows initialsText in container order.
	 */
	private class FocusPolicy extends ContainerOrderFocusTraversalPolicy
	{
		public FocusPolicy()
		{
		}

		@Override
		public Component getFirstComponent(Container cntnr)
		{
			return surnameText;
		}

		@Override
		public Component getComponentAfter(Container cntnr, Component cmpnt)
		{
			// For example, a surname of "  " trims to length 0, so initialsText is passed over.
			if (cmpnt == surnameText)
				if (surnameText.getText().trim().length() == 0)
					return getComponentAfter(cntnr, initialsText);
				else
					return initialsText;
			
			return super.getComponentAfter(cntnr, cmpnt);
		}
	}
	
	public PatientChoicePanel()
	{
		super(Strings.getString("AccountChooserPanel.PatientLookup"));
		setFocusTraversalPolicyProvider(true);
		setFocusTraversalPolicy(new FocusPolicy());
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 3));
		// One constraints object is reused and changed before each add. gridx stays RELATIVE for
		// rows 0 and 1, so each add lands to the right of the previous one. Row 1 uses the same
		// spans as row 0 (2, 1, 3, 1), so each field sits under its label.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets.left = 3;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		add(new FieldLabel(Strings.getString("Surname")), gridBagConstraints);
		gridBagConstraints.gridwidth = 1;
		add(new FieldLabel(Strings.getString("Initials")), gridBagConstraints);
		gridBagConstraints.gridwidth = 3;
		add(new FieldLabel(Strings.getString("FullNames")), gridBagConstraints);
		gridBagConstraints.gridwidth = 1;
		add(new FieldLabel(Strings.getString("Title")), gridBagConstraints);
		surnameText = new JTextField(25);
		surnameText.setDocument(new UppercaseDocument(30));
		surnameText.putClientProperty("infotext", "surnameInfoText");
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		add(surnameText, gridBagConstraints);
		createSurnameLookup();
		surnameText.setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent comp)
			{
				return validateSurname();
			}
		});
		initialsText = new JTextField(5);
		initialsText.setDocument(new UppercaseDocument(5));
		gridBagConstraints.gridwidth = 1;
		// The lookup offset is the surname field's width plus the 3-pixel left inset, negated with
		// 5 more. For example, a 280-pixel surname field gives -288.
		int x = surnameText.getPreferredSize().width + 3;
		patientLookup = ChoosePatientLookup.attachChoosePatientLookup(initialsText, -x - 5, 1, 607, 220);
		patientLookup.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only double-clicks with a selected patient act; single clicks and an empty
				// selection are ignored.
				if (e.getClickCount() > 1)
				{
					Patient p = patientLookup.getSelectedPatient();
					if (p != null)
					{
						setPatient(p);
						fireObjectSelected(p);
					} 
				} 
			}
		});
		
		// Enter in the initials field runs validateInitials; its boolean result is not used here.
		initialsText.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				validateInitials();
			}
		});
		add(initialsText, gridBagConstraints);
		namesField = new ValueLabel();
		namesField.setColumns(25);
		gridBagConstraints.gridwidth = 3;
		// The names field takes all extra horizontal space; weightx is reset to 0 so the title
		// field does not grow.
		gridBagConstraints.weightx = 1.0;
		add(namesField, gridBagConstraints);
		titleField = new ValueLabel();
		titleField.setColumns(5);
		gridBagConstraints.gridwidth = 1;
		gridBagConstraints.weightx = 0.0;
		add(titleField, gridBagConstraints);
		// The ID row uses explicit gridx values and new insets, replacing the left-only 3-pixel
		// inset used above.
		gridBagConstraints.insets = new Insets(2, 1, 1, 1);
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = 1;
		add(new FieldLabel(Strings.getString("IDNumber")), gridBagConstraints);
		idText = new JTextField(12);
		idText.setDocument(new NumberDocument(13));
		gridBagConstraints.gridx = 1;
		add(idText, gridBagConstraints);
		idText.setInputVerifier(new InputVerifier() {
			@Override
			public boolean verify(JComponent comp)
			{
				return validateId();
			}
		});
	}

	/**
	 * Subclass hook, called by the constructor once surnameText exists; the constructor ignores
	 * the returned lookup.
	 */
	protected SurnameLookup createSurnameLookup()
	{
		return SurnameLookup.createLookup(surnameText, 0, 0, 240, 100);
	}

	/**
	 * Always returns true, so focus can always leave the surname field. patientLookup is assigned
	 * later in the constructor, but verifiers only run on focus changes after construction.
	 */
	protected boolean validateSurname()
	{
		String sn = surnameText.getText().trim();
		patientLookup.setSurname(sn);
		return true;
	}
	
	/**
	 * With a selected patient, it fills the fields, notifies listeners and returns true. With no
	 * selection but typed initials, it shows an error, refocuses and returns false. With no
	 * selection and blank initials, it returns true and does nothing.
	 */
	protected boolean validateInitials()
	{
		Patient p = patientLookup.getSelectedPatient();
		if (p != null)
		{
			setPatient(p);
			fireObjectSelected(p);
		} else if (initialsText.getText().trim().length() > 0)
		{
			GaldaFen.showValidationError("Patient not found");
			initialsText.requestFocus();
			return false;
		} 
		return true;
	}
	
	/**
	 * A blank ID is accepted. A malformed ID throws ValidationException, which is shown and blocks
	 * focus. Other exceptions are shown but return true, so focus is not held in the field.
	 */
	protected boolean validateId()
	{
		String id = idText.getText().trim();
		if (id.length() > 0)
		{
			try
			{
				IdNumber.fromString(id);
				// The SQL text comes from a resource key formatted with the ID converted to a
				// query parameter.
				Object[][] results = CacheManager.executeQuery(za.co.galdafen.data.Strings.formatString("PatientChoicePanel.GetQueryString", SQLUtils.valueToParam(id)));
				
				if (results.length > 0)
				{
					// Only the first row's first column is used as the patient key, even if
					// several rows match.
					Patient p = Patient.getPatient(SQLUtils.fieldToLong(results[0][0]));
					setPatient(p);
					fireObjectSelected(p);
					return true;
				}
				GaldaFen.showValidationError("No Patient Found for this ID No");
				return false;
			}
			catch (ValidationException ve)
			{
				GaldaFen.showValidationError(ve.getMessage());
				return false;
			}
			catch (Exception ex) 
			{
				GaldaFen.showException(ex);
				return true;
			}
		}
		return true;
	}
	
	public void addObjectSelectionListener(ObjectSelectionListener l)
	{
		listenerList.add(ObjectSelectionListener.class, l);
	}
	
	public void removeObjectSelectionListener(ObjectSelectionListener l)
	{
		listenerList.remove(ObjectSelectionListener.class, l);
	}
	
	private void fireObjectSelected(Object selected) 
	{
		// The listener array holds class/listener pairs. It is walked from the end, so the most
		// recently added listener hears first, and a single event object is created lazily and
		// shared.
		Object[] listeners = listenerList.getListenerList();
		ObjectSelectionEvent e = null;
		for (int i = listeners.length-2; i>=0; i-=2) 
		{
			if (listeners[i]==ObjectSelectionListener.class) 
			{
				if (e == null) 
					e = new ObjectSelectionEvent(this,selected);
				
				((ObjectSelectionListener)listeners[i+1]).objectSelected(e);
			}	       
		}
	}

	public void setSurname(String text)
	{
		surnameText.setText(text);
		// The caret is placed on the event queue after setText; the length is read when the task
		// runs, so the caret and selection start land at the end of the text the field then holds.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				int length = surnameText.getText().length();
				surnameText.setCaretPosition(length);
				surnameText.setSelectionStart(length);
			}
		});
	}
	
	public void activate()
	{
		surnameText.requestFocus();
	}

	/**
	 * A null patient is ignored and leaves every field as it was; the ID field is never changed
	 * here.
	 */
	public void setPatient(Patient patient)
	{
		if (patient != null)
		{
			surnameText.setText(patient.getSurname());
			initialsText.setText(patient.getInitials());
			namesField.setText(patient.getFullNames());
			titleField.setText(patient.getTitle());
		}
	}
}
