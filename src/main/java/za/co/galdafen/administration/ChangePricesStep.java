/*
 * Builds the administrator menu for pricing work: the constructor places seven actions, each in
 * its own action group, and every action replaces the main frame's current step with a new
 * sub-step whose parent is this menu, so those steps can come back here. The menu itself has
 * nothing to save, so accept always reports false, and isUserAllowed limits it to administrators.
 * The panel is created lazily on the first getUI call and reused afterwards.
 */
package za.co.galdafen.administration;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

import za.co.galdafen.administration.ui.RateStep;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.SimpleTask;
import za.co.galdafen.practice.User;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * The selection step for changing the prices. The user is able to change the following:
 * <ul>
 * <li>Charges: The prices charged for the medical procedures.</li>
 * <li>Medical Aid Settings: the settings for each medical aid.</li>
 * </ul>
 */
final class ChangePricesStep extends AbstractUIStep
{
  /**
   * Built lazily by getUI and reused on later calls.
   */
  private AdminMainPanel ui;

  /**
   * Opens the setting of procedure prices
   */
  private final class PricesAction extends AbstractAction
  {
    // Constructor
    public PricesAction()
    {
      // The HTML label lets the button text wrap onto two centred lines with the mnemonic letter
      // underlined.
      putValue(NAME, "<html><body align=\"center\">Change<br><b><u>P</u>rocedure Prices</b></body></html>");
      putValue(MNEMONIC_KEY, KeyEvent.VK_P);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Passing ChangePricesStep.this as parent is what gives the price step a way back to this
      // menu.
      getMainFrame().setUiStep(new SetProcedurePricesStep("Set Procedure Prices", ChangePricesStep.this));
    }
  }

  /**
   * Opens the medical aid pricing settings
   */
  private class MedAidPricingAction extends AbstractAction
  {
    // Constructor
    public MedAidPricingAction()
    {
      super("<html><body align=\"center\"><b>Medical Aid Settings</b></body></html>");
      this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Shares this step's task with the settings step; ChangeMedAidPricingStep returns to this
      // menu after a successful accept.
      getMainFrame().setUiStep(new ChangeMedAidPricingStep(task, ChangePricesStep.this));
    }
  }

  /**
   * Opens the medical aid charge rates.
   */
  private class MoreMedAidSettingsAction extends AbstractAction
  {
    // Constructor
    public MoreMedAidSettingsAction()
    {
      super("<html><body align=\"center\"><b>Medical Aid <br>Charge Rates</b></body></html>");
      this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Opens charge rates per medical aid, again sharing this step's task and using this menu as
      // parent.
      getMainFrame().setUiStep(new MedicalAidChargeRatesStep(task, ChangePricesStep.this));
    }
  }

  /**
   * Opens the editing of charge rates.
   */
  private class ChargeRatesAction extends AbstractAction
  {
    // Constructor
    public ChargeRatesAction()
    {
      super("<html><body align=\"center\"><b>Charge Rates</b></body></html>");
      this.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Goes through the static main frame accessor rather than the inherited getMainFrame the
      // other actions call.
      GaldaFen.getMainFrame().setUiStep(new RateStep(task, ChangePricesStep.this));
    }
  }

  private final class AddContractAction extends AbstractAction
  {
    // Constructor
    public AddContractAction()
    {
      putValue(NAME, "<html><body align=\"center\"><b>C<u>o</u>ntract Selection</b></body></html>");
      putValue(MNEMONIC_KEY, KeyEvent.VK_O);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Contract selection gets only a title and this menu as parent, no task.
      getMainFrame().setUiStep(new ContractSelectionStep("Contract Selection", ChangePricesStep.this));
    }
  }

  private final class AddProcedureAction extends AbstractAction
  {
    // Constructor
    public AddProcedureAction()
    {
      putValue(NAME, "<html><body align=\"center\"><u>U</u>ser Defined<br><b>Procedures</b></body></html>");
      putValue(MNEMONIC_KEY, KeyEvent.VK_U);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Gives the procedure step a fresh task named Add Procedure instead of this menu's task.
      getMainFrame().setUiStep(new AddProcedureStep(new SimpleTask("Add Procedure"), ChangePricesStep.this));
    }
  }

  private final class AddGroupingAction extends AbstractAction
  {
    // Constructor
    public AddGroupingAction()
    {
      putValue(NAME, "<html><body align=\"center\"><u>U</u>ser Defined<br><b>Groups</b></body></html>");
      putValue(MNEMONIC_KEY, KeyEvent.VK_U);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Opens the step for user-defined search groups, returning here as parent.
      getMainFrame().setUiStep(new AddSearchGroupStep("Add Groups", ChangePricesStep.this));
    }
  }

  public ChangePricesStep(String name, AdminUIStep parentStep)
  {
    super("Administration Menu", new SimpleTask("Administration"), parentStep);

    ActionGroup actionGroup = new ActionGroup();

    actionGroup.addAction(new PricesAction());
    this.addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new MedAidPricingAction());
    this.addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new MoreMedAidSettingsAction());
    this.addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new ChargeRatesAction());
    this.addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new AddProcedureAction());
    this.addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new AddContractAction());
    this.addActionGroup(actionGroup);

    actionGroup = new ActionGroup();
    actionGroup.addAction(new AddGroupingAction());
    this.addActionGroup(actionGroup);
  }

  @Override
  public boolean accept() throws ValidationException, IOException
  {
    // Always false: this is a navigation menu with no data to save and no Accept action of its
    // own.
    return false;
  }

  @Override
  public JComponent getUI()
  {
    if (ui == null) {
      ui = new AdminMainPanel();
    }
    return ui;
  }

  @Override
  public boolean isUserAllowed()
  {
    // Only administrators may open this menu; the check uses whoever is the current user at call
    // time.
    return User.getCurrentUser().isAdministrator();
  }

}
