/*
 * Provides the editing step for medical aid settings: a lazily built settings panel plus
 * Accept/Discard and Import/Export actions. Import runs the importer's UI and then refreshes the
 * panel so imported values show; export passes the panel's settings, flattened to an array, to the
 * exporter UI. Accepting validates the panel and writes all settings in one transaction on a fresh
 * connection before returning to the parent step.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.medicalaids.MedicalAidSettings;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.practice.ui.PracticeUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangeMedAidPricingStep extends PracticeUIStep
{
  /**
   * Created on the first getUI call; accept and both actions read it, so they rely on getUI having
   * run first.
   */
  private MedAidSettingsPanel ui;

  private class ImportAction extends AbstractAction
  {
    // Constructor
    public ImportAction()
    {
      super("<b><u>I</u>mport Settings</b>");
      this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      MedAidSettingsImporter importer = new MedAidSettingsImporter();
      new ImporterUI(importer).choose();
      // Refresh after the chooser returns so the panel shows whatever the import changed.
      ui.refresh();
    }
  }

  private class ExportAction extends AbstractAction
  {
    // Constructor
    public ExportAction()
    {
      super("<b><u>E</u>xport Settings</b>");
      this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      MedAidSettingsExport export = new MedAidSettingsExport();
      export.setData(MedicalAidSettings.getAllAsArray(ui.getSettings()));
      new ExporterUI(export).choose();
    }
  }

  public ChangeMedAidPricingStep(Task task, UIStep parentStep)
  {
    super("Medical Aid Settings", task, null, parentStep, Practice.getInstance());

    // add Accept and Discard actions
    ActionGroup actionGroup = new ActionGroup();

    actionGroup.addAction(new AcceptStepAction(this));
    actionGroup.addAction(new DiscardStepAction(this));
    this.addActionGroup(actionGroup);

    // add import/export actions
    actionGroup = new ActionGroup();

    actionGroup.addAction(new ImportAction());
    actionGroup.addAction(new ExportAction());
    this.addActionGroup(actionGroup);
  }

  @Override
  public boolean accept() throws ValidationException, IOException
  {
    if (!ui.validateAll()) {
      return false;
    }

    Connection connection = null;
    try {
      connection = CacheManager.createConnection();
      // Auto-commit is off so that setAll's writes are committed together or rolled back together.
      connection.setAutoCommit(false);
      MedicalAidSettings.setAll(connection, ui.getSettings());
      connection.commit();
    }
    catch (Exception e) {
      GaldaFen.showException(e);
      if (connection != null) {
        try {
          connection.rollback();
        }
        catch (SQLException e1) {
          LogUtils.logException(e1);
        }
      }
      return false;
    }
    finally {
      // Closes the connection on every path, since this method created it.
      if (connection != null) {
        try {
          connection.close();
        }
        catch (SQLException e) {
          LogUtils.logException(e);
        }
        connection = null;
      }
    }
    // Reached only after a successful commit.
    this.getMainFrame().setUiStep(this.getParentStep());
    return true;
  }

  @Override
  public JComponent getUI()
  {
    if (ui == null) {
      ui = new MedAidSettingsPanel();
    }
    return ui;
  }

}
