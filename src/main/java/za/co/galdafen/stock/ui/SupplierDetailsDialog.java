/*
 * Modal Swing dialog for creating or editing one supplier. The constructor keeps the caller's
 * Supplier in newDetails, puts the object returned by its copy() in supplier for editing, and then
 * builds the form. Leaving the name field looks that name up: it loads the matching stored
 * supplier, or starts a new one holding only the typed name, then refills every field and
 * re-validates. Each address panel change pushes all field values back into supplier. Ok
 * validates, asks before accepting warnings and writes supplier; only after that does
 * getSupplier() return it, with isCancelled() false, while Cancel or closing the window leaves the
 * original object and true.
 */
package za.co.galdafen.stock.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.common.Address;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.DefaultValidatingDialog;
import za.co.galdafen.oaf.components.DefaultValidatingPanel;
import za.co.galdafen.oaf.components.TelTextField;
import za.co.galdafen.oaf.components.TitleSeparator;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.stock.Supplier;
import za.co.galdafen.ui.AddressEntryPanel;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.validation.EntityValidationSupport;

/**
 * Dialog for entering new or updating existing supplier details.
 */
public class SupplierDetailsDialog extends DefaultValidatingDialog {
	/**
	 * Built once, on the first getMainPanel() call; that call also creates the field components
	 * the update methods rely on.
	 */
	private JPanel mainPanel = null;

	/**
	 * The object the form edits, validates and writes; the name field's focus handler replaces it
	 * entirely when it finds or starts a different supplier.
	 */
	private Supplier supplier;
	private AddressEntryPanel supplierAddressPanel;

	/* Supplier address shown in the address panel. */
	private Address address = new Address();

	/**
	 * Created lazily by their getters while initialize() runs; updateFieldsFromModel() and
	 * updateModelFromFields() use them without null checks, so both need the form built first.
	 */
	private JTextField supplierText, supplierRegNoText, 
		supplierPhoneText, supplierCellText, 
		supplierFaxText, supplierEmailText;
	/**
	 * Holds the constructor argument until a successful Ok replaces it with the written supplier;
	 * getSupplier() returns whichever it holds.
	 */
	private Supplier newDetails;
	/* To keep track of whether or not the user cancelled this dialog. */
	private boolean isCancelled = true;

	/**
	 * Create a dialog by passing a Supplier object holding the supplier
	 * details to edit. The boolean flag is not used. The saved supplier
	 * details can be retrieved afterwards via the 
	 * <code>getSupplier()</code> method.
	 */
	public SupplierDetailsDialog(Supplier newDetails, boolean generateSupplierId) {
		// Modal dialog owned by the application's main frame.
		super(GaldaFen.getMainFrame(), true);

		// Form edits go to the copy, while the argument's reference is kept aside so Cancel can
		// hand back that same reference.
		this.supplier = newDetails.copy();
		this.newDetails = newDetails;

		setTitle("Add or Update Supplier Details");

		initialize();

		refresh();

		// Runs after pack() in initialize(), so the centring uses the dialog's final size.
		setLocationRelativeTo(getParent());
	}

