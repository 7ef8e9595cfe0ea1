/*
 * Builds the workman's compensation invoice report for one bill. It collects practice, account,
 * referring-doctor, injury and employer values into the inherited report parameter map, expands
 * the invoice notes, then hands a bill data source to the base report builder. Parameters are
 * built only when no data source exists yet; an existing parameter map is kept but still receives
 * the injury, employer and notes entries. Notes may be RTF, HTML or plain text. hasLength parses
 * them and records their plain text, and removePadding uses that recorded text to trim trailing
 * whitespace, so the two must run in that order on the same message.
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
import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.Employer;
import za.co.galdafen.billing.WCABillDetails;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.claims.MedicalAidClaim;
import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.oaf.variables.VariablesManager;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ReferringDoctor;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class WCAInvoice extends JasperDocument
{
   private Bill                bill;
   private MedicalAidClaim     claim;
   private VariablesManager    variablesManager;
   /**
    * Plain text of the message most recently passed to hasLength; removePadding reads it to decide
    * how many characters to keep.
    */
   private String              rawMessageText; 
   
   /**
    * @param bill the bill to invoice
    * @param claim the medical aid claim for the bill
    */
   public WCAInvoice(Bill bill, MedicalAidClaim claim)
   {
      super("Invoice", "reports/WCAInvoice.jasper");
      this.bill = bill;
      this.claim = claim;
      variablesManager = Application.getInstance().getManager(VariablesManager.class);
   }

   /*
    * (non-Javadoc)
    * 
    * @see za.co.galdafen.reports.JasperDocument#buildReport()
    */
   @Override
   public void buildReport() throws JRException, FileNotFoundException
   {
      // The bill is attached to the invoice interaction node, and that same node is later passed
      // to formatMessage when the notes are expanded.
      InteractionNode node = Application.getInstance().getCurrentNode().getNode("invoice");
      node.putAttribute("bill", bill);
      
      /*
       * build the parameters if the dataSource is null
       */
      if (dataSource == null)
      {
         if (parms == null)
         {
            parms = new HashMap<String, Object>(5);
            Practice prac = Practice.getInstance();
            parms.put("pracName", prac.getName());
            parms.put("pracNo", prac.getNumber());
            parms.put("wcaRegNo", prac.getWCARegNo());
            Address addr = prac.getAddress();
            parms.put("practiceAddr1", addr.getLine1());
            parms.put("practiceAddr2", addr.getLine2());
            parms.put("practiceCity", addr.getCity());
            parms.put("practicePCode", addr.getPostCode());
            parms.put("practiceVatReg", prac.getVatNumber());
            parms.put("practiceTel", prac.getTelNumber());
            parms.put("adminTel", prac.getAdminTelNumber());
            parms.put("practiceFax", prac.getFax());
            parms.put("pracEmail", prac.getEmail());
            parms.put("bankDetails", prac.getBankDetails());
            
            Account acc = bill.getAccount();
            parms.put("filingRef", acc.getFilingReference());

            parms.put("invNo", bill.getBillNumber());
            parms.put("dateOfService", bill.getDateOfService());
            
            ReferringDoctor drReferringDoctor = bill.getReferringDoctor();
            if (drReferringDoctor != null)
            {
               parms.put("refDrName", drReferringDoctor.getName());
               parms.put("refDrMPNo", drReferringDoctor.getMpNumber());
               parms.put("refDrPrNo", drReferringDoctor.getPracticeNo());
            }
            // The practice prefix, when set, goes in front of the account number, e.g. prefix AB
            // with account number 1024 gives AB1024.
            String accNo = "";
            if (prac.getPrefix() != null)
            {
               accNo = prac.getPrefix();
            }
            accNo += acc.getNumber();
            parms.put("accNo", accNo);
         }

         WCABillDetails details = null;
         
         try
         {
            // The bill's additional details are cast to workman's compensation details; an
            // IOException while loading them is shown to the user, and the injury and employer
            // parameters are then left out.
            details = (WCABillDetails) bill.getAdditionalDetails();
            if (details != null)
            {
               // This local claim shadows the medical aid claim field; the data source created at
               // the end of the block still receives the field.
               WorkmansCompAClaim claim = details.getClaim();
               parms.put("injName", details.getPatientName());
               parms.put("injDOB", details.getPatientDOB());
               parms.put("injEmployeeNo", claim.getEmployeeNumber());
               parms.put("accidentDate", claim.getDateOfAccident());
               parms.put("accidentDetails", claim.getDetailsOfAccident());
               parms.put("claimNo", claim.getClaimRef());
               Employer emp = claim.getEmployer();
               parms.put("empName", emp.getEmployerName());
               parms.put("empAddr1", emp.getAddr1());
               parms.put("empAddr2", emp.getAddr2());
               parms.put("empCity", emp.getCity());
               parms.put("empPostCode", emp.getPostCode());
               parms.put("empPhone", emp.getPhone());
               parms.put("empFax", emp.getFax());
               parms.put("empRegNo", emp.getRegNo());
               parms.put("empVat", emp.getVatNo());
            }
         }
         catch (IOException e)
         {
            GaldaFen.showException(e);
         }
         
         // invoice notes: the practice specific message first, then the general one
         String notes = Practice.getInstance().getMessage(
               "Invoice.Notes." + Practice.getInstance().getId());
         if (notes == null)
         {
            notes = Practice.getInstance().getMessage("Invoice.Notes");
         }
         
         if (notes != null && hasLength(notes))
         {
            // The ${bill.total}, ${bill.patientDue} and ${bill.onClaim} placeholders become
            // decimal amounts from the bill before the general variable expansion runs; the last
            // two are replaced only when their names occur in the text.
            String result = notes.replaceAll("\\$\\{bill.total\\}",
                  Utils.doubleToDecimalString(bill.getTotalPrice()));
            if (result.contains("bill.patientDue"))
            {
               result = result.replaceAll("\\$\\{bill.patientDue\\}",
                     Utils.doubleToDecimalString(bill.getTotalPatientDue()));
            }
            if (result.contains("bill.onClaim"))
            {
               result = result.replaceAll("\\$\\{bill.onClaim\\}",
                     Utils.doubleToDecimalString(bill.getTotalOnClaim()));
            }
            node.putAttribute("viewNode", "za.co.galdafen.bill_view");
            result = variablesManager.formatMessage(result, node);
            // Measure the plain text again once placeholders and variables are expanded.
            hasLength(result);
            parms.put("invoiceNotes", removePadding(result));
         }
         else
         {
            // Empty or one-character notes, or no notes message at all, give a null parameter.
            parms.put("invoiceNotes", null);
         }
         dataSource = new WCAInvoiceDataSource(bill, claim);
      }
      super.buildReport();
   }
   
   /**
    * Chooses an editor kit from the start of the text ({\rtf for RTF, <html for HTML, anything
    * else as plain text) and parses the message into a document. As a side effect it stores that
    * document's plain text in rawMessageText. It returns true only for more than one character, so
    * an empty or one-character message counts as having no content; any parsing failure is logged
    * and gives false.
    */
   private boolean hasLength(String messageText)
   {
      try
      {
         EditorKit kit = null;
         Document doc = null;
         if (messageText.startsWith("{\\rtf"))
         {
            kit = new RTFEditorKit();
         }
         else
         if (messageText.startsWith("<html"))
         {
            kit = new HTMLEditorKit();
         }
         else
         {
            kit = new DefaultEditorKit();
         }
         if (kit != null)
         {
            doc = kit.createDefaultDocument();
            kit.read(new StringReader(messageText), doc, 0);
            this.rawMessageText = doc.getText(0, doc.getLength());
            return doc.getLength() > 1;
         }
      }
      catch (Exception e)
      {
         LogUtils.logException(e);
      }
      return false;
   }

   /**
    * Keeps only the first n characters of the message, where n is the length of rawMessageText
    * minus its trailing whitespace; e.g. a recorded text of 9 characters ending in two line breaks
    * gives n = 7. The message is parsed with the RTF kit, and on any failure the exception is
    * logged and the message is returned unchanged. hasLength must have been called on this same
    * message first.
    */
   private String removePadding(String messageText)
   {
      /*
       * trim the padding off the message text
       */
      int newLength = rawMessageText.length();
      if (rawMessageText.length() > 0)
      {
         int charCount = rawMessageText.length() - 1;
         // Walks back from the last character while it is whitespace, reducing newLength once for
         // each trailing whitespace character.
         while (charCount > -1 && Character.isWhitespace(rawMessageText.codePointAt(charCount)))
         {
            newLength--;
            charCount--;
         }
      }
      try
      {
         EditorKit kit = null;
         Document doc = null;
         kit = new RTFEditorKit();
         doc = kit.createDefaultDocument();
         kit.read(new ByteArrayInputStream(messageText.getBytes()), doc, doc.getLength());
         int length = doc.getLength();
         if (length > 0)
         {
            // Removes everything from newLength to the end of the parsed document, so the write
            // below covers only the kept text.
            doc.remove(newLength, doc.getLength() - newLength);
         }
         ByteArrayOutputStream os = new ByteArrayOutputStream(newLength);
         kit.write(os, doc, 0, newLength);
         messageText = new String(os.toByteArray());
      }
      catch (Exception e)
      {
         LogUtils.logException(e);
      }
      return messageText;
   }
}
