/*
 * Shows yes or no values in a one-column, centred formatted field whose formatters come from a
 * YesNoFormatterFactory.
 */
package za.co.galdafen.oaf.components;

import javax.swing.JFormattedTextField;
import javax.swing.SwingConstants;

import za.co.galdafen.oaf.components.text.YesNoFormatterFactory;

/**
 * A field for displaying yes or no type entries.
 * 
 *
 */
public class YesNoTextField extends JFormattedTextField {

  private YesNoFormatterFactory formatterFactory;
  
  public YesNoTextField() {
    super();
    init();
  }
  
  private void init() {
    formatterFactory = new YesNoFormatterFactory();
    setFormatterFactory(formatterFactory);
    // On focus loss the typed text is kept without being committed.
    setFocusLostBehavior(PERSIST);
    setHorizontalAlignment(SwingConstants.CENTER);
    setColumns(1);
  }
  
}