	private void initialize() {
		// Closing from the window frame skips both buttons' handlers, so isCancelled stays true.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setResizable(false);
		setTitle("Supplier Maintenance");
		setModal(true);

		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout(2, 2));
		contentPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		setContentPane(contentPane);
		contentPane.add(getMainPanel(), BorderLayout.CENTER);
		contentPane.add(getButtonsPanel(), BorderLayout.SOUTH);
		pack();

	}

	/**
	 * Refresh the UI with the details of a new supplier.
	 */
	private void setSupplier(Supplier supplier) {
		// The fields are refilled from the new object first, and that object is then validated, so
		// the results match what the form now shows.
		this.supplier = supplier;
		updateFieldsFromModel();
		validateModel();
	}

	/**
	 * Return the main panel (name panel, supplier address panel, supplier
	 * details panel)
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new ColumnLayout(1,
					0, 10));
			mainPanel.add(getNamePanel());

			JPanel addrPanel = new JPanel();
			addrPanel.setLayout(new ColumnLayout(2, 3, 5));
			mainPanel.add(addrPanel);

			// The address title is 250 wide and the details title 250 + 120 = 370.
			final int w = 250;

			TitleSeparator separator = new TitleSeparator(
					za.co.galdafen.ui.Strings.getString("SupplierAddress"));
			separator.setPreferredSize(new Dimension(w, 18));
			addrPanel.add(separator);

			separator = new TitleSeparator(za.co.galdafen.ui.Strings.getString("SupplierDetails"));
			separator.setPreferredSize(new Dimension(w + 120, 18));
			addrPanel.add(separator);

			addrPanel.add(getSupplierAddressPanel());
			addrPanel.add(getSupplierDetailsPanel());
		}
		return mainPanel;
	}

	private JPanel getNamePanel() {
		// Returns a new panel on every call; getMainPanel() calls it only once because the main
		// panel is cached.
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new ColumnLayout(2, 3, 3));
		namePanel.add(new FieldLabel(za.co.galdafen.ui.Strings.getString("SupplierName")));
		namePanel.add(getSupplierText());
		return namePanel;
	}

	/**
	 * Supplier details panel (supplier number and contact details)
	 */
	private JPanel getSupplierDetailsPanel() {
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new ColumnLayout(2, 3, 1));
		detailsPanel.add(new FieldLabel("Supplier No."));
		detailsPanel.add(getCompanyRegNoText());
		detailsPanel.add(new JLabel(za.co.galdafen.ui.Strings.getString("SupplierPhone")));
		detailsPanel.add(getSupplierPhoneText());
		detailsPanel.add(new JLabel(za.co.galdafen.ui.Strings.getString("SupplierCell")));
		detailsPanel.add(getSupplierCellText());
		detailsPanel.add(new JLabel(za.co.galdafen.ui.Strings.getString("SupplierFax")));
		detailsPanel.add(getSupplierFaxText());
		detailsPanel.add(new JLabel(za.co.galdafen.ui.Strings.getString("SupplierEmail")));
		detailsPanel.add(getSupplierEmailText());
		return detailsPanel;
	}

	/**
	 * Return buttons panel (ok/cancel).
	 */
	private JPanel getButtonsPanel() {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new ButtonAreaLayout());
		buttonPanel
				.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		JButton okButton = new JButton("Ok");
		okButton.setMnemonic('o');
		// Swing runs the focused component's InputVerifier before this button can take focus.
		okButton.setVerifyInputWhenFocusTarget(true);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Validates the current supplier object again instead of trusting earlier results.
				ValidationResult vr = validateModel();
				// Errors always block. Warnings are listed, and the dialog stays open unless the
				// user answers yes to the confirmation.
				if (vr.hasErrors() || vr.hasWarnings()) {
					Application.showValidationMessages(vr);
					if (vr.hasErrors())
						return;
					else if ((Application.showConfirmation(
							"Accept these warnings  ?", "Warnings")) != JOptionPane.YES_OPTION) {
						return;
					}

				}

				// The flag is cleared only after the write succeeds, so a failed write still reads
				// as cancelled.
				try {
					supplier.write();
					isCancelled = false;
					// From here on getSupplier() returns the written object instead of the
					// constructor argument.
					newDetails = supplier;
					dispose();
				} catch (CacheException exception) {
					// The dialog stays open after a failed write, so the user can correct the
					// details and press Ok again.
					Application.showException(exception);
				}
			}

		});
		buttonPanel.add(okButton);

		JButton cancelbutton = new JButton("Cancel");
		cancelbutton.setMnemonic('c');
		cancelbutton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only closes the dialog: isCancelled remains true and newDetails still holds the
				// constructor argument.
				dispose();
			}
		});
		buttonPanel.add(cancelbutton);
		return buttonPanel;
	}

	/**
	 * Supplier is an UPPERCASE field.
	 */
	private JTextField getSupplierText() {
		if (supplierText == null) {
			supplierText = new JTextField();
			supplierText.setDocument(new UppercaseDocument(50));
			supplierText.setColumns(40);
			// The popup is placed at offset 0,0 from the field and sized 300 wide by 100 high;
			// because the width is nonzero, it overrides the field's preferred width.
			SupplierNameLookup.attach(supplierText, 0, 0, 300, 100);
			initializeValidatingComponent(supplierText,
					"supplier.name", true);
			// The trimmed name decides what happens. A stored supplier with that name replaces the
			// edited object; otherwise a fresh Supplier with only the name set replaces it. Either
			// way, every field is then overwritten from the replacement.
			supplierText.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					super.focusLost(e);
					Supplier detailSupplier = Supplier
							.getSupplier((supplierText.getText() == null ? null
									: supplierText.getText().trim()));
					if (detailSupplier != null)
						setSupplier(detailSupplier);
					else {
						Supplier newSupplier = new Supplier();
						newSupplier
								.setSupplierName((supplierText.getText() == null ? null
										: supplierText.getText().trim()));
						setSupplier(newSupplier);
					}
				}
			});
		}
		return supplierText;
	}

	/**
	 * Company/Individual Registration No in uppercase.
	 */
	private JTextField getCompanyRegNoText() {
		if (supplierRegNoText == null) {
			supplierRegNoText = new JTextField(15);
			supplierRegNoText.setDocument(new UppercaseDocument(20));
			supplierRegNoText.setColumns(15);
			initializeValidatingComponent(supplierRegNoText,
					"supplier.regNo", false);
		}
		return supplierRegNoText;
	}

	/** Supplier address panel. */
	private DefaultValidatingPanel getSupplierAddressPanel() {
		if (supplierAddressPanel == null) {
			supplierAddressPanel = new AddressEntryPanel();
			supplierAddressPanel.setAddressRequired(false);
			// Each address edit copies all form fields, not just the address, into supplier.
			supplierAddressPanel.addPropertyChangeListener(
					"addressChange", new PropertyChangeListener() {

						public void propertyChange(PropertyChangeEvent evt) {
							updateModelFromFields();
						}
					});

			initializeValidatingComponent(supplierAddressPanel, "address", false);

		}
		return supplierAddressPanel;
	}

	private JTextField getSupplierPhoneText() {
		if (supplierPhoneText == null) {
			supplierPhoneText = new TelTextField();
			supplierPhoneText.setColumns(14);
			initializeValidatingComponent(supplierPhoneText, "supplier.phoneNo", false);
		}
		return supplierPhoneText;
	}

	private JTextField getSupplierCellText() {
		if (supplierCellText == null) {
			supplierCellText = new JTextField();

			supplierCellText.setDocument(new NumberDocument(10));
			supplierCellText.setColumns(14);
			initializeValidatingComponent(supplierCellText, "supplier.cellNo", false);
		}
		return supplierCellText;
	}

	private JTextField getSupplierFaxText() {
		if (supplierFaxText == null) {
			supplierFaxText = new TelTextField();
			supplierFaxText.setColumns(14);
			initializeValidatingComponent(supplierFaxText, "supplier.faxNo", false);
		}
		return supplierFaxText;
	}

	private JTextField getSupplierEmailText() {
		if (supplierEmailText == null) {
			supplierEmailText = new JTextField();
			supplierEmailText
					.setDocument(new MixedCaseRegexDocument(100, "////"));
			supplierEmailText.setColumns(40);
			initializeValidatingComponent(supplierEmailText,
					"supplier.email", false);
			supplierEmailText.putClientProperty("infotext",
					"NameInfoText");
		}
		return supplierEmailText;
	}

	/**
	 * Set field values from business model properties
	 */
	protected void updateFieldsFromModel() {

		// A null supplier leaves every field unchanged.
		if (supplier != null) {
			supplierText.setText(supplier.getSupplierName());
			// The same Address instance is refilled and handed to the panel on every call; no new
			// one is created.
			address.setLine1(supplier.getAddr1());
			address.setLine2(supplier.getAddr2());
			address.setCity(supplier.getCity());
			address.setPostCode(supplier.getPostCode());
			supplierAddressPanel.setAddress(address);
			supplierRegNoText.setText(supplier.getRegNo());
			supplierEmailText.setText(supplier.getEmail());
			supplierPhoneText.setText(supplier.getPhone());
			supplierCellText.setText(supplier.getCell());
			supplierFaxText.setText(supplier.getFax());
		}
	}

	/** Set business model properties from field values. */
	public void updateModelFromFields() {

		// Text is trimmed before it is stored, e.g. " 021 555 " becomes "021 555"; null text is
		// stored as null.
		supplier.setSupplierName((supplierText.getText() == null ? null
				: supplierText.getText().trim()));
		supplier.setRegNo((supplierRegNoText.getText() == null ? null
				: supplierRegNoText.getText().trim()));
		supplier.setPhone((supplierPhoneText.getText() == null ? null
				: supplierPhoneText.getText().trim()));
		supplier.setCell((supplierCellText.getText() == null ? null
				: supplierCellText.getText().trim()));
		supplier.setFax((supplierFaxText.getText() == null ? null
				: supplierFaxText.getText().trim()));
		supplier.setEmail((supplierEmailText.getText() == null ? null
				: supplierEmailText.getText().trim()));
		// The address is copied only when the panel exists and returns an address; otherwise the
		// supplier keeps its current address values.
		Address addr = (this.supplierAddressPanel == null ? null
				: this.supplierAddressPanel.getAddress());
		if (addr != null) {
			supplier.setAddr1(addr.getLine1());
			supplier.setAddr2(addr.getLine2());
			supplier.setCity(addr.getCity());
			supplier.setPostCode(addr.getPostCode());
		}
		if (this.supplierAddressPanel != null)
			this.supplierAddressPanel.setAddress(addr);
	}

	public ValidationResult validateModel() {
		// Gathers the address panel's messages first and then the supplier's own checks into one
		// result; the null checks let this run before the panel or model exists.
		EntityValidationSupport support = new EntityValidationSupport(this,
				"supplierDetails");

		if (supplierAddressPanel != null)
			support.addAll(supplierAddressPanel.validateModel());
		
		if (supplier != null)
			support.addAll(supplier.validate());
		
		return support.getResult();
	}

	/**
	 * Returns the constructor argument until Ok writes successfully, and the edited supplier after
	 * that; isCancelled() tells which one the caller has.
	 */
	public Supplier getSupplier() {
		return newDetails;
	}

	public boolean isCancelled() {
		return isCancelled;
	}
}
