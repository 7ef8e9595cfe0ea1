/*
 * Shows one Scheme as read-only labels on a grid bag: name and code, administrator and its code, a
 * two-line address, telephone, fax, email and web site. The constructor builds and places every
 * label once, partly through lazy getters, and setScheme then only rewrites their text, so it
 * relies on those labels already existing. Pressing the email label opens the desktop mail client
 * addressed to its text. Pressing the web site label, on Windows only, opens its text as an http
 * or https address.
 */
package za.co.galdafen.medicalaids.ui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.ui.FieldLabel;

public class SchemeInfoPanel extends JPanel {

    private FieldLabel schemeLabel = null;
    private ValueLabel schemeField = null;
    private ValueLabel schemeCodeField = null;
    private FieldLabel adminLabel = null;
    private ValueLabel adminField = null;
    private ValueLabel adminCodeField = null;
    private FieldLabel addrLabel = null;
    private JPanel addressPanel = null;
    private ValueLabel telField = null;
    private ValueLabel faxField = null;
    private FieldLabel telLabel = null;
    private FieldLabel faxLabel = null;
    private ValueLabel emailField = null;
    private FieldLabel emailLabel = null;
    private FieldLabel siteLabel = null;
    private ValueLabel siteField = null;
    private ValueLabel addr1Field = null;
    private ValueLabel addr2Field = null;

    /**
     * Last scheme passed to setScheme, kept when an equal scheme is passed again; null while
     * nothing is shown.
     */
    private Scheme scheme;
    
