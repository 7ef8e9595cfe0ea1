/*
 * Swing panel that shows and edits one patient's Workmans Compensation claim. The employer's
 * registration, VAT, address and contact details are read-only labels. The employer name, employee
 * number, claim reference, accident date and accident details are editable fields. Each editable
 * field has an InputVerifier that checks its text when focus leaves and writes it, or the employer
 * it names, into the claim. validateAll runs the same checks in a fixed order for commitChanges.
 * refresh copies the claim and its employer back into every field, so it can only run after
 * initialize has built them.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * A simple textfield based editor for editing Workmans Compensation details directly against an Workmans Compensation
 * object
 **/

public class WorkmansCompPanel extends JPanel
{
   private static final long serialVersionUID = 1L;

   /**
    * The one claim this panel edits; the verifiers write straight into it, so callers holding the
    * same object see every accepted change.
    */
   private final WorkmansCompAClaim workmansCompAClaim;

   private TitledPanel employerPanel;
   private TitledPanel claimPanel;

   private JTextField nameText;
   private ValueLabel coRegNoText;
   private ValueLabel employerAddr1Text;
   private ValueLabel employerAddr2Text;
   private ValueLabel employerCityText;
   private ValueLabel employerPostCodeText;

   private ValueLabel employerPhoneText;
   private ValueLabel employerCellText;
   private ValueLabel employerFaxText;
   private ValueLabel employerEmailText;
   private ValueLabel employerVatNoText;

   private JTextField employeeIdText;
   private JTextField claimRefText;
   private DateTextField accidentDateText;
   private JTextArea accidentDetails;
   /**
    * Kept only so validatePatientId can stamp it onto the claim during validateAll.
    */
   private final long patientId;

   /**
    * Create a WCA panel for the given patient and claim. If the claim is null a new claim is created
    */
   public WorkmansCompPanel(final Patient patient, WorkmansCompAClaim wca)
   {
      super();

      // Only the patient's number is kept; the patient must not be null.
      patientId = patient.getNumber();
      if (wca == null)
      {
         wca = new WorkmansCompAClaim();
      }

      workmansCompAClaim = wca;
      // initialize must come first, because refresh calls setText on fields that only the getters
      // called during initialize create.
      initialize();
      refresh();
   }

   /**
    * Initialise all components in the panel
    */
   private void initialize()
   {
      // The value labels are created up front rather than lazily, because getEmployerDetailsPanel
      // configures them and refresh writes into them.
      coRegNoText = new ValueLabel();
      employerAddr1Text = new ValueLabel();
      employerAddr2Text = new ValueLabel();
      employerCityText = new ValueLabel();
      employerPostCodeText = new ValueLabel();

      employerEmailText = new ValueLabel();
      employerPhoneText = new ValueLabel();
      employerCellText = new ValueLabel();
      employerFaxText = new ValueLabel();

      employerVatNoText = new ValueLabel();


      setLayout(new BorderLayout(2,2));
      // Building the employer panel also creates nameText through getNameText; building the claim
      // panel creates the other editable fields.
      add(getEmployerDetailsPanel(),BorderLayout.NORTH);
      add(getClaimDetailsPanel(),BorderLayout.CENTER);
   }

   /**
    * Retrieve and / or construct the Employer Details panel
    */
   private TitledPanel getEmployerDetailsPanel()
   {
      if (employerPanel == null)
      {
         employerPanel = new TitledPanel(Strings.getString("EmployerDetails"));
         employerPanel.setLayout(new ColumnLayout(2,3,3));
         employerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 2));

         // Name Row
         JPanel row11 = new JPanel();
         row11.setLayout(new ColumnLayout(2,3,5));
         row11.add(new FieldLabel(Strings.getString("EmployerName")));
         row11.add(getNameText());

         employerPanel.add(row11);
         employerPanel.add(new JLabel()); //Filler on right hand side

         JPanel row21 = new JPanel();
         row21.setLayout(new ColumnLayout(2,3,5));
         row21.add(new FieldLabel(Strings.getString("EmployerRegistration")));
         coRegNoText.setHighlight(0);
         coRegNoText.setColumns(15);
         row21.add(coRegNoText);

         row21.add(new FieldLabel(Strings.getString("EmployerVat")));
         employerVatNoText.setHighlight(0);
         employerVatNoText.setColumns(15);
         row21.add(employerVatNoText);

         employerPanel.add(row21);
         employerPanel.add(new JLabel()); //Filler on right hand side


         // These two headings are added just before the address panel and the contact panel, in
         // the same order.
         FieldLabel row31 = new FieldLabel(Strings.getString("EmployerAddress"));
         employerPanel.add(row31);

         FieldLabel row41 = new FieldLabel(Strings.getString("EmployerDetails"));
         employerPanel.add(row41);

