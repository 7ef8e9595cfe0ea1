/*
 * Edits an InsuranceMedical record through five text fields and a birth date field, copying the
 * record's values into the fields and writing edits back into the same record. The constructor
 * builds every component through lazy getters and then calls refresh, so refresh can rely on each
 * field existing. The field input verifiers run the validate methods without the required checks,
 * and each of them returns true, so focus can always leave a field. validateAll, reached through
 * commitChanges, requires a name and a valid birth date and stops at the first check that fails.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.billing.InsuranceMedical;
import za.co.galdafen.common.IdNumber;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DateTextField;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;
import za.co.galdafen.utils.validation.ValidationException;

public class InsuranceMedicalPanel extends JPanel
{
 private InsuranceMedical insuranceMedical;
 private TitledPanel insurancePanel;
 private JTextField nameText;
 private JTextField brokerText;
 private JTextField policyIdText;
 private JTextField idText;
 private DateTextField birthDateText;

 public InsuranceMedicalPanel(InsuranceMedical insuranceMedical)
 {
  this.insuranceMedical = insuranceMedical;

  // initialize must run before refresh because refresh dereferences each field, and those fields
  // are only created by the getters that initialize reaches.
  initialize();
  refresh();
 }

 private void initialize()
 {
  setLayout(new BorderLayout(2,2));
  add(getInsuranceMedicalPanel(),BorderLayout.NORTH);
  add(new LogoLabel("mesdim.gif"),BorderLayout.CENTER);
 }

 private TitledPanel getInsuranceMedicalPanel()
 {
  // The panel is built once; later calls return the same instance, so its label and field pairs
  // are added only one time.
  if (insurancePanel == null)
  {
   insurancePanel = new TitledPanel(Strings.getString("InsuranceMedical"));
   insurancePanel.setLayout(new BorderLayout(2,2));

   JPanel panel = new JPanel();
   panel.setLayout(new ColumnLayout(2));
   panel.add(new FieldLabel(Strings.getString("FullNames")));
   panel.add(getNameText());
   panel.add(new FieldLabel(Strings.getString("IDPassport")));
   panel.add(getIdText());
   panel.add(new FieldLabel(Strings.getString("DateOfBirth")));
   panel.add(getBirthDateText());
   panel.add(new FieldLabel(Strings.getString("PolicyReference")));
   panel.add(getPolicyIdText());
   panel.add(new FieldLabel(Strings.getString("Broker")));
   panel.add(getBrokerText());

   insurancePanel.add(panel,BorderLayout.NORTH);
  }

  return insurancePanel;
 }

 private JTextField getNameText()
 {
  if (nameText == null)
  {
   nameText = new JTextField();
   // The custom document replaces the default one before any text is set, so text that refresh
   // later loads goes through it.
   nameText.setDocument(new UppercaseDocument(50));
   nameText.setColumns(50);
   nameText.setInputVerifier(new InputVerifier()
   {
    public boolean verify(JComponent component)
    {
     // Passing false lets a blank name through while tabbing, and the trimmed text, even when
     // empty, is still stored in the record.
     return validateName(false);
    }
   });
   nameText.putClientProperty("infotext", "namesInfoText");
  }
  return nameText;
 }

 private DateTextField getBirthDateText()
 {
  if (birthDateText == null)
  {
   birthDateText = new DateTextField();
   birthDateText.setColumns(10);
   Calendar calendar = Calendar.getInstance();
   // The lower bound is 1 February 1900, and validateBirthDate reuses it as the earliest date it
   // accepts.
   calendar.set(1900, Calendar.FEBRUARY, 1);
   birthDateText.setMinSelectableDate(calendar.getTime());
   // The upper bound is fixed at the time the field is created and does not move forward while the
   // panel stays open.
   calendar.setTime(new Date());
   birthDateText.setMaxSelectableDate(calendar.getTime());
   birthDateText.putClientProperty("infotext", "DOBInfoText");
   birthDateText.setInputVerifier(new InputVerifier()
   {
    public boolean verify(JComponent component)
    {
     // With false, validateBirthDate neither reads nor stores the date, so a typed birth date only
     // reaches the record through validateAll.
     return validateBirthDate(false);
    }
   });
  }
  return birthDateText;
 }

 private JTextField getIdText()
 {
  if (idText == null)
  {
   idText = new JTextField();
   idText.setDocument(new UppercaseDocument(20));
   idText.setColumns(20);
   idText.setInputVerifier(new InputVerifier()
   {
    public boolean verify(JComponent component)
    {
     return validateId();
    }
   });
   idText.putClientProperty("infotext", "idPassportInfoText");
  }
  return idText;
 }

 private JTextField getPolicyIdText()
 {
  if (policyIdText == null)
  {
   policyIdText = new JTextField();
   policyIdText.setDocument(new UppercaseDocument(20));
   policyIdText.setColumns(20);
   policyIdText.setInputVerifier(new InputVerifier()
   {
    public boolean verify(JComponent component)
    {
     return validatePolicyId();
    }
   });
   policyIdText.putClientProperty("infotext", "PolicyRefInfoText");
  }
  return policyIdText;
 }

 private JTextField getBrokerText()
 {
  if (brokerText == null)
  {
   brokerText = new JTextField();
   brokerText.setDocument(new UppercaseDocument(20));
   brokerText.setColumns(20);
   brokerText.setInputVerifier(new InputVerifier()
   {
    public boolean verify(JComponent component)
    {
     return validateBroker();
    }
   });
   brokerText.putClientProperty("infotext", "BrokerInfoText");
  }
  return brokerText;
 }

 private boolean validateName(boolean required)
 {
  // The required flag only controls the blank check; without it, any text is accepted.
  if (required && nameText.getText().trim().length() == 0)
  {
   Application.showValidationError(Strings.formatString("RequiredField", "Name"));
   nameText.requestFocus();
   return false;
  }

  insuranceMedical.setInsuredName(nameText.getText().trim());
  return true;
 }

 private boolean validateBirthDate(boolean required)
 {
  if (required)
  {
   Date date = null;
   // The date stays null when the field was never created, and that leads to the required-field
   // error below.
   if (birthDateText != null)
    date = birthDateText.getDate();

   if (date == null)
   {
    Application.showValidationError("Date of Birth is required");
    birthDateText.requestFocus();
    return false;
   }

   if (date.after(new Date()))
   {
    Application.showValidationError(Strings.getString("BirthDateInFuture"));
    birthDateText.requestFocus();
    return false;
   }

   // A date such as year 0085 falls before the 1900 minimum and is rejected here instead of being
   // stored.
   if (date.before(birthDateText.getMinSelectableDate()))
   {
    Application.showValidationError("Please type the full year (4 digits). All dates must be after 01/01/1900");
    birthDateText.requestFocus();
    return false;
   }

   // The date is written only after it passes all three checks: present, not in the future, and
   // not before the minimum.
   insuranceMedical.setDateOfBirth(date);
  }

  return true;
 }

 private boolean validateId()
 {
  try
  {
   // If the text parses as an IdNumber and the birth date is still empty, the date is filled from
   // the ID; an existing date is never overwritten. A ValidationException is swallowed, so any
   // text is accepted.
   IdNumber idNumber = IdNumber.fromString(idText.getText().trim());
   if ((birthDateText != null) && (birthDateText.getDate() == null))
    birthDateText.setDate(idNumber.getDateOfBirth());
  }
  catch (ValidationException ve)
  {
  }

  // The raw text is stored, not the trimmed text that was parsed above.
  insuranceMedical.setIdentificationNo(idText.getText());
  return true;
 }

 private boolean validatePolicyId()
 {
  insuranceMedical.setPolicyId(policyIdText.getText());
  return true;
 }

 private boolean validateBroker()
 {
  insuranceMedical.setBroker(brokerText.getText().trim());
  return true;
 }

 public InsuranceMedical getInsuranceMedical()
 {
  return insuranceMedical;
 }

 boolean validateAll()
 {
  // validateId runs before validateBirthDate, so a birth date taken from a valid ID can satisfy
  // the required date check. The && operators stop at the first false.
  return validateName(true) &&
         validateId() &&
         validateBirthDate(true) &&
         validatePolicyId() &&
         validateBroker();
 }

 public final void refresh()
 {
  // Overwrites any unsaved edits in the fields with the record's current values.
  nameText.setText(insuranceMedical.getInsuredName());
  birthDateText.setDate(insuranceMedical.getDateOfBirth());
  idText.setText(insuranceMedical.getIdentifictionNo());
  policyIdText.setText(insuranceMedical.getPolicyId());
  brokerText.setText(insuranceMedical.getBroker());
 }

 public void activate()
 {
  nameText.requestFocus();
 }

 public boolean commitChanges()
 {
  // The validate methods already write each value into the record, so the result only reports
  // whether the required checks passed.
  if (!validateAll())
   return false;

  return true;
 }
}
