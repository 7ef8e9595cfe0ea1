/*
 * Builds the parameter map and the data source for the Jasper invoice report from a Bill, the
 * practice and the patient's medical aid details, then hands off to JasperDocument.buildReport.
 * The work runs only while dataSource is null, and the parameter map is filled only when parms is
 * null, so a repeat call reuses earlier results. A child interaction node named "invoice" holds
 * the bill, account and practice for message formatting and is removed before the report is built.
 * hasLength parses the invoice notes as RTF, HTML or plain text and leaves their plain text in
 * rawMessageText, which removePadding then reads.
 */
package za.co.galdafen.billing.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.billing.AdditionalBillDetails;
import za.co.galdafen.billing.AdditionalBillFieldsProvider;
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.CompanyBillDetails;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.InsuranceMedical;
import za.co.galdafen.billing.RoadAccidentFundBillDetails;
import za.co.galdafen.billing.WCABillDetails;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.common.Address;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.oaf.variables.VariablesManager;
import za.co.galdafen.patient.MedicalAidMembership;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class Invoice extends JasperDocument
{
 private Bill bill;
 private MedicalAidClaim claim;
 private VariablesManager variablesManager;
 private String rawMessageText;

 public Invoice(Bill bill, MedicalAidClaim claim)
 {
  super("Invoice", "reports/Invoice.jasper");
  this.bill = bill;
  this.claim = claim;
  this.variablesManager = Application.getInstance().getManager(VariablesManager.class);
 }

 public void buildReport()
        throws JRException, FileNotFoundException
 {
  Application application = Application.getInstance();
  InteractionNode parent = application.getCurrentNode();
  // This temporary node is removed again near the end of buildReport, whether or not the report
  // data had to be built.
  InteractionNode node = parent.getNode("invoice");
  Practice practice = Practice.getInstance();
  AdditionalBillDetails additionalBillDetails = null;
  node.put("bill", bill);
  node.put("account", bill.getAccount());
  node.put("practice", practice);

  if (dataSource == null)
  {
   try
   {
    // An IOException is wrapped as a JRException; additionalBillDetails stays null when the bill
    // has no extra details.
    additionalBillDetails = bill.getAdditionalDetails();
   }
   catch (IOException ioe)
   {
    throw new JRException(ioe);
   }

   if (parms == null)
   {
    parms = new HashMap(30);
    parms.put("billNo", bill.getBillNumber());
    parms.put("serviceDate", bill.getDateOfService());
    // A bill without a place of service is shown as ROOMS.
    if (bill.getPlaceOfService() != null)
     parms.put("servicePlace", bill.getPlaceOfService().toString());
    else
     parms.put("servicePlace", PlaceOfService.ROOMS.toString());

    Doctor doctor = bill.getDoctor();
    if (doctor != null)
    {
     parms.put("trtDrName", doctor.getName());
     parms.put("trtDrMPNo", doctor.getMpNumber());
     parms.put("trtDrPrNo", doctor.getPracticeNo());

     // A null or blank doctor practice number is replaced with the practice's own number,
     // overwriting the value put just above.
     if ((doctor.getPracticeNo() == null) || (doctor.getPracticeNo().trim().length() < 1))
      parms.put("trtDrPrNo", practice.getNumber());
    }

    ReferringDoctor referringDoctor = bill.getReferringDoctor();
    if (referringDoctor != null)
    {
     parms.put("refDrName", referringDoctor.getName());
     parms.put("refDrMPNo", referringDoctor.getMpNumber());
     parms.put("refDrPrNo", referringDoctor.getPracticeNo());
    }

    Patient patient = bill.getPatient();
    if (patient != null)
    {
     // When additional bill details exist, they supply the name and date of birth, and idNumber
     // and gender are left unset.
     if (additionalBillDetails != null)
     {
      parms.put("patientFullName", additionalBillDetails.getPatientName());
      parms.put("patientDOB", additionalBillDetails.getPatientDOB());
     }
     else
     {
      parms.put("patientFullName", patient.getFullNames() + " " + patient.getSurname());
      parms.put("patientDOB", patient.getDateOfBirth());
      parms.put("idNumber", patient.getIdNumber());
      parms.put("gender", patient.getGender() + "");
     }

     MedicalAidClaim medicalAidClaim;
     try
     {
      medicalAidClaim = bill.getCurrentMedicalAidClaim();
     }
     catch (CacheException ce)
     {
      throw new JRException(ce);
     }

     MedicalAidMembership membership = null;
     membership = patient.getMedicalAidMembership();
     if (membership != null)
     {
      // The number from the current medical aid claim is preferred over the membership's own
      // number.
      if (medicalAidClaim == null)
       parms.put("membershipno", membership.getNumber());
      else
       parms.put("membershipno", medicalAidClaim.getMedicalAidNumber());
      parms.put("depNo", membership.getDependantNumber(patient));
      parms.put("mainmember", membership.getMainMember() == null ? "" : membership.getMainMember().getShortDisplayName());
     }
     else
     {
      // A patient without a membership is shown as their own main member, with no membership or
      // dependant number.
      parms.put("mainmember", patient.getShortDisplayName());
     }
    }

    parms.put("authNum", bill.getAuthorisationNumber());

    Option option = null;
    option = bill.getMedicalAidOption();
    if (option != null)
    {
     // For a private option, the invoice is flagged as billed privately, and scheme, option and
     // plan come from the patient's membership instead of the bill's option.
     if ((option.isPrivate()) && (bill.getPatient() != null))
     {
      MedicalAidMembership patientMedicalAidMembership = bill.getPatient().getMedicalAidMembership();
      parms.put("billedAsPrivate", true);

      if (patientMedicalAidMembership != null)
      {
       if (patientMedicalAidMembership.getScheme() != null)
        parms.put("scheme", patientMedicalAidMembership.getScheme().getName());
       if (patientMedicalAidMembership.getOption() != null)
        parms.put("option", patientMedicalAidMembership.getOption().getName());
       if (patientMedicalAidMembership.getPlan() != null)
        parms.put("plan", patientMedicalAidMembership.getPlan().getName());
      }
     }
     else
     {
      parms.put("option", option.getName());
      Plan plan = option.getPlan();
      if (plan != null)
      {
       parms.put("plan", plan.getName());
       Scheme scheme = plan.getScheme();
       if (scheme != null)
        parms.put("scheme", scheme.getName());
      }
     }
    }

    // The practice setting chooses between diagnosis descriptions in separate parameters and one
    // line of codes. Only the first three secondary diagnoses are used.
    if (Practice.getInstance().getInvoiceShowDiagnosisDescription())
    {
     Diagnosis primaryDiagnosis = bill.getPrimaryDiagnosis();
     if (primaryDiagnosis != null)
      parms.put("primDiagnosis", primaryDiagnosis.toString());

     Diagnosis[] secondaryDiagnosis = bill.getSecondaryDiagnoses();
     if (secondaryDiagnosis != null)
     {
      if (secondaryDiagnosis.length > 0) if (secondaryDiagnosis[0] != null)
       parms.put("secDiagnosis1", secondaryDiagnosis[0].toString());
      if (secondaryDiagnosis.length > 1) if (secondaryDiagnosis[1] != null)
       parms.put("secDiagnosis2", secondaryDiagnosis[1].toString());
      if (secondaryDiagnosis.length > 2) if (secondaryDiagnosis[2] != null)
       parms.put("secDiagnosis3", secondaryDiagnosis[2].toString());
     }
    }
    else
    {
     Diagnosis primaryDiagnosis = bill.getPrimaryDiagnosis();
     Diagnosis[] secondaryDiagnosis = bill.getSecondaryDiagnoses();
     String diagnosisCodes = null;
     if (primaryDiagnosis != null)
      diagnosisCodes = primaryDiagnosis.getFullCode();

     if (secondaryDiagnosis != null)
     {
      // Codes are joined with " / ", so a primary A10 and one secondary B20 give "A10 / B20".
      if (secondaryDiagnosis.length > 0) if (secondaryDiagnosis[0] != null)
       diagnosisCodes += " / " + secondaryDiagnosis[0].getFullCode();
      if (secondaryDiagnosis.length > 1) if (secondaryDiagnosis[1] != null)
       diagnosisCodes += " / " + secondaryDiagnosis[1].getFullCode();
      if (secondaryDiagnosis.length > 2) if (secondaryDiagnosis[2] != null)
       diagnosisCodes += " / " + secondaryDiagnosis[2].getFullCode();
     }

     parms.put("primDiagnosis", diagnosisCodes);
    }

    Address address = practice.getAddress();
    parms.put("practiceName", practice.getName());
    if (address != null)
    {
     parms.put("pracAddr1", address.getLine1());
     parms.put("pracAddr2", address.getLine2());
     parms.put("pracCity", address.getCity());
     parms.put("pracPostCode", address.getPostCode());
    }
    parms.put("pracWebsite", practice.getWebsite());
    parms.put("practiceNo", practice.getNumber());
    parms.put("practiceVatNo", practice.getVatNumber());
    parms.put("practiceTel", practice.getTelNumber());
    parms.put("practiceFax", practice.getFax());
    parms.put("adminTel", practice.getAdminTelNumber());
    parms.put("pracEmail", practice.getEmail());
    parms.put("bankDetails", practice.getBankDetails());

    Account account = bill.getAccount();
    if (account != null)
    {
     String prefix = "";
     if (practice.getPrefix() != null)
      prefix = practice.getPrefix();
     // The practice prefix goes in front of the account number; a prefix "P" and number 123 give
     // "P123".
     parms.put("accountNo", prefix + account.getNumber());
     parms.put("accName", account.getName());
     parms.put("accVatNo", account.getVatRegNo());
     parms.put("accountURL", "accounts?action=view,accountid=" + account.getNumber());
     parms.put("accountURLToolTip", "<HTML>Click to view <b>Account</b></HTML>");

     Address accountAddress = null;
     accountAddress = account.getAddress();
     if (accountAddress != null)
     {
      parms.put("accAddr1", accountAddress.getLine1());
      parms.put("accAddr2", accountAddress.getLine2());
      parms.put("accCity", accountAddress.getCity());
      parms.put("accPostCode", accountAddress.getPostCode());
     }
    }

   }

   try
   {
    // This merge runs even when parms already existed, so fields from the provider overwrite any
    // keys with the same name. Any exception is rethrown as a JRException.
    parms.putAll(AdditionalBillFieldsProvider.getAdditionalBillDetails(bill));
   }
   catch (Exception exception)
   {
    throw new JRException(exception);
   }

   dataSource = new InvoiceDataSource(bill, claim, additionalBillDetails);

   if (additionalBillDetails != null)
   {
    // The subreport file and its data source are both chosen by the bill detail type.
    parms.put("AdditionalDetailsReport", getAdditionalDetailsReportFile(additionalBillDetails.getBillDetailType()));
    parms.put("AdditionalDetailsDataSource", getAdditionalDetailsDataSource(additionalBillDetails));
   }

   // A note set for this practice's id takes priority over the generic "Invoice.Notes" message.
   String message = Practice.getInstance().getMessage("Invoice.Notes." + Practice.getInstance().getId());
   if (message == null)
    message = Practice.getInstance().getMessage("Invoice.Notes");

   // Besides checking the length, hasLength stores the note's plain text, which removePadding
   // relies on.
   if ((message != null) && (hasLength(message)))
   {
    // The bill total placeholder is always substituted; patientDue and onClaim are only computed
    // when the message mentions them. Each value is formatted with Utils.doubleToDecimalString.
    message = message.replaceAll("\\$\\{bill.total\\}", Utils.doubleToDecimalString(bill.getTotalPrice()));
    if (message.contains("bill.patientDue"))
     message = message.replaceAll("\\$\\{bill.patientDue\\}", Utils.doubleToDecimalString(bill.getTotalPatientDue()));
    if (message.contains("bill.onClaim"))
     message = message.replaceAll("\\$\\{bill.onClaim\\}", Utils.doubleToDecimalString(bill.getTotalOnClaim()));

    node.put("viewNode", "za.co.galdafen.bill_view");
    // The variables manager resolves the remaining placeholders against the node, which now also
    // carries viewNode.
    String formattedMessage = variablesManager.formatMessage(message, node);

    formattedMessage = removePadding(formattedMessage);
    parms.put("invoiceNotes", formattedMessage);
   }
   else
    parms.put("invoiceNotes", null);

   dataSource = new InvoiceDataSource(bill, claim, additionalBillDetails);
  }

  application.getCurrentNode().remove(node);

  super.buildReport();
 }

 /**
  * Text starting with "{\rtf" or "<html" counts as formatted; the check is case-sensitive, so
  * "<HTML" is treated as plain.
  */
 private static boolean isPlainText(String s)
 {
  if (s.startsWith("{\\rtf"))
   return false;

  if (s.startsWith("<html"))
   return false;

  return true;
 }

 /**
  * Picks an editor kit from the opening of the text, parses it into a document, and keeps its
  * plain text in rawMessageText. Any parse exception is logged and the result is false.
  */
 private boolean hasLength(String s)
 {
  try
  {
   RTFEditorKit rtfKit = null;
   HTMLEditorKit htmlKit = null;
   EditorKit kit = null;
   if (s.startsWith("{\\rtf"))
   {
    rtfKit = new RTFEditorKit();
    kit = rtfKit;
   }
   else if (s.startsWith("<html"))
   {
    htmlKit = new HTMLEditorKit();
    kit = htmlKit;
   }
   else
   {
    kit = new DefaultEditorKit();
   }

   if (kit == null)
    return false;

   Document document = kit.createDefaultDocument();
   kit.read(new StringReader(s), document, 0);

   this.rawMessageText = document.getText(0, document.getLength());

   // The parsed text must be longer than one character, so a note that yields a single character
   // counts as empty.
   return document.getLength() > 1;
  }
  catch (Exception e)
  {
   LogUtils.logException(e);
  }

  return false;
 }

 // Cuts the RTF document back to the raw note text without its trailing whitespace
 private String removePadding(String s)
 {
  // Called again so that rawMessageText matches s; len then becomes the plain-text length less
  // trailing whitespace, so "Pay now  \n" (10 characters) gives 7.
  hasLength(s);
  int len = rawMessageText.length();
  if (rawMessageText.length() > 0)
  {
   int i = rawMessageText.length() - 1;
   for (; (i > -1) && (Character.isWhitespace(rawMessageText.codePointAt(i))); --i)
    --len;
  }

  try
  {
   RTFEditorKit rtfKit = null;
   EditorKit kit = null;

   rtfKit = new RTFEditorKit();
   kit = rtfKit;

   Document document = kit.createDefaultDocument();
   // The note is parsed as RTF whatever its original format, and its bytes are taken in the
   // platform default charset.
   kit.read(new ByteArrayInputStream(s.getBytes()), document, document.getLength());

   // Removes everything after len characters, which are the trailing whitespace counted above.
   if (document.getLength() > 0)
    document.remove(len, document.getLength() - len);

   ByteArrayOutputStream out = new ByteArrayOutputStream(len);
   // Writes the first len characters back out as RTF; if any step throws, the original string is
   // returned unchanged.
   kit.write(out, document, 0, len);
   s = new String(out.toByteArray());
  }
  catch (Exception e)
  {
   LogUtils.logException(e);
  }

  return s;
 }

 private static Object getAdditionalDetailsDataSource(AdditionalBillDetails additionalBillDetails)
 {
  // Wraps the details in the data source class for their type; any other type gives null.
  switch (additionalBillDetails.getBillDetailType())
  {
   case AdditionalBillDetails.DETAIL_TYPE_WCA:
    return new WCABillDetailsDataSource((WCABillDetails) additionalBillDetails);

   case AdditionalBillDetails.DETAIL_TYPE_INSURANCE:
    return new InsuranceMedicalDetailsDataSource((InsuranceMedical) additionalBillDetails);

   case AdditionalBillDetails.DETAIL_TYPE_COMPANY:
    return new CompanyDetailsDataSource((CompanyBillDetails) additionalBillDetails);

   case AdditionalBillDetails.DETAIL_TYPE_RAF:
    return new RAFBillDetailsDataSource((RoadAccidentFundBillDetails) additionalBillDetails);
  }

  return null;
 }

 private static Object getAdditionalDetailsReportFile(int billDetailType)
 {
  // Maps type codes 0 to 3 to compiled subreport paths; any other code gives null.
  switch (billDetailType)
  {
   case 0:
    return "reports/WCADetails.jasper";

   case 1:
    return "reports/InsuranceDetails.jasper";

   case 2:
    return "reports/CompanyDetails.jasper";

   case 3:
    return "reports/RAFDetails.jasper";
  }

  return null;
 }
}
