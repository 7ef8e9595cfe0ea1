/*
 * Step whose UI is a lazily created CompareRatesPanel. Accepting the step sets the application
 * back to the previous step rather than moving forward, and accept always reports success.
 */
package za.co.galdafen.administration.ui;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.ValidationException;

public class CompareRatesStep extends AbstractUIStep
{

   /**
    * @see za.co.galdafen.ui.AbstractUIStep#AbstractUIStep(String, String,
    * za.co.galdafen.oaf.UIStep, za.co.galdafen.oaf.UIStep)
    */
   protected CompareRatesStep(String title, String description, UIStep previousStep, UIStep nextStep)
   {
      super(title, description, previousStep, nextStep);
   }

   private CompareRatesPanel ui;

   /**
    * @see za.co.galdafen.oaf.UIStep#getUI()
    */
   @Override
   public JComponent getUI()
   {
      // The panel, and with it the rates data, is built on the first request and reused after
      // that.
      if (ui == null)
      {
         ui = new CompareRatesPanel();
      }
      return ui;
   }

   /**
    * @see za.co.galdafen.ui.AbstractUIStep#accept()
    */
   @Override
   public boolean accept() throws ValidationException, IOException
   {
      GaldaFen.getInstance().setUiStep(previousStep);
      return true;
   }

}
