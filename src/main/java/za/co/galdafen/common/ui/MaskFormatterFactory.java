/*
 * Hands the same single MaskFormatter, built once from the constructor's mask, to every field that
 * asks.
 */
package za.co.galdafen.common.ui;

import javax.swing.JFormattedTextField;

public class MaskFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
{
    private JFormattedTextField.AbstractFormatter formatter;

    public MaskFormatterFactory(String mask)
    {
        formatter = new MaskFormatter(mask);
    }

    @Override
    public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField field)
    {
        return formatter;
    }
}
