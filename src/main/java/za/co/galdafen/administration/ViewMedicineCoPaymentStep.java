/*
 * Shows the medicine co-payments for one scheme option in a panel, and opening a medicine from it
 * moves to a medicine information step that returns here. The co-payments are loaded once, when
 * getUI first builds the panel.
 */
package za.co.galdafen.administration;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.medicalaids.MedicineCoPayment;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.ui.MedicineCoPaymentPanel;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.utils.validation.ValidationException;

public class ViewMedicineCoPaymentStep
  extends AbstractUIStep
{
  private MedicineCoPaymentPanel ui;
  /**
   * Set once in the constructor and used both to load the co-payments and to build the panel.
   */
  private Option option;
  
  protected ViewMedicineCoPaymentStep(String title, UIStep previous, Option option)
  {
    super("View Medicine Co-Payment", title, previous);
    this.option = option;
  }
  
  public boolean accept()
    throws ValidationException, IOException
  {
    // Always accepts.
    return true;
  }
  
  public JComponent getUI()
  {
    if (this.ui == null)
    {
    	// The co-payment list is fetched only here, so later changes are not seen until a new step
    	// is created.
    	this.ui = new MedicineCoPaymentPanel(MedicineCoPayment.getMedicineCoPaymentsForOption(this.option), this.option);
      this.ui.addObjectSelectionListener(new ObjectSelectionListener()
      {
        public void objectSelected(ObjectSelectionEvent event)
        {
          // Selections that are not Medicine objects are ignored.
          if ((event.getSelection() instanceof Medicine))
          {
            ViewMedicineCoPaymentStep.this.medicineChosen((Medicine)event.getSelection());
          }
        }
      });
    }
    return this.ui;
  }
  
  private void medicineChosen(Medicine medicine)
  {
    try
    {
      UIStep newStep = ViewMedicineStep.createViewMedicineStep("View Medicine Information", this, medicine);
      
      GaldaFen.getMainFrame().setUiStep(newStep);
    }
    catch (CacheException ex)
    {
      // On a cache failure the error is shown and the screen stays on this step.
      GaldaFen.showException("Failed to get the Medicine", ex);
    }
  }
  
  /**
   * Does nothing when the step is shown.
   */
  public void activate() {}
}