	/**
	 * This is the default constructor
	 */
	public SchemeInfoPanel() {
		super();
		// initialize must run here because setScheme writes to labels that exist only after it has
		// run.
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
        // The grid uses columns 0 to 5 and rows 0 to 4. Captions sit in column 0, values in 1 and
        // codes in 2. Telephone and fax captions and values fill columns 3 and 4 of the first two
        // rows. The address panel covers rows 2 and 3, and email and web site share row 4.
        setLayout(new GridBagLayout());
        schemeLabel = new FieldLabel("Scheme Name");
        addrLabel = new FieldLabel("Address");
        telLabel = new FieldLabel("Tel");
        faxLabel = new FieldLabel("Fax");
        emailLabel = new FieldLabel("Email");
        siteLabel = new FieldLabel("Web Site");

        GridBagConstraints schemeLabelConstraints = new GridBagConstraints();
        schemeLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        schemeLabelConstraints.insets = new Insets(0, 0, 0, 2);
        schemeLabelConstraints.gridx = 0;
        schemeLabelConstraints.gridy = 0;
        schemeLabelConstraints.gridwidth = 1;

        GridBagConstraints schemeFieldConstraints = new GridBagConstraints();
        schemeFieldConstraints.insets = new Insets(0, 0, 2, 2);
        schemeFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        schemeFieldConstraints.anchor = GridBagConstraints.NORTHWEST;
        schemeFieldConstraints.gridwidth = 1;
        schemeFieldConstraints.gridx = 1;
        schemeFieldConstraints.gridy = 0;
        // The name column is the only one with a nonzero weightx, so it takes all extra horizontal
        // width when the panel is wider than preferred; every other cell keeps its preferred width
        // unless it fills within its column.
        schemeFieldConstraints.weightx = 1.0;

        GridBagConstraints schemeCodeConstraints = new GridBagConstraints();
        schemeCodeConstraints.anchor = GridBagConstraints.NORTHWEST;
        schemeCodeConstraints.gridx = 2;
        schemeCodeConstraints.gridy = 0;
        schemeCodeConstraints.fill = GridBagConstraints.HORIZONTAL;
        schemeCodeConstraints.insets = new Insets(0, 0, 2, 0);
        schemeCodeConstraints.gridwidth = 1;

        GridBagConstraints adminLabelConstraints = new GridBagConstraints();
        adminLabelConstraints.gridx = 0;
        adminLabelConstraints.gridy = 1;
        adminLabelConstraints.anchor = GridBagConstraints.NORTHWEST;
        adminLabelConstraints.insets = new Insets(0, 0, 0, 2);

        GridBagConstraints adminFieldConstraints = new GridBagConstraints();
        adminFieldConstraints.gridx = 1;
        adminFieldConstraints.gridy = 1;
        adminFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        adminFieldConstraints.insets = new Insets(0, 0, 2, 2);
        adminFieldConstraints.gridwidth = 1;

        GridBagConstraints adminCodeConstraints = new GridBagConstraints();
        adminCodeConstraints.gridx = 2;
        adminCodeConstraints.gridy = 1;
        adminCodeConstraints.fill = GridBagConstraints.HORIZONTAL;
        adminCodeConstraints.insets = new Insets(0, 0, 2, 0);

        GridBagConstraints addrLabelConstraints = new GridBagConstraints();
        addrLabelConstraints.gridx = 0;
        addrLabelConstraints.gridy = 2;
        // A NORTHEAST anchor keeps the caption at the top right of its cell, level with the first
        // address line, while the panel beside it is two rows tall.
        addrLabelConstraints.anchor = GridBagConstraints.NORTHEAST;
        addrLabelConstraints.insets = new Insets(0, 0, 0, 2);

        GridBagConstraints addressConstraints = new GridBagConstraints();
        addressConstraints.insets = new Insets(0, 0, 2, 2);
        addressConstraints.gridx = 1;
        addressConstraints.gridy = 2;
        addressConstraints.fill = GridBagConstraints.HORIZONTAL;
        addressConstraints.gridwidth = 1;
        // gridheight 2 lets the address panel cover rows 2 and 3, giving room for its two stacked
        // lines.
        addressConstraints.gridheight = 2;

        GridBagConstraints telLabelConstraints = new GridBagConstraints();
        telLabelConstraints.gridx = 3;
        telLabelConstraints.gridy = 0;
        telLabelConstraints.anchor = GridBagConstraints.NORTHEAST;
        telLabelConstraints.insets = new Insets(0, 0, 1, 2);
        telLabelConstraints.gridwidth = 1;

        GridBagConstraints telFieldConstraints = new GridBagConstraints();
        telFieldConstraints.gridx = 4;
        telFieldConstraints.gridy = 0;
        telFieldConstraints.anchor = GridBagConstraints.WEST;
        telFieldConstraints.insets = new Insets(0, 0, 1, 2);
        telFieldConstraints.gridwidth = 1;

        GridBagConstraints faxLabelConstraints = new GridBagConstraints();
        faxLabelConstraints.gridx = 3;
        faxLabelConstraints.gridy = 1;
        faxLabelConstraints.anchor = GridBagConstraints.EAST;
        faxLabelConstraints.insets = new Insets(0, 0, 2, 2);
        faxLabelConstraints.fill = GridBagConstraints.NONE;
        faxLabelConstraints.gridwidth = 1;

        GridBagConstraints faxFieldConstraints = new GridBagConstraints();
        faxFieldConstraints.gridx = 4;
        faxFieldConstraints.gridy = 1;
        faxFieldConstraints.anchor = GridBagConstraints.WEST;
        faxFieldConstraints.insets = new Insets(0, 0, 2, 2);
        faxFieldConstraints.gridwidth = 1;

        GridBagConstraints emailLabelConstraints = new GridBagConstraints();
        emailLabelConstraints.gridx = 0;
        emailLabelConstraints.gridy = 4;
        emailLabelConstraints.anchor = GridBagConstraints.NORTHEAST;
        emailLabelConstraints.insets = new Insets(0, 0, 2, 2);

        GridBagConstraints emailFieldConstraints = new GridBagConstraints();
        emailFieldConstraints.gridx = 1;
        emailFieldConstraints.gridy = 4;
        emailFieldConstraints.anchor = GridBagConstraints.WEST;
        emailFieldConstraints.insets = new Insets(0, 0, 2, 2);
        emailFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        emailFieldConstraints.gridwidth = 1;

        GridBagConstraints siteLabelConstraints = new GridBagConstraints();
        siteLabelConstraints.gridx = 2;
        siteLabelConstraints.gridy = 4;
        siteLabelConstraints.anchor = GridBagConstraints.NORTHEAST;
        siteLabelConstraints.insets = new Insets(0, 0, 2, 0);

        GridBagConstraints siteFieldConstraints = new GridBagConstraints();
        siteFieldConstraints.gridx = 3;
        siteFieldConstraints.gridy = 4;
        // gridwidth 3 stretches the web site value across columns 3 to 5, out to the right edge of
        // the grid.
        siteFieldConstraints.gridwidth = 3;
        siteFieldConstraints.anchor = GridBagConstraints.NORTHWEST;
        siteFieldConstraints.insets = new Insets(0, 0, 2, 0);
        siteFieldConstraints.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints spareConstraints16 = new GridBagConstraints();
        spareConstraints16.gridx = 2;
        spareConstraints16.gridy = 3;
        spareConstraints16.anchor = GridBagConstraints.NORTHWEST;
        spareConstraints16.insets = new Insets(0, 0, 1, 2);
        spareConstraints16.gridwidth = 1;
        GridBagConstraints spareConstraints17 = new GridBagConstraints();
        spareConstraints17.gridx = 3;
        spareConstraints17.gridy = 3;
        spareConstraints17.gridwidth = 1;
        spareConstraints17.anchor = GridBagConstraints.NORTHWEST;
        spareConstraints17.insets = new Insets(0, 0, 2, 0);
        GridBagConstraints spareConstraints18 = new GridBagConstraints();
        spareConstraints18.gridx = 4;
        spareConstraints18.gridy = 3;
        spareConstraints18.anchor = GridBagConstraints.NORTHWEST;
        spareConstraints18.insets = new Insets(0, 0, 1, 2);
        spareConstraints18.gridwidth = 1;
        GridBagConstraints spareConstraints19 = new GridBagConstraints();
        spareConstraints19.gridx = 5;
        spareConstraints19.gridy = 3;
        spareConstraints19.gridwidth = 1;
        spareConstraints19.anchor = GridBagConstraints.NORTHWEST;
        spareConstraints19.insets = new Insets(0, 0, 2, 0);
        GridBagConstraints spareConstraints20 = new GridBagConstraints();
        spareConstraints20.gridx = 2;
        spareConstraints20.gridy = 2;
        spareConstraints20.anchor = GridBagConstraints.EAST;
        spareConstraints20.insets = new Insets(0, 0, 1, 2);
        spareConstraints20.gridwidth = 2;
        GridBagConstraints spareConstraints21 = new GridBagConstraints();
        spareConstraints21.gridx = 4;
        spareConstraints21.gridy = 2;
        spareConstraints21.gridwidth = 1;
        spareConstraints21.anchor = GridBagConstraints.NORTHWEST;
        spareConstraints21.insets = new Insets(0, 0, 2, 0);
        spareConstraints21.fill = GridBagConstraints.HORIZONTAL;

        schemeField = new ValueLabel();
        schemeField.setFont(new Font("Tahoma", Font.BOLD, 11));
        schemeCodeField = new ValueLabel();
        schemeCodeField.setColumns(8);
        schemeCodeField.setHorizontalAlignment(SwingConstants.CENTER);
        adminField = new ValueLabel();
        adminField.setHighlight(0);
        adminCodeField = new ValueLabel();
        adminCodeField.setHighlight(0);
        adminCodeField.setHorizontalAlignment(SwingConstants.CENTER);
        telField = new ValueLabel();
        telField.setColumns(10);
        telField.setHighlight(2);
        telField.setFont(new Font("Tahoma", Font.BOLD, 11));
        faxField = new ValueLabel();
        faxField.setColumns(10);
        faxField.setFont(new Font("Tahoma", Font.BOLD, 11));
        // Each component is added with its matching constraints. The getter calls create, on first
        // use, the administrator caption, the address panel with both address lines, and the
        // clickable email and web site labels.
        add(schemeLabel, schemeLabelConstraints);
        add(schemeField, schemeFieldConstraints);
        add(schemeCodeField, schemeCodeConstraints);
        add(getAdminLabel(), adminLabelConstraints);
        add(adminField, adminFieldConstraints);
        add(adminCodeField, adminCodeConstraints);
        add(addrLabel, addrLabelConstraints);
        add(getAddressPanel(), addressConstraints);
        add(telLabel, telLabelConstraints);
        add(telField, telFieldConstraints);
        add(faxLabel, faxLabelConstraints);
        add(faxField, faxFieldConstraints);
        add(emailLabel, emailLabelConstraints);
        add(getEmailField(), emailFieldConstraints);
        add(siteLabel, siteLabelConstraints);
        add(getSiteField(), siteFieldConstraints);

    }