         JPanel address1Panel = new JPanel();
         address1Panel.setLayout(new ColumnLayout(1,0,0));

         employerAddr1Text.setHighlight(0);
         employerAddr2Text.setHighlight(0);
         employerCityText.setHighlight(0);
         employerPostCodeText.setHighlight(0);

         employerAddr1Text.setColumns(40);
         employerAddr2Text.setColumns(40);
         employerCityText.setColumns(30);
         employerPostCodeText.setColumns(5);

         address1Panel.add(employerAddr1Text);
         address1Panel.add(employerAddr2Text);
         address1Panel.add(employerCityText);
         address1Panel.add(employerPostCodeText);

         employerPanel.add(address1Panel);

         JPanel address2Panel = new JPanel();
         address2Panel.setLayout(new ColumnLayout(2,3,0));

         address2Panel.add(new JLabel(Strings.getString("EmployerPhone")));
         employerPhoneText.setHighlight(0);
         employerPhoneText.setColumns(20);
         address2Panel.add(employerPhoneText);

         address2Panel.add(new JLabel(Strings.getString("EmployerCell")));
         employerCellText.setHighlight(0);
         employerCellText.setColumns(20);
         address2Panel.add(employerCellText);

         address2Panel.add(new JLabel(Strings.getString("EmployerFax")));
         employerFaxText.setHighlight(0);
         employerFaxText.setColumns(20);
         address2Panel.add(employerFaxText);

         address2Panel.add(new JLabel(Strings.getString("EmployerEmail")));
         employerEmailText.setHighlight(0);
         employerEmailText.setColumns(20);
         address2Panel.add(employerEmailText);


