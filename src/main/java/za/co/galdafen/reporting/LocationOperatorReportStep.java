/*
 * A UI step titled "Venue Operator Reports" that offers three report buttons: location, venue and
 * operator. Each button is a ReportOptionsChooserAction set up through putValue keys: label,
 * mnemonic, "period", "reportName", "groups" and "checkBoxes". Each one overrides getReport to
 * build its Jasper document from the chosen start and end dates and the ticked check box labels.
 * The constructor puts each action in its own ActionGroup. accept always returns false, and getUI
 * lazily creates a logo label shown as the step's content.
 */
package za.co.galdafen.reporting;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.reports.JasperDocument;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.validation.ValidationException;

public class LocationOperatorReportStep extends AbstractUIStep
{
  /**
   * Created on the first getUI call and reused after that.
   */
  private LogoLabel ui;

  /**
   * Location report action, offering three check boxes.
   */
  private final class LocationStatsAction extends ReportOptionsChooserAction
  {
    public LocationStatsAction()
    {
      super(LocationOperatorReportStep.this);
      // HTML label with the underlined L matching the VK_L mnemonic; the other two actions follow
      // the same pattern.
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>L</u>ocation</b><br>Report</body></html>");
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
      // All three actions use the same period value of 5 and set "groups" to null.
      putValue("period", 5);
      putValue("reportName", "Location Report");
      putValue("groups", null);
      // These labels must stay identical to the strings LocationReport compares against:
      // "Detailed", "Order by Location" and "Group by Practitioner". Changing the text here
      // without changing it there makes the option silently ignored.
      putValue("checkBoxes", new String[][] { { "Detailed" }, { "Order by Location" },
          { "Group by Practitioner" } });
    }

    /*
     * (non-Javadoc)
     * @see
     * za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[],
     * java.lang.String[], java.util.Map)
     */
    @Override
    protected JasperDocument getReport(Date startDate, Date endDate, String[] repeatingGroups, String[] checkBoxesSelected,
        Map<String, Object> parms)
    {
      // Passes through only the ticked check box labels and the parms map; repeatingGroups is not
      // used.
      return LocationReport.createInstance(startDate, endDate, checkBoxesSelected, parms);
    }
  }

  /**
   * Venue report action. It also sets "venueFlag" and supplies a parms map, which the other two
   * actions do not.
   */
  private final class VenueAction extends ReportOptionsChooserAction
  {
    public VenueAction()
    {
      super(LocationOperatorReportStep.this);
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>V</u>enue</b><br>Report</body></html>");
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
      putValue("venueFlag", true);
      putValue("period", 5);
      putValue("reportName", "Venue Report");
      putValue("groups", null);
      putValue("checkBoxes", new String[][] { { "Detailed" }, { "Group by Practitioner" } });
      // A raw HashMap holding a single entry whose key and value are both "Venue", stored under
      // the action's "parms" key.
      Map parms = new HashMap();
      parms.put("Venue", "Venue");
      putValue("parms", parms);
    }

    /*
     * (non-Javadoc)
     * @see
     * za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[],
     * java.lang.String[], java.util.Map)
     */
    @Override
    protected JasperDocument getReport(Date startDate, Date endDate, String[] repeatingGroups, String[] checkBoxesSelected,
        Map<String, Object> parms)
    {
      // Builds the venue report from the same dates, labels and parms.
      return VenueReport.createInstance(startDate, endDate, checkBoxesSelected, parms);
    }
  }

  /**
   * Operator report action, offering "Detailed" and "Group by Practitioner" but no location
   * ordering.
   */
  private final class OperatorAction extends ReportOptionsChooserAction
  {
    public OperatorAction()
    {
      super(LocationOperatorReportStep.this);
      putValue(Action.NAME, "<html><body align=\"center\"><b><u>O</u>perator</b><br>Report</body></html>");
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
      putValue("period", 5);
      putValue("reportName", "Operator Report");
      putValue("groups", null);
      putValue("checkBoxes", new String[][] { { "Detailed" }, { "Group by Practitioner" } });
    }

    /*
     * (non-Javadoc)
     * @see
     * za.co.galdafen.reporting.ReportOptionsChooserAction#getReport(java.util.Date, java.util.Date, java.lang.String[],
     * java.lang.String[], java.util.Map)
     */
    @Override
    protected JasperDocument getReport(Date startDate, Date endDate, String[] repeatingGroups, String[] checkBoxesSelected,
        Map<String, Object> parms)
    {
      // Builds the operator report from the same dates, labels and parms.
      return OperatorReport.createInstance(startDate, endDate, checkBoxesSelected, parms);
    }
  }

  protected LocationOperatorReportStep(Task task, UIStep parent)
  {
    // Step title, followed by the task and parent step handed to AbstractUIStep.
    super("Venue Operator Reports", task, parent);

    // Each action gets its own group; the groups are added in the order location, venue, operator.
    ActionGroup actionGroup = new ActionGroup();
    actionGroup.addAction(new LocationStatsAction());
    addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new VenueAction());
    addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new OperatorAction());
    addActionGroup(actionGroup);
  }

  /**
   * Returns false with no checks and throws none of the declared exceptions.
   */
  public boolean accept() throws ValidationException, IOException
  {
    return false;
  }

  /*
   * (non-Javadoc)
   * @see za.co.galdafen.oaf.UIStep#getUI()
   */
  @Override
  public JComponent getUI()
  {
    // The label is built once from "mesdim.gif" and returned on every later call.
    if (ui == null)
      ui = new LogoLabel("mesdim.gif");
    return ui;
  }
}