	/**
	 * Creates the administrator caption on the first call and returns the same instance after
	 * that.
	 */
	private FieldLabel getAdminLabel() {
		if (adminLabel == null) {
			adminLabel = new FieldLabel();
			adminLabel.setText("Administrator");
		}
		return adminLabel;
	}

	/**
	 * On the first call this builds a one-column panel with any number of rows and a 1 pixel
	 * vertical gap, holding the two address lines stacked. addr1Field and addr2Field are created
	 * only here, so setScheme depends on this having run.
	 */
	private JPanel getAddressPanel() {
		if (addressPanel == null) {
	        GridLayout layout = new GridLayout(0, 1, 0, 1);
	        addressPanel = new JPanel();
			addressPanel.setLayout(layout);
			addr1Field = new ValueLabel();
	        addr2Field = new ValueLabel();
	        addr1Field.setHighlight(0);
	        addr2Field.setHighlight(0);
			addressPanel.add(addr1Field);
			addressPanel.add(addr2Field);
			
		}
		return addressPanel;
	}

	/**
	 * Fills every value label from the scheme, or empties all ten when it is null. When the
	 * argument equals the stored scheme, the stored instance is kept and its values are shown
	 * again. Otherwise the argument replaces it, including a change to or from null. Every call
	 * rewrites all labels, even for an equal scheme.
	 */
	public void setScheme(Scheme scheme) {
		if (this.scheme == null || !this.scheme.equals(scheme)) {
			this.scheme = scheme;
		} else {
			scheme = this.scheme;
		}
		if (scheme == null) {
        	schemeField.setText(""); 
        	schemeCodeField.setText(""); 
        	adminField.setText(""); 
        	adminCodeField.setText(""); 
        	addr1Field.setText(""); 
        	addr2Field.setText(""); 
		 	emailField.setText("");
		 	siteField.setText("");
		 	telField.setText("");
		 	faxField.setText("");
		} else {
	    	schemeField.setText(scheme.getName()); 
	    	schemeCodeField.setText(scheme.getCode()); 
	    	adminField.setText(scheme.getAdministrator()); 
	    	adminCodeField.setText(scheme.getAdministratorCode()); 
	    	addr1Field.setText(scheme.getAddress1()); 
	    	addr2Field.setText(scheme.getAddress2()); 
       	 	emailField.setText(scheme.getEmailAddress());
       	 	siteField.setText(scheme.getWebsiteAddress());
       	 	telField.setText(scheme.getTelNumber());
       	 	faxField.setText(scheme.getFaxNumber());
		}
     }

