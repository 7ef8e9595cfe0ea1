/*
 * Builds the statistical reports menu step: the constructor places each report action in its own
 * action group, adding the email/SMS report only when the practice has a non-blank SMS user name
 * or email address. Plain actions either switch the main frame to a sub-step or open a print
 * preview of a ready-made Jasper report. The ReportOptionsChooserAction subclasses describe their
 * chooser through putValue keys such as reportName, groups, checkBoxes, period and parms. They
 * build the report in getReport from the dates, groupings, ticked options and parameters they
 * receive.
 */
package za.co.galdafen.reporting;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.printing.DynamicJasperDocument;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.printing.PrintPreviewStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public final class StatisticalReportsStep extends AbstractUIStep {

  private LogoLabel ui;

  public StatisticalReportsStep(String task, UIStep parent) {
    super(Strings.getString("StatisticalReports"), task, parent);
    
    ActionGroup ag = new ActionGroup();
    ag.addAction(new PeriodStatisticalReportsAction());
    addActionGroup(ag);
    
    ag = new ActionGroup();
    ag.addAction(new ServiceDayEndReportAction());
    addActionGroup(ag);
    
    ag = new ActionGroup();
    ag.addAction(new DrugsUsedByReportAction());
    addActionGroup(ag);
    
    ag = new ActionGroup();
    ag.addAction(new AccountTypesAction());
    addActionGroup(ag);
    
    ag = new ActionGroup();
    ag.addAction(new NonZeroAccountStatusAction());
    addActionGroup(ag);
    
    ag = new ActionGroup();
    ag.addAction(new ProcedureStatsAction());
    addActionGroup(ag);
     
    ag = new ActionGroup();
    ag.addAction(new LocationOperatorReportsAction());
    addActionGroup(ag);
        
    ag = new ActionGroup();
    ag.addAction(new PatientDuePerMedAidAction());
    addActionGroup(ag);
    
    // Either setting is enough; each check guards against a null settings object or value before
    // trimming.
    if ((Practice.getInstance().getSMSSettings() != null && 
        Practice.getInstance().getSMSSettings().getUserName() != null &&
        Practice.getInstance().getSMSSettings().getUserName().trim().length() > 0) ||
        ((Practice.getInstance().getEmailSettings() != null &&
        Practice.getInstance().getEmailSettings().getEmailAddress() != null &&
        Practice.getInstance().getEmailSettings().getEmailAddress().trim().length() > 0))) {
          ag = new ActionGroup();
          ag.addAction(new SMSReportAction());
          addActionGroup(ag);
      }
    
      ag = new ActionGroup();
      ag.addAction(new WCAStatisticalReportsAction());
      addActionGroup(ag);
    
  }

  public JComponent getUI() {
    // Created on the first call and reused after that.
    if (ui == null)
	  ui = new LogoLabel("mesdim.gif");
    return ui;
  }

  public boolean accept() throws ValidationException, IOException {
    return false;
  }
  
  
  private final class PeriodStatisticalReportsAction extends AbstractAction {
    public PeriodStatisticalReportsAction() {
      putValue(Action.NAME, "<html><body align=\"center\">More <b>S<u>t</u>atistical</b><br>Reports</body></html>");
      // The mnemonic T matches the letter underlined in the HTML label; every action below pairs
      // its label and mnemonic the same way.
      putValue(Action.MNEMONIC_KEY, Integer.valueOf('T'));
    }
  
    public void actionPerformed(ActionEvent ae) {
      getMainFrame().setUiStep(new PeriodStatisticalReportStep(task, StatisticalReportsStep.this));
    }
  }    
  
  private final class WCAStatisticalReportsAction extends AbstractAction {
    public WCAStatisticalReportsAction() {
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>W</u>CA </b><br>Reports</body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf('W'));
    }
  
    public void actionPerformed(ActionEvent ae) {
      getMainFrame().setUiStep(new WCAStatisticalReportStep(task, StatisticalReportsStep.this));
    }
    
  }  
  
  public final class ServiceDayEndReportAction extends ReportOptionsChooserAction {
    public ServiceDayEndReportAction() {
      super(StatisticalReportsStep.this);
      putValue(Action.NAME, "<html><body align=\"center\"><b>Date of <u>S</u>ervice</b><br>Report</body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf('S'));
      putValue("reportName", "Date Of Service Report");
      String[] groups;
      // Without a referral requirement and without extra bill fields only three groupings are
      // offered; otherwise Venue and Operator are added, giving five.
      if (!Practice.getInstance().getType().isReferralRequired() &&
           !Practice.getInstance().showAdditionalBillFields()) {
         groups = new String[]{"Practitioner", "Type", "Account"};
      } else {
        groups = new String[]{"Practitioner","Venue","Operator","Type","Account"};
      }
      putValue("groups", groups);   
      // The sizes given here do not matter, since row 0 is replaced by the five-entry array below.
      String[][] checkboxes = new String[1][7];

      // The three Order by entries carry the same [!orderGrp] tag; Detailed and Show Graphs carry
      // none.
      checkboxes[0] = new String[]{"Detailed", "Show Graphs", "[!orderGrp]Order by Date","[!orderGrp]Order by Account No.","[!orderGrp]Order by Code"};
      putValue("checkBoxes", checkboxes);  
      // period is 5 for all four chooser actions in this step.
      putValue("period", 5);
    }

    /**
     * Picks the template by whether Detailed is among the ticked options: DetailedPeriodEnd.jrxml
     * with DOSDetailedDataSource, otherwise PeriodEndReport.jrxml with DOSSumDataSource; both
     * receive the same parms, dates, groupings and options.
     */
    protected JasperDocument getReport(Date from, Date to, String[] groupings,
                                       String[] extraCriteria, Map<String, Object> parms) {
      boolean detailed = false;
      for (String option : extraCriteria) {
        if (option.equals("Detailed")) {
          detailed = true;
          break;
        }
      }

      if (detailed) {
        DOSDetailedDataSource detailedDay = new DOSDetailedDataSource(parms, from, to, groupings, extraCriteria);
        return new DynamicJasperDocument("reports/DetailedPeriodEnd.jrxml", detailedDay).buildDocument();
      } else {
        DOSSumDataSource sumPeriod = new DOSSumDataSource(parms, from, to, groupings, extraCriteria);
        return new DynamicJasperDocument("reports/PeriodEndReport.jrxml", sumPeriod).buildDocument();
      }

    }

  }  

  private final class DrugsUsedByReportAction extends ReportOptionsChooserAction {
    public DrugsUsedByReportAction() {
      super(StatisticalReportsStep.this);
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>D</u>rug Usage</b><br>Report</body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf('D'));
      putValue("reportName", "Drugs Used By Report");
      // No groupings or check boxes; only a parms map with a Medicine entry and Required set to
      // true is given to the chooser.
      putValue("groups", null);   
      putValue("checkBoxes", null);  
      putValue("period", 5);
      Map map = new HashMap();
      map.put("Medicine", "Medicine");
      map.put("Required", true);
      putValue("parms", map);
    }
    protected JasperDocument getReport(Date from, Date to, String[] groupings, String[] extraCriteria,
                                       Map<String, Object> parms) {
      // The Medicine value in parms is cast to String and passed as a separate argument alongside
      // the full map; a non-String value there throws ClassCastException.
      return new DrugUsageReport("Drugs Used By Report", from, to, parms, (String) parms.get("Medicine"));
    }
   
  }  
 
  private class AccountTypesAction extends AbstractAction {
    public AccountTypesAction() {
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>A</u>ccount<br>Types</b></body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf('A'));
    }
  
    public void actionPerformed(ActionEvent ae)
    {
      // The title spans two lines, each giving the name in a different language.
      AccountTypesReport jasperDocument = new AccountTypesReport(" Account Types\n Rekening Tipes");
      getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(jasperDocument, task, StatisticalReportsStep.this));
    }

  }    
  private class NonZeroAccountStatusAction extends AbstractAction {
    public NonZeroAccountStatusAction() {
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>F</u>lagged<br>Accounts</b></body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf('F'));
    }
  
    public void actionPerformed(ActionEvent ae)
    {
      FlaggedAccountsReport jasperDocument = new FlaggedAccountsReport("Flagged Accounts\n Gemerkte Rekeninge");
      getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(jasperDocument, task, StatisticalReportsStep.this));
    }

  }   
  public final class ProcedureStatsAction extends ReportOptionsChooserAction {
    public ProcedureStatsAction() {
      super(StatisticalReportsStep.this);
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>P</u>rocedure</b><br>Report</body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf('P'));
      putValue("reportName", "Procedure Code Report");
      putValue("groups", null);   
      // A single By Practitioner check box, plus a parms map with a ProcedureOrGroup entry
      // labelled Procedure or Group and Required set to true.
      String[][] checkboxes = new String[1][1];

      checkboxes[0] = new String[]{"By Practitioner"};
      putValue("checkBoxes", checkboxes);  
      putValue("period", 5);
      Map map = new HashMap<>();
      map.put("ProcedureOrGroup", "Procedure or Group");
      map.put("Required", true);
      putValue("parms", map);
    } 

    protected JasperDocument getReport(Date from, Date to, String[] groupings, String[] extraCriteria,
                                       Map<String, Object> parms) {
      // Unlike the drug usage report, the ticked options are passed on as well as parms.
      return new ProcedureCodeReport("Procedure Code Report", from, to, extraCriteria, parms);
    }    
   
  } 
  
  private final class LocationOperatorReportsAction extends AbstractAction {
    public LocationOperatorReportsAction() {
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>L</u>ocation / Operator</b><br>Reports</body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf('L'));
    }
  
    public void actionPerformed(ActionEvent ae) {
      getMainFrame().setUiStep(new LocationOperatorReportStep(task, StatisticalReportsStep.this));
    }
  }    
  
  private final class PatientDuePerMedAidAction extends AbstractAction {
    public PatientDuePerMedAidAction() {
      putValue(Action.NAME, "<html><body align=\"center\"><b>Patie<u>n</u>t Due</b><br>Report</body></html>");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf('N'));
    }
  
    public void actionPerformed(ActionEvent ae) {
      PatientDuePerMedAidReport jasperDocument = PatientDuePerMedAidReport.createInstance();
      getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(jasperDocument, task, StatisticalReportsStep.this));
    }
  } 
  
  private class SMSReportAction extends ReportOptionsChooserAction {
    public SMSReportAction() {
      super(StatisticalReportsStep.this);
      putValue(Action.NAME, "<html><body align=\"center\"><b>Email / S<u>M</u>S</b><br>Report</body></html>");
      putValue(Action.MNEMONIC_KEY, new Integer('M'));
      putValue("period", 5);
      putValue("reportName", "Sent SMS Report");
      // Email and SMS sit in rows of their own; the third row begins with an empty string ahead of
      // four [orderGrp] Order by choices, and the [3][4] sizes are replaced by these arrays.
      String[][] checkboxes = new String[3][4];

      checkboxes[0] = new String[]{"Email"};
      checkboxes[1] = new String[]{"SMS"};
      checkboxes[2] = new String[]{"", "[orderGrp]Order by Account No", "[orderGrp]Account Name", "[orderGrp]Date","[orderGrp]Email Address / Cell No"};
      putValue("checkBoxes", checkboxes);  
    }

    protected JasperDocument getReport(Date from, Date to, String[] groupings,
                                       String[] extraCriteria, Map<String, Object> parms) {
      boolean email = false;
      boolean sms   = false;
      // Any other option, such as an Order by choice, is ignored by this scan.
      for (String s : extraCriteria) {
        if (s.equals("Email"))
          email = true;
        else
        if (s.equals("SMS"))
          sms = true;
      }
      // With neither ticked, an error is shown and a new chooser is started through
      // actionPerformed on a fresh instance, then null is returned so this call produces no
      // report.
      if (!email && !sms) {
        GaldaFen.showValidationError("You must select Email, SMS or Both");
        new SMSReportAction().actionPerformed(null);
        return null;
      }
 
      // Builds the report and moves the main frame to its preview here, so getReport hands no
      // document back in either case.
      EmailSMSReport emailSMSReport       = new EmailSMSReport(from,to,parms, extraCriteria);
      getMainFrame().setUiStep(PrintPreviewStep.createJasperPreview(emailSMSReport, task, StatisticalReportsStep.this));
      return null;
 
    }   
  }
}
