package za.co.galdafen.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.components.ValueLabel;

/**
 * The <code>AddressPanel</code> class displays the values of an <code>Address</code>.
 */
public class AddressPanel extends JPanel {
    private Address		address;
    private ValueLabel	line1Field;
    private ValueLabel	line2Field;
    private ValueLabel	cityField;
    private ValueLabel	codeField;
    public final static int HIGHLIGHT_DIM = 0;
    public final static int HIGHLIGHT_NORMAL = 1;
    public final static int HIGHLIGHT_BRIGHT = 2;

    private int highlight = HIGHLIGHT_NORMAL;

    /**
     * Constructor.
     */
    public AddressPanel() {
        this(null);
    }

    /**
     * Constructor.
     * @param address the address to manage.
     */
    public AddressPanel(Address address) {
        this.address = address;
        initialize();
        updateFieldsFromModel();
    }

    /**
     * Four rows in a single column. The first three fields stretch across the width, and the post
     * code keeps its own width and sits on the left.
     */
    private void initialize() {
        GridBagConstraints	c1 = new GridBagConstraints();
        c1.fill = GridBagConstraints.HORIZONTAL;
        c1.gridx = 0;
        c1.gridy = 0;
        c1.weightx = 1.0d;
        c1.insets = new Insets(0, 0, 1, 0);
        GridBagConstraints	c2 = new GridBagConstraints();
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.gridx = 0;
        c2.gridy = 1;
        c2.weightx = 1.0d;
        c2.insets = new Insets(0, 0, 1, 0);
        GridBagConstraints	c3 = new GridBagConstraints();
        c3.fill = GridBagConstraints.HORIZONTAL;
        c3.gridx = 0;
        c3.gridy = 2;
        c3.weightx = 1.0d;
        c3.insets = new Insets(0, 0, 1, 0);
        GridBagConstraints	c4 = new GridBagConstraints();
        c4.fill = GridBagConstraints.NONE;
        c4.gridx = 0;
        c4.gridy = 3;
        c4.weightx = 1.0d;
        c4.anchor = GridBagConstraints.WEST;
        c4.insets = new Insets(0, 0, 1, 0);
        setLayout(new GridBagLayout());
        add(getLine1Field(), c1);
        add(getLine2Field(), c2);
        add(getCityField(), c3);
        add(getCodeField(), c4);
    }

    /**
     * Accessor for the codeField property.
     * @return the code field.
     */
    protected ValueLabel getCodeField() {
        if (codeField == null)
        	codeField = new ValueLabel(5);
        return codeField;
    }

    /**
     * Accessor for the cityField property.
     * @return the city field.
     */
    protected ValueLabel getCityField() {
        if (cityField == null) {
        	cityField = new ValueLabel(20);
            cityField.setColumns(20);
        }
        return cityField;
    }

    /**
     * Accessor for the line2Field property.
     * @return the second address line field.
     */
    protected ValueLabel getLine2Field() {
        if (line2Field == null) {
        	line2Field = new ValueLabel(20);
            line2Field.setColumns(20);
        }
        return line2Field;
    }

    /**
     * Accessor for the line1Field property.
     * @return the first address line field.
     */
    protected ValueLabel getLine1Field() {
        if (line1Field == null)
        	line1Field = new ValueLabel(20);
        return line1Field;
    }

    /**
     * Copy the trimmed code field into the address.
     * @return always true.
     */
    protected boolean validateCode(boolean required) {
        // The value from the post code label is copied into the address as is, apart from
        // trimming. This needs a non-null address.
        String code = codeField.getText().trim();
        address.setPostCode(code);
        return true;
    }

    /**
     * Copy the second address line into the address.
     * @return always true.
     */
    protected boolean validateLine2() {
        // Unlike the post code, the second line is copied without trimming.
        String text = line2Field.getText();
        address.setLine2(text);
        return true;
    }

    /**
     * Accessor method for the present value of the address.
     * @return the present value of the address.
     */
    public Address getAddress() {
        return address;
    }

    /**
     * Set the address value to be displayed in this panel.
     * @param address the object to display.
     */
    public void setAddress(Address address) {
        // A null address is allowed here and shows as empty fields.
        this.address = address;
        updateFieldsFromModel();
    }

    /**
     * Set the highlight in the panel.
     * @param highlight 
     */
    public void setHighlight(int highlight) {
        // The same highlight level goes to all four labels. Use one of the HIGHLIGHT constants: 0
        // is dim, 1 is normal, 2 is bright.
        this.highlight = highlight;
        line1Field.setHighlight(highlight);
        line2Field.setHighlight(highlight);
        cityField.setHighlight(highlight);
        codeField.setHighlight(highlight);
    }

    /**
     * Give the focus to the first address line.
     */
    public void activate() {
        line1Field.requestFocus();
    }

    /**
     * Update the text fields from the current model values.
     */
    private final void updateFieldsFromModel() {
        if (address == null) {
            line1Field.setText("");
            line2Field.setText("");
            cityField.setText("");
            codeField.setText("");
        } else {
	        line1Field.setText(address.getLine1());
	        line2Field.setText(address.getLine2());
	        cityField.setText(address.getCity());
	        codeField.setText(address.getPostCode());
        }
    }

    /**
     * Accessor method for the current highlight mode.
     * @return the current mode (see HIGHLIGHT constants in this class).
     */
    protected int getHighlight() {
        return highlight;
    }

}
