/*
 * Formatted text field that gets its formatter from a MaskFormatterFactory for its mask, keeps
 * edits when focus leaves, and is as wide in columns as the mask is long; init reads
 * mask.length(), so the mask must not be null.
 */
package za.co.galdafen.common.ui;

import javax.swing.JFormattedTextField;

public class MaskedTextField extends JFormattedTextField
{
    private String mask;

    public MaskedTextField()
    {
        super();
    }

    public MaskedTextField(String mask)
    {
        this(mask, null);
    }

    public MaskedTextField(String mask, String value)
    {
        super();
        this.mask = mask;
        init();
        setValue(value);
    }

    private void init()
    {
        setFormatterFactory(new MaskFormatterFactory(mask));
        setFocusLostBehavior(PERSIST);
        setColumns(mask.length());
    }

    public void setMask(String mask)
    {
        this.mask = mask;
        init();
    }

}