         employerPanel.add(address2Panel);
      }
      return employerPanel;
   }

   /**
    * Retrieve and / or construct the Claim Details panel
    */
   private TitledPanel getClaimDetailsPanel()
   {
      if (claimPanel == null)
      {
         // The title is a fixed string rather than a lookup through Strings.
         claimPanel = new TitledPanel("Claim Details");
         claimPanel.setLayout(new BorderLayout(2,2));
         JPanel data = new JPanel();
         data.setLayout(new ColumnLayout(2));

         data.add(new FieldLabel(Strings.getString("EmployeeNo")));
         data.add(getEmployeeIdText());

         data.add(new FieldLabel(Strings.getString("ClaimReference")));
         data.add(getClaimRefText());

         data.add(new FieldLabel(Strings.getString("AccidentDate")));
         data.add(getAccidentDateText());

         data.add(new FieldLabel(Strings.getString("AccidentDetails")));
         data.add(getAccidentDetails());

         claimPanel.add(data,BorderLayout.NORTH);
      }
      return claimPanel;
   }

   private JTextField getClaimRefText()
   {
      if (claimRefText == null)
      {
         claimRefText = new JTextField();
         claimRefText.setDocument(new UppercaseDocument(30));
         claimRefText.setColumns(31);
         // The verifier never rejects: each time focus leaves, it copies the reference into the
         // claim and lets focus move on.
         claimRefText.setInputVerifier(new InputVerifier()
         {
            @Override
            public boolean verify(final JComponent c)
            {
               return validateClaimRef();
            }
         });

         claimRefText.putClientProperty("infotext", "ClaimRefText");
      }
      return claimRefText;
   }

   /**
    * Retrieve / construct the employee number field
    */
   private JTextField getEmployeeIdText()
   {
      if (employeeIdText == null)
      {
         employeeIdText = new JTextField();
         employeeIdText.setDocument(new UppercaseDocument(14));
         employeeIdText.setColumns(31);
         employeeIdText.setInputVerifier(new InputVerifier()
         {
            @Override
            public boolean verify(final JComponent c)
            {
               // Passing false means leaving the field never prompts; the blank-number
               // confirmation appears only when validateAll passes true on commit.
               return validateEmployeeId(false);
            }
         });

         employeeIdText.putClientProperty("infotext", "EmployeeInfoText");

      }
      return employeeIdText;
   }

   /**
    * Retrieve (or create) the employer name text field
    */
   private JTextField getNameText()
   {
      if (nameText == null)
      {
         nameText = new JTextField();
         nameText.setDocument(new UppercaseDocument(50));
         nameText.setColumns(40);

         EmployerNameLookup.attachEmployerNameLookup(nameText, 0, 0, 400, 100);

         nameText.setInputVerifier(new InputVerifier()
         {
            @Override
            public boolean verify(final JComponent c)
            {
               // Returning false from a blank name keeps focus in this field.
               return validateName();
            }
         });
         nameText.putClientProperty("infotext", "NameInfoText");

      }
      return nameText;
   }

   /**
    * Retrieve (or create) the Accident Date text field
    */
   private DateTextField getAccidentDateText()
   {
      if (accidentDateText == null)
      {
         accidentDateText = new DateTextField();
         accidentDateText.putClientProperty("infotext", "AccidentDateInfoText");
         accidentDateText.setInputVerifier(new InputVerifier()
         {
            @Override
            public boolean verify(final JComponent c)
            {
               // With false, a blank date is accepted on focus loss without touching the claim;
               // validateAll passes true so a blank date is checked on commit.
               return validateAccidentDate(false);
            }
         });


      }
      return accidentDateText;
   }

   /**
    * Create the Accident Details text area, wrapped in a scroll pane
    */
   private JScrollPane getAccidentDetails()
   {
      // Only the first call builds and returns the scroll pane; later calls return null. The
      // single caller runs once because claimPanel is cached.
      JScrollPane accidentDetailsControl = null;
      if (accidentDetails == null)
      {
         accidentDetails = new JTextArea();
         accidentDetails.setLineWrap(true);
         accidentDetails.setWrapStyleWord(true);
         // The same 1024 figure is the limit validateAccidentDetails enforces on the escaped text.
         accidentDetails.setDocument(new UppercaseDocument(1024));
         accidentDetails.setColumns(80);
         accidentDetails.setRows(10);
         accidentDetails.setInputVerifier(new InputVerifier()
         {
            @Override
            public boolean verify(final JComponent c)
            {
               return validateAccidentDetails();
            }
         });

         accidentDetails.putClientProperty("infotext", "AccidentDetailsInfoText");

         accidentDetailsControl = new JScrollPane(accidentDetails);
         accidentDetailsControl.setBorder(MesBorders.getStandardBorder());
      }
      return accidentDetailsControl;
   }

   /**
    * Stores the patient id on the underlying claim
    *
    * @return boolean
    */
   private boolean validatePatientId()
   {
      // Always succeeds; it sits in the validateAll chain so the patient id is set on every commit
      // that gets this far.
      workmansCompAClaim.setPatientId(patientId);
      return true;
   }

   private boolean validateClaimRef()
   {
      workmansCompAClaim.setClaimRef(claimRefText.getText());
      return true;
   }


   /**
    * Updates the employee number on the underlying claim, asking for confirmation when it is empty and the check is
    * requested
    *
    * @return boolean
    */
   private boolean validateEmployeeId(boolean askIfBlank)
   {
      // The trimmed number is stored before any prompt, so even if the user declines, the claim
      // already holds the blank value.
      workmansCompAClaim.setEmployeeId(employeeIdText.getText().trim());
      // Only an empty or blank number asks for confirmation.
      if (askIfBlank && ((employeeIdText.getText() == null) || (employeeIdText.getText().trim().length() < 1)))
      {
         // Only YES_OPTION continues; any other choice, including closing the dialog, makes
         // validateAll fail.
         int selection = Application.showConfirmation(
               "No Employee Number has been Entered.  \n\n Do You wish to continue ?", "Employee No Validation");
         // Only Yes continues; any other choice, including closing the dialog, blocks the commit.
         if (selection == JOptionPane.YES_OPTION)
         {
            return true;
         }
         return false;
      }
      return true;
   }

   /**
    * Validates the employer name and updates the employer of the underlying claim
    *
    * @return boolean
    */
   private boolean validateName()
   {
      //Employer name field is required
      String employerName = nameText.getText().trim();
      // For example, "   " trims to "", which shows the required-field error, returns focus to the
      // field and returns false.
      if (employerName.length() == 0)
      {
         // An employer name is required
         Application.showValidationError(Strings.formatString("RequiredField", "Name"));
         nameText.requestFocus();
         return false;
      }
      else
      {
         Employer e = workmansCompAClaim.getEmployer();
         // A lookup runs only when the claim has no employer or the typed name differs from its
         // stored name. The comparison is exact and case-sensitive; a matching name skips the
         // cache query.
         if ((e == null) || (!employerName.equals(e.getEmployerName())))
         {
            e = null;
            try
            {
               e = Employer.getEmployer(employerName);
            } catch (CacheException ex)
            {
               // A cache failure is shown to the user and blocks the focus change or commit.
               Application.showException(ex);
               return false;
            }
            if (e != null)
            {
               workmansCompAClaim.setEmployer(e);
               // refresh reloads every field, so the employer labels show the found employer's
               // details.
               refresh();
            }
            else
            {
               //There is no employer matching this name. Do we wish to capture the details of the employer ?
               SwingUtilities.invokeLater(new Runnable()
               {
                  public void run()
                  {
                     Employer e = new Employer();
                     e.setEmployerName(nameText.getText().trim());
                     EmployerDetailsDialog eDetailsDialog = new EmployerDetailsDialog(e, true);
                     eDetailsDialog.setVisible(true);
                     e = eDetailsDialog.getEmployer();
                     // A null result leaves the claim and the fields unchanged.
                     if (e != null)
                     {
                        workmansCompAClaim.setEmployer(e);
                        refresh();
                     }
                  }
               });
            }
         }
      }
      return true;
   }

   private boolean validateAccidentDate(boolean silent)
   {
      String text = accidentDateText.getText().trim();
      // When silent is true, as on commit, a blank date is not skipped and goes through the checks
      // below.
      if ((text.length() == 0) && !silent)
      {
         return true;
      }
      // The field's own format check runs first; a date that fails it never reaches stringToDate.
      if (!accidentDateText.isEditValid())
      {
         Application.showValidationError(Strings.getString("AccidentDateInvalid"));
         accidentDateText.requestFocus();
         return false;
      }
      Date dt = null;
      try
      {
         dt = Utils.stringToDate(text);
      } catch (ParseException ex)
      {
         Application.showValidationError(this,"Invalid Date entered");
         accidentDateText.requestFocus();
         return false;
      }

      //The date must not be in the future
      if (dt.after(new Date()))
      {
         Application.showValidationError(Strings.getString("AccidentDateInFuture"));
         accidentDateText.requestFocus();
         return false;
      }
      //The date must not be before 1900
      if (dt.before(new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime()))
      {
         Application
               .showValidationError("Please type the full year (4 digits). All dates must be after 01/01/1900");
         accidentDateText.requestFocus();
         return false;
      }
      // The claim's date changes only after every check has passed; a rejected date leaves the old
      // value.
      workmansCompAClaim.setDateOfAccident(dt);
      return true;
   }

   private boolean validateAccidentDetails()
   {
      String text = accidentDetails.getText().trim();
      // The length is measured after SQL escaping, so text shorter than 1024 characters can still
      // fail if escaping adds characters.
      if (SQLUtils.escapeString(text).length() > 1024)
      {
         Application.showValidationError("The accident details are too long");
         accidentDetails.requestFocus();
         return false;
      }
      workmansCompAClaim.setDetailsOfAccident(text);
      return true;
   }


   /**
    * Attempts to transfer the data from the UI into the underlying data object. If the commit fails the appropriate
    * message will be displayed
    *
    * @return boolean
    */
   boolean commitChanges()
   {
      if (!validateAll())
      {
         return false;
      }
      return true;
   }

   private boolean validateAll()
   {
      // The && chain short-circuits, so the first failure stops the rest. For example, a blank
      // name means the claim reference, patient id and later fields are not written, and the
      // employee-number prompt is not shown.
      return validateName() && validateClaimRef() && validatePatientId()
            && validateEmployeeId(true) && validateAccidentDate(true) && validateAccidentDetails();
   }

   /**
    * Get the name of this panel - the employer name as typed
    *
    * @return String
    */
   @Override
   public String getName()
   {
      // Returns the typed name, which may not yet match the claim's employer.
      return nameText.getText();
   }

   /**
    * Refreshes the entire panel from the contained claim
    */
   public final void refresh()
   {
      // Overwrites anything typed into the fields that has not yet been written to the claim.
      claimRefText.setText(workmansCompAClaim.getClaimRef());
      employeeIdText.setText(workmansCompAClaim.getEmployeeNumber());
      accidentDateText.setDate(workmansCompAClaim.getDateOfAccident());
      accidentDetails.setText(workmansCompAClaim.getDetailsOfAccident());

      Employer e = workmansCompAClaim.getEmployer();
      if (e == null)
      {
         // A blank Employer stands in for none, so every employer field and label is cleared
         // rather than left showing old values.
         e = new Employer();
      }


      nameText.setText(e.getEmployerName());
      coRegNoText.setText(e.getRegNo());
      employerAddr1Text.setText(e.getAddr1());
      employerAddr2Text.setText(e.getAddr2());
      employerCityText.setText(e.getCity());
      employerPostCodeText.setText(e.getPostCode());
      employerEmailText.setText(e.getEmail());
      employerPhoneText.setText(e.getPhone());
      employerCellText.setText(e.getCell());
      employerFaxText.setText(e.getFax());
      employerVatNoText.setText(e.getVatNo());

   }

   /**
    * Activate the panel - this should include any required focus requests and any other initialisation required to make
    * the panel component usable.
    */
   void activate()
   {
      nameText.requestFocus();
   }

   public void setEmployer(Employer e)
   {
      // A null employer is stored as given; refresh then shows blank employer fields.
      workmansCompAClaim.setEmployer(e);
      refresh();
   }

   public WorkmansCompAClaim getWorkmansCompAClaim()
   {
      return workmansCompAClaim;
   }
}
