/*
 * Wraps a venue in an edit step: the panel is created once and bound to the venue, refreshed on
 * each activation, and on Accept validated, updated into the venue and written through the cache
 * manager's connection before returning to the parent step.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.administration.ui.ChangeVenuePanel;
import za.co.galdafen.billing.Venue;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class ChangeVenueStep extends AbstractUIStep
{
  private ChangeVenuePanel ui = null;

  /**
   * Passed to the panel on the first getUI call and written by accept.
   */
  private Venue venue = null;

  public ChangeVenueStep(String name, String title, UIStep parent, UIStep previous, Venue venue)
  {
    super(name, title, parent, previous);
    this.venue = venue;

    ActionGroup actionGroup = new ActionGroup();

    actionGroup.addAction(new AcceptStepAction(this));
    actionGroup.addAction(new DiscardStepAction(this));

    addActionGroup(actionGroup);
  }

  @Override
  public void activate()
  {
    ((ChangeVenuePanel) getUI()).refresh();
  }

  @Override
  public JComponent getUI()
  {
    if (null == ui) {
      ui = new ChangeVenuePanel();
      ui.setVenue(venue);
    }

    return ui;
  }

  @Override
  public boolean accept() throws ValidationException, IOException
  {
    // Validation comes first; invalid input returns false with nothing updated or written, and
    // accept reads ui, so getUI must have run.
    if (ui.validateAll()) {
      ui.updateModel();
      venue.write(CacheManager.getConnection());
      Application.getInstance().setUiStep(parentStep);
    }
    else {
      return false;
    }

    return true;
  }

}