	/**
	 * This method initializes emailField	
	 * 	
	 * @return ValueLabel	
	 */
	private ValueLabel getEmailField() {
		// Created once, with 30 columns and a hand cursor to show that it can be pressed.
		if (emailField == null) {
			emailField = new ValueLabel();
			emailField.setColumns(30);
			emailField.setHighlight(0);
			emailField.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			emailField.addMouseListener(new MouseAdapter() { 
				public void mousePressed(MouseEvent e) {
	                int button = e.getButton();
	                int clickCount = e.getClickCount();
	                // Only a single press of the left button acts, so the second press of a
	                // double-click does not open a second mail window. Where the desktop lacks a
	                // mail action, the press is ignored without any message.
	                if (button == MouseEvent.BUTTON1) {
	                    if (clickCount == 1 && Desktop.isDesktopSupported()
	                    		&& Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
	                        try { 
                        		Desktop.getDesktop().mail(new URI("mailto", emailField.getText(), null));
	                        } catch (Exception ex) {
	                            // Any failure, whether building the URI or launching the client,
	                            // is reported against this panel instead of escaping the mouse
	                            // handler.
	                            Application.showException(SchemeInfoPanel.this, "Failed to open mail client", ex, false);
	                        }
	                    }
	                }
				}
	        });
		}
		return emailField;
	}

	/**
	 * This method initializes siteField	
	 * 	
	 * @return ValueLabel	
	 */
	private ValueLabel getSiteField() {
		// Created once, with 20 columns and a hand cursor to show that it can be pressed.
		if (siteField == null) {
			siteField = new ValueLabel();
			siteField.setColumns(20);
		    siteField.setHighlight(0);
			siteField.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			siteField.addMouseListener(new MouseAdapter() { 
				public void mousePressed(MouseEvent e) {
	                int button = e.getButton();
	                int clickCount = e.getClickCount();
	                if (button == MouseEvent.BUTTON1) {
	                    // Empty or whitespace-only text is ignored, so only a non-blank address
	                    // reaches toWebUri.
	                    if (clickCount == 1 && siteField.getText().trim().length()>0) {
	                        try { 
	                        	// The site is opened only when the os.name property starts with
	                        	// Windows; on any other system the press does nothing.
	                        	if (System.getProperty("os.name").startsWith("Windows") ) {
	                        		URI site = toWebUri(siteField.getText());
	                        		if (site == null) {
	                        			Logger.getLogger("global").warning("Invalid web site address: " + siteField.getText());
	                        		} else {
	                        			// Sends the ASCII form of the URI, with non-ASCII
	                        			// characters percent-encoded, to the Windows URL handler
	                        			// as one element of the command array.
	                        			Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", site.toASCIIString()});
	                        		}
	                        	}
	                        } catch (IOException ex) {
	                	         // Only a failure to start the process is caught here, and it is
	                	         // just logged.
	                	         Logger.getLogger("global").warning(ex.getMessage());
	                        }
	                    }
	                }
				}
	        });
		}
		return siteField;
	}

	private static URI toWebUri(String address) {
		String text = address.trim();
		try {
			URI uri = new URI(text);
			if (uri.getScheme() == null) {
				uri = new URI("http://" + text);
			}
			String scheme = uri.getScheme();
			if ((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && uri.getHost() != null) {
				return uri;
			}
		} catch (URISyntaxException e) {
			// not a usable web address
		}
		return null;
	}

}
