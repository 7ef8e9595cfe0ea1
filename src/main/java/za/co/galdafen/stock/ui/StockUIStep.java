/*
 * A step with no panel that reports the module name "stock"; its accept always returns false.
 */
package za.co.galdafen.stock.ui;

import java.io.IOException;

import javax.swing.JComponent;

import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.utils.validation.ValidationException;

public class StockUIStep extends AbstractUIStep {
  
  public StockUIStep(String name, String description, UIStep parentStep) {
    super(name, description, parentStep);
  }
  
  @Override
  public JComponent getUI() {
    return null;
  }
  
  @Override
  public boolean accept() throws ValidationException, IOException {
    return false;
  }

  public String getModule() {
  	return "stock";
  }
}
