/*
 * Swing panel for editing the employee details held in a CompanyBillDetails: full names, employee
 * number, ID number and date of birth. Each field is built lazily by its getter and carries an
 * input verifier that copies the entered value straight into the details object as focus leaves,
 * so edits reach the bill with no separate save step. refresh loads the fields from the details.
 * commitChanges runs validateAll, which repeats the checks with the name and birth date made
 * required. A valid ID number fills in an empty birth date.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.billing.CompanyBillDetails;
import za.co.galdafen.common.IdNumber;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.validation.ValidationException;

public class CompanyPanel extends JPanel
{
    private CompanyBillDetails company;
    
    private Patient patient;
    
    private TitledPanel companyPanel;
    
    private JTextField nameText;
    
    private JTextField employeeNoText;

    private JTextField iDNumberText;
    
    private DateTextField birthDateText;

    public CompanyPanel(CompanyBillDetails details, Patient patient)
    {
        company = details;
        
        this.patient = patient;
        
        initialize();
        
        // Runs after initialize, because refresh sets text on the fields without null checks and
        // they must already exist.
        refresh();
    }
    
    
    private void initialize()
    {
        setLayout(new BorderLayout(2, 2));
        
        add(getCompanyDetailsPanel(), BorderLayout.NORTH);
        
        add(new LogoLabel("mesdim.gif"), BorderLayout.CENTER);
    }

    private TitledPanel getCompanyDetailsPanel()
    {
        if (companyPanel == null)
        {
            companyPanel = new TitledPanel(Strings.getString("EmployeeDetails") + "    for Company " + patient.getSurname());
            
            companyPanel.setLayout(new BorderLayout(2, 2));

            JPanel pnl = new JPanel();
            
            pnl.setLayout(new ColumnLayout(2));
            
            pnl.add(new FieldLabel(Strings.getString("FullNames")));
            pnl.add(getNameText());
            
            pnl.add(new FieldLabel(Strings.getString("EmployeeNo")));
            pnl.add(getEmployeeNoText());
            
            pnl.add(new FieldLabel(Strings.getString("IDNumber")));
            pnl.add(getIDNumberText());
            
            pnl.add(new FieldLabel(Strings.getString("DateOfBirth")));
            pnl.add(getBirthDateText());
            
            companyPanel.add(pnl, BorderLayout.NORTH);
        }
        
        return companyPanel;
    }
    
    
    
    
    private JTextField getNameText()
    {
    	if(nameText == null)
    	{
    		nameText = new JTextField();
    		
    		nameText.setDocument(new UppercaseDocument(50));
    		
    		nameText.setColumns(50);
    		
    		nameText.setInputVerifier
    		(
    		        new InputVerifier()
    		        {
    		            public boolean verify(JComponent input)
    		            {
    		                // Passes false, so leaving the field blank is accepted and a blank
    		                // name is stored; only validateAll insists on a name.
    		                return validateName(false);
    		            }
    		        }
    		);
    		
    		nameText.putClientProperty("infotext", "namesInfoText");
    	}
    	
    	return nameText;
    }
    
    
    private JTextField getEmployeeNoText()
    {
    	if(employeeNoText == null)
    	{
    		employeeNoText = new JTextField();
    		
    		employeeNoText.setDocument(new UppercaseDocument(14));
    		
    		employeeNoText.setColumns(14);
    		
    		employeeNoText.setInputVerifier
    		(
    		        new InputVerifier()
    		        {
    		            public boolean verify(JComponent input)
    		            {
    		                // Always accepts; its only effect is to copy the trimmed text into the
    		                // details.
    		                return validateEmployeeId();
    		            }
    		        }
    		);
    	}
    	
    	return employeeNoText;
    }
    
    
    private JTextField getIDNumberText()
    {
        if (iDNumberText == null)
        {
            iDNumberText = new JTextField();
            
            iDNumberText.setDocument(new NumberDocument(13));
            
            iDNumberText.setColumns(13);
            
            iDNumberText.putClientProperty("infotext", "IdNumberInfoText");
            
            iDNumberText.setInputVerifier
                    (
                            new InputVerifier()
                            {
                                public boolean verify(JComponent input)
                                {
                                    return validateIdNumber();
                                }
                            }
                    );
        }
        
        return iDNumberText;
    }

    
    private DateTextField getBirthDateText()
    {
        if (birthDateText == null)
        {
            birthDateText = new DateTextField();
            
            birthDateText.setColumns(10);

            Calendar c = Calendar.getInstance();
            
            // Dates are selectable from 1 January 1900 up to the moment the field is built;
            // validateBirthDate checks the same minimum again.
            c.set(1900, Calendar.JANUARY, 1);
            
            birthDateText.setMinSelectableDate(c.getTime());
            
            c.setTime(new java.util.Date());
            
            birthDateText.setMaxSelectableDate(c.getTime());
            
            
            birthDateText.putClientProperty("infotext", "DOBInfoText");
            
            birthDateText.setInputVerifier
                    (
                            new InputVerifier()
                            {
                                public boolean verify(JComponent input)
                                {
                                    // With required false, validateBirthDate checks and stores
                                    // nothing, so a typed date reaches the details only through
                                    // validateAll.
                                    return validateBirthDate(false);
                                }
                            }
                    );
        }
        
        return birthDateText;
    }

    
    
    
    
    /**
     * Fails, shows a message and refocuses only when the name is required and the trimmed text is
     * empty; otherwise it stores the trimmed text, even if empty.
     */
    private boolean validateName(boolean required)
    {
    	if (required && nameText.getText().trim().length() == 0)
        {
            Application.showValidationError(Strings.formatString("RequiredField", "Name"));

            nameText.requestFocus();
            
            return false;
        }
    	
        company.setEmployeeName(nameText.getText().trim());
        
        return true;
    }
    
    
    private boolean validateEmployeeId()
    {
        company.setEmployeeId(employeeNoText.getText().trim());
        
        return true;
    }
    
    
    /**
     * When required, rejects a missing date, a date after now, or a date before the field's
     * minimum, each time showing a message and refocusing; 31/12/1899, for example, fails the
     * third test. Only a date that passes all three is stored, and when not required the method
     * does nothing.
     */
    private boolean validateBirthDate(boolean required)
    {
        if (required)
        {
            java.util.Date dob = null;
            
            if (birthDateText != null)
            {
                dob = birthDateText.getDate();
            }
            
            if (dob == null)
            {
                Application.showValidationError("Date of Birth is required");
                
                birthDateText.requestFocus();
                
                return false;
            }
            else if (dob.after(new Date()))
            {
                Application.showValidationError(Strings.getString("BirthDateInFuture"));
                
                birthDateText.requestFocus();
                
                return false;
            }
            else if (dob.before(birthDateText.getMinSelectableDate()))
            {
                Application.showValidationError("Please type the full year (4 digits). All dates must be after 01/01/1900");
                
                birthDateText.requestFocus();
                
                return false;
            }
            
            company.setPatientDateOfBirth(dob);
        }
        
        return true;
    }

    
    /**
     * Parses the trimmed text with IdNumber.fromString. When parsing succeeds and the birth date
     * field is empty, the date derived from the ID fills it, so an existing date is never
     * overwritten. The trimmed text is stored and true is returned whether or not it parsed, so an
     * invalid ID never holds focus.
     */
    private boolean validateIdNumber()
    {
        try
        {
            IdNumber n = IdNumber.fromString(iDNumberText.getText().trim());
            
            if (birthDateText != null && birthDateText.getDate() == null)
            {
                birthDateText.setDate(n.getDateOfBirth());
            }
        }
        catch (ValidationException x)
        {
        	// an invalid ID number leaves the birth date untouched
        }
        
        company.setEmployeeIdNumber(iDNumberText.getText().trim());
        
        return true;
    }

    
    
    
    
    
    /**
     * Relies on nameText having been built, which the constructor ensures through initialize.
     */
    public void activate()
    {
        nameText.requestFocus();
    }





    /**
     * Stops at the first failure, leaving later fields unstored. validateIdNumber runs before the
     * required birth date check, so a valid ID can supply a missing date just before that check
     * reads it.
     */
    boolean validateAll()
    {
        return    validateName(true)
    	       && validateEmployeeId()
               && validateIdNumber()
               && validateBirthDate(true);
    }

    
    
    
    public final void refresh()
    {
        // A null details object leaves the fields as they are.
        if(company != null)
        {
            nameText.setText(company.getEmployeeName());
            employeeNoText.setText(company.getEmployeeNumber());
            birthDateText.setDate(company.getPatientDOB());
            iDNumberText.setText(company.getEmployeeIdNumber());
        }
    }
    

    /**
     * Nothing is copied here, because the verifiers and validateAll have already written every
     * value into the details.
     */
    public boolean commitChanges()
    {
        if(!validateAll()) return false;
        
        //changes are committed to bill immediately
        return true;
    }
}
