package za.co.galdafen.ui;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;

/**
 * The <code>AddressEntryPanel</code> class provides an entry panel
 * for capturing an address.
 */
public class AddressEntryPanel extends DefaultValidatingPanel {
    private Address	address;
    private JTextField line1Text;
    private JTextField line2Text;
    private JTextField cityText;
    private JTextField codeText;
    private CityLookup cityLookup;
    private boolean addressRequired = false;
    public static final String ADDRESS_CHANGE = "addressChange";

    // focus policy
    private class FocusPolicy extends ContainerOrderFocusTraversalPolicy {
    	public FocusPolicy() {
    		super();
    	}
    	public Component getFirstComponent(Container c) {
    		return line1Text;
    	}
    	public Component getComponentAfter(Container c, Component comp) {
    		if (comp == line1Text) {
    			// When the first line is empty, focus skips line 2, city and post code and goes to
    			// whatever follows the post code field.
    			if (line1Text.getText().length() < 1) {
    				Component next = super.getComponentAfter(c, codeText); // skip other street lines, point after them
    				// skip any labels:
    				if (next instanceof JLabel)
    					next = super.getComponentAfter(c, next);
    				return next;
    			} else {
    				return line2Text;
    			}
    		} else if (comp == line2Text) {
    			return cityText;
    		} else if (comp == cityText) {
    			return codeText;
    		} else {
    			// Used for the post code field and any other component. Focus goes to the next
    			// component in container order, stepping over one label.
    			Component next = super.getComponentAfter(c, comp);
				// skip any labels:
    			if (next instanceof JLabel)
    				next = super.getComponentAfter(c, next);
    			return next;
    		}
    	}
    }

    /**
     * Constructor.
     */
    public AddressEntryPanel() {
        this(new Address());
    }

    /**
     * Constructor.
     * @param address the address to manage.
     */
    public AddressEntryPanel(Address address) {
    	this(address, true);
    }

    public AddressEntryPanel(Address address, boolean withLabels) {
    	setBorder(new EmptyBorder(0, 3, 3, 0));
        this.address = address;
        // this is the layout we require for the panel.
        setLayout(new ColumnLayout(withLabels ? 2 : 1, 2, 4));
    	setFocusTraversalPolicy(new FocusPolicy());
    	setFocusTraversalPolicyProvider(true);

        if (withLabels)
        	add(new JLabel(Strings.getString("BoxStreet")));
        line1Text = new JTextField(20);
        line1Text.setDocument(new UppercaseDocument(30));
        initializeValidatingComponent(line1Text, "address.line1", false);
        add(line1Text);

        // An empty label keeps line 2 in the field column.
        if (withLabels)
        	add(new JLabel(""));
        line2Text = new JTextField(20);
        line2Text.setDocument(new UppercaseDocument(30));
        initializeValidatingComponent(line2Text, "address.line2", false);
        add(line2Text);

        if (withLabels)
        	add(new JLabel(Strings.getString("CitySuburb")));
        cityText = new JTextField(20);
        cityText.setDocument(new UppercaseDocument(40));
        initializeValidatingComponent(cityText, "address.city", false);
        ValidationComponentUtils.setInputHint(cityText, Strings.getString("enterCityInfo"));
        add(cityText);
        
        // After the lookup attaches, it sets two column widths, 160 and 30. Columns 0 and 1 appear
        // to be the city name and the post code.
        cityLookup = CityLookup.attachCityNameLookup(cityText, 0, 0, 200, 150);
        cityLookup.setColumnWidth(0, 160);
        cityLookup.setColumnWidth(1, 30);
        
        cityText.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String cityName = cityText.getText().trim();
          		// The post code is filled in only when the trimmed city text exactly matches the
          		// city chosen in the lookup. Typed text that doesn't match leaves the code as it
          		// was.
          		if (cityLookup.getSelectedIndex() >= 0 && cityLookup.getSelectedCityName().equals(cityName)) {
        			codeText.setText(cityLookup.getSelectedPostCode());
        			// the panel's own focus handler has already copied the fields into the address
        			updateModelFromFields();
        		}
        	}
        });

        if (withLabels)
        	add(new JLabel(Strings.getString("PostCode")));
        codeText = new JTextField(5);
        // The post code is limited to 5 characters, which the NumberDocument restricts to digits.
        codeText.setDocument(new NumberDocument(5));
        initializeValidatingComponent(codeText, "address.postCode", false);
        codeText.putClientProperty("infotext", "enterPostCodeInfo");
        add(codeText);

        // get rid of label column:
        add(new JLabel());
        refresh();
    }

    /**
     * Accessor method for the present value of the address.
     * @return the present value of the address.
     */
    public Address getAddress() {
        return address;
    }

    /**
     * Set the address value to be edited using this entry panel.
     * @param address the object to edit.
     */
    public void setAddress(Address address) {
        // A null argument is replaced by an empty Address, so updateModelFromFields always has an
        // object to write to.
        this.address = address != null? address : new Address();
        refresh();
    }

	/**
	 * @return the addressRequired
	 */
	public boolean isAddressRequired() {
		return addressRequired;
	}

	/**
	 * @param addressRequired the addressRequired to set
	 */
	public void setAddressRequired(boolean addressRequired) {
		this.addressRequired = addressRequired;
	}

	/**
	 * Read-only fields are also made unfocusable, so tabbing skips them.
	 */
	public void setEditable(boolean editable) {
		line1Text.setEditable(editable);
		line2Text.setEditable(editable);
		cityText.setEditable(editable);
		codeText.setEditable(editable);
		line1Text.setFocusable(editable);
		line2Text.setFocusable(editable);
        cityText.setFocusable(editable);
        codeText.setFocusable(editable);
	}

	/**
     * Give the focus to the first address line.
     */
    public void activate() {
        line1Text.requestFocus();
    }


    /**
     * Update the associated fields using the assigned model value.
     */
    protected void updateFieldsFromModel() {
        if (address == null) {
            line1Text.setText("");
            line2Text.setText("");
            cityText.setText("");
            codeText.setText("");
        } else {
	        line1Text.setText(address.getLine1());
	        line2Text.setText(address.getLine2());
	        cityText.setText(address.getCity());
	        codeText.setText(address.getPostCode());
        }
    }

    /**
     * Park and commit all changes to the assigned model.
     */
    public void updateModelFromFields() {
    	// This assumes address is not null. Only the constructor can store null, by passing null
    	// directly. Each value is trimmed before it is stored.
    	address.setLine1(line1Text.getText().trim());
    	address.setLine2(line2Text.getText().trim());
    	address.setCity(cityText.getText().trim());
    	address.setPostCode(codeText.getText().trim());
    	// The old value is always null, so listeners are notified every time this method is
    	// called.
    	firePropertyChange(ADDRESS_CHANGE, null, address);
    }

    /**
     * Validate this AddressEntryPanel.
     * @return the <code>ValidationResult</code> for this component.
     */
	@Override
	public ValidationResult validateModel() {
		// An address that is missing counts as valid. An address that is present is checked
		// against the addressRequired flag.
		return address == null ? ValidationResult.EMPTY : address.validate(addressRequired);
	}
}
