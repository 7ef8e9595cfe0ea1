package za.co.galdafen.account.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.ui.CityLookup;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.ObjectSelectionEvent;
import za.co.galdafen.ui.ObjectSelectionListener;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.ui.TitledPanel;

/**
 * Panel allowing capture of address search criteria, using a city lookup to
 * populate the postcode field
 * 
 */
public final class AddressChooser extends TitledPanel {
	/**
	 * Holds the criteria typed so far; each field writes its part only when Enter is pressed in
	 * it.
	 */
	private JTextField line1Text;
	private JTextField cityText;
	private JTextField postCodeText;
	private Address address;
	private CityLookup cityLookup;

	public AddressChooser() {
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		setTitle("Address Search");
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 3));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.left = 3;
		constraints.anchor = GridBagConstraints.SOUTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridy = 0;
		constraints.gridwidth = 4;
		add(new FieldLabel(Strings.getString("BoxStreet")), constraints);

		constraints.gridwidth = 2;
		add(new FieldLabel(Strings.getString("City")), constraints);
		add(new FieldLabel(Strings.getString("PostCode")), constraints);

		// One Address is reused for every search, so listeners get the same object each time.
		address = new Address();
		constraints.gridy = 1;
		constraints.gridwidth = 4;
		add(getLine1Text(), constraints);
		constraints.gridwidth = 2;
		add(getCityText(), constraints);
		add(getPostCodeText(), constraints);
	}

	/**
	 * This method initializes line1Text
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getLine1Text() {
		if (line1Text == null) {
			line1Text = new JTextField(40);
			line1Text.setDocument(new UppercaseDocument(40));
			line1Text.addActionListener(new ActionListener() {
				public void actionPerformed(
						ActionEvent actionEvent) {
					line1ActionPerformed(actionEvent);
				}
			});
		}
		return line1Text;
	}

	/**
	 * This method initializes cityText
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getCityText() {
		if (cityText == null) {
			cityText = new JTextField(20);
			cityText.setDocument(new UppercaseDocument(30));
			cityText.addActionListener(new ActionListener() {
				public void actionPerformed(
						ActionEvent actionEvent) {
					cityActionPerformed(actionEvent);
				}
			});

			// Attaches the city popup to the field; it supplies the postcode read in
			// cityActionPerformed.
			cityLookup = CityLookup.attachCityNameLookup(cityText,
					0, 0, 200, 150);
			cityLookup.setColumnWidth(0, 160);
			cityLookup.setColumnWidth(1, 30);
		}
		return cityText;
	}

	/**
	 * This method initializes postCodeText
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getPostCodeText() {
		if (postCodeText == null) {
			postCodeText = new JTextField(4);
			// Both the document and the column count limit the postcode to 4 characters.
			postCodeText.setDocument(new UppercaseDocument(4));
			postCodeText.addActionListener(new ActionListener() {
				public void actionPerformed(
						ActionEvent actionEvent) {
					postCodeActionPerformed(actionEvent);
				}
			});
		}
		return postCodeText;
	}

	/**
	 * This method is called when an action is performed on the first address
	 * line field
	 * 
	 * @param actionEvent
	 *            the ActionEvent
	 */
	protected void line1ActionPerformed(ActionEvent actionEvent) {
		address.setLine1(line1Text.getText().trim());
	}

	protected void cityActionPerformed(ActionEvent event) {
		address.setCity(cityText.getText().trim());
		// An empty city leaves the postcode untouched rather than clearing it.
		if (cityText.getText().trim().length() > 0) {
			postCodeText.setText(cityLookup.getSelectedPostCode());
		}
	}

	/**
	 * Only Enter in the postcode field starts a search, and only when some part is non-empty.
	 * Line1 and city count only if Enter was pressed in them first.
	 */
	protected void postCodeActionPerformed(ActionEvent event) {
		address.setPostCode(postCodeText.getText().trim());
		// Assumes the Address getters return non-null strings; line2 is never set by this panel.
		if (address.getLine1().length() > 0 || address.getLine2().length() > 0
				|| address.getCity().length() > 0
				|| address.getPostCode().length() > 0) {
			fireObjectSelected(address);
		}
	}

	/**
	 * Add an {@link ObjectSelectionListener} to the component to be notified
	 * when an Address has been selected and validated
	 * 
	 * @param l
	 *            the listener to be added
	 */
	public void addObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.add(ObjectSelectionListener.class, l);
	}

	/**
	 * Remove an {@link ObjectSelectionListener} from the component
	 * 
	 * @param l
	 *            the listener to be removed
	 */
	public void removeObjectSelectionListener(ObjectSelectionListener l) {
		listenerList.remove(ObjectSelectionListener.class, l);
	}

	/*
	 * Notify registered listeners of the object selection
	 */
	private void fireObjectSelected(Object selected) {
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		ObjectSelectionEvent e = null;
		// Listener entries come in class and listener pairs, so the loop steps by 2 from the last
		// pair. It builds the event only once, for the first matching listener.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ObjectSelectionListener.class) {
				if (e == null) {
					e = new ObjectSelectionEvent(this, selected);
				}
				((ObjectSelectionListener) listeners[i + 1]).objectSelected(e);
			}
		}
	}
}
