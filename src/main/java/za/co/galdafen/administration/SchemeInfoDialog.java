/*
 * Lets the user edit the address and contact details of one medical scheme in a modal dialog and
 * save them. The constructor builds the fields, fills them from the scheme with refresh, then
 * sizes the window. Each field's InputVerifier copies its trimmed text into the shared Scheme
 * object when focus leaves it. OK runs all six copy steps again through validateAll and then asks
 * the scheme to write itself; Cancel only closes the window. The email check is the only step that
 * can refuse a value, so it is the only one that can hold focus or stop a save.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.validator.EmailValidator;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.validation.ValidationException;

public class SchemeInfoDialog extends JDialog
{
    private JPanel mainPanel = null;
    private Scheme scheme;
    
    /**
     * @param s the scheme to edit
     */
    public SchemeInfoDialog(Scheme s)
    {
        // Modal and owned by the application's main frame, so the rest of the application is
        // blocked until this dialog is disposed.
        super(GaldaFen.getMainFrame(), true);
        this.scheme = s;
        setTitle("Update Scheme Details");
        // The order matters: initialize creates the text fields, refresh fills them from the
        // scheme, and pack then sizes the window to the filled components.
        initialize();
        refresh();
        pack();
        setLocationRelativeTo(getParent());
    }
    /**
     * This method initializes this
     */
    private void initialize()
    {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        // Runs after the constructor's setTitle, so this is the title the dialog shows.
        setTitle("Scheme Maintenance"); 
        setModal(true);
        // Must be created before getMainPanel runs, because the scheme row of the main panel adds
        // this label.
        schemeValueLabel = new ValueLabel();
        schemeValueLabel.setText(scheme.getName());
        // set the content pane
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new BorderLayout(2, 2));
        jPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        setContentPane(jPanel);
        // add components to the content pane
        jPanel.add(getMainPanel(), BorderLayout.CENTER);
        jPanel.add(getButtonsPanel(), BorderLayout.SOUTH);
    }

    /**
     * This method initializes mainPanel
     * 
     * @return the main panel
     */
    private JPanel getMainPanel()
    {
        // Built once and reused; later calls return the same panel.
        if (mainPanel == null)
        {
            mainPanel = new JPanel();
            mainPanel.setLayout(new ColumnLayout(1));
            // add components to the main panel
            JPanel schemePanel = new JPanel();
            // Two columns, so the caption and the scheme name sit side by side.
            schemePanel.setLayout(new ColumnLayout(2, 3, 3));
            schemePanel.add(new FieldLabel("Scheme:"));
            schemePanel.add(schemeValueLabel);
            mainPanel.add(schemePanel);
            FieldLabel jSchemeAddressCaption = new FieldLabel(Strings.getString("schemeAddress")); 
            mainPanel.add(jSchemeAddressCaption);
            JPanel jPanel2 = new JPanel();
            mainPanel.add(jPanel2);
            // One column, so the two address lines stack under the address caption.
            jPanel2.setLayout(new ColumnLayout(1, 3, 3));
            jPanel2.add(getSchemeAddr1Text());
            jPanel2.add(getSchemeAddr2Text());
            JPanel contactDetailsPanel = new JPanel();
            FieldLabel jFieldLabel1 = new FieldLabel("Contact Details:");
            mainPanel.add(jFieldLabel1);
            mainPanel.add(contactDetailsPanel);
            // Two columns, so each caption added below sits to the left of its text field.
            contactDetailsPanel.setLayout(new ColumnLayout(2, 3, 3));
            contactDetailsPanel.add(new JLabel(Strings.getString("schemePhone")));
            contactDetailsPanel.add(getSchemePhoneText());
            contactDetailsPanel.add(new JLabel(Strings.getString("schemeFax")));
            contactDetailsPanel.add(getSchemeFaxText());
            contactDetailsPanel.add(new JLabel(Strings.getString("schemeEmail")));
            contactDetailsPanel.add(getSchemeEmailText());
            contactDetailsPanel.add(new JLabel(Strings.getString("schemeURL")));
            contactDetailsPanel.add(getSchemeURLText());
        }
        return mainPanel;
    }

    /**
     * This method creates the buttons panel
     * 
     * @return the buttons panel
     */
    private JPanel getButtonsPanel()
    {
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new ButtonAreaLayout());
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // add components to the buttons panel
        final JButton okButton = new JButton("Ok");       
        okButton.setMnemonic('o');
        // When OK takes focus, the focused field's verifier runs first; an invalid email keeps
        // focus and the click has no effect.
        okButton.setVerifyInputWhenFocusTarget(true);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Runs every field step again, so values typed into a field that never lost focus
                // still reach the scheme before it is written.
                if (validateAll())
                {
                    try
                    {
                        // The dialog closes only if the write succeeds; a ValidationException
                        // shows its message, a CacheException is shown as an error, and in both
                        // cases the dialog stays open for correction.
                        scheme.write();
                        dispose();
                    }
                    catch (ValidationException exception)
                    {
                        GaldaFen.showValidationError(exception.getMessage());
                    }
                    catch (CacheException exception)
                    {
                        GaldaFen.showException(exception);
                    }
                }
            }
        });
        buttonsPanel.add(okButton);
        final JButton cancelButton = new JButton("Cancel");       
        cancelButton.setMnemonic('c');
        // Lets Cancel be clicked even while the focused field holds an invalid email address.
        cancelButton.setVerifyInputWhenFocusTarget(false);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Writes nothing, but values that verifiers have already copied into the scheme
                // object stay in it.
                dispose();
            }

        });
        buttonsPanel.add(cancelButton);
        return buttonsPanel;
    }

    /**
     * This method initializes schemeAddr1Text
     * 
     * @return the first address line field
     */
    private JTextField getSchemeAddr1Text()
    {
        if(schemeAddr1Text == null)
        {
            schemeAddr1Text = new JTextField();
            schemeAddr1Text.setColumns(40);
            // Returning true from the verifier lets focus leave; the verifier is also where the
            // text is copied into the scheme.
            schemeAddr1Text.setInputVerifier(new InputVerifier()
            {
                public boolean verify(JComponent input)
                {                    return validateAddr1();
                }
            });
        }
        return schemeAddr1Text;
    }

    /**
     * This method initializes schemeAddr2Text
     * 
     * @return the second address line field
     */
    private JTextField getSchemeAddr2Text()
    {
        if(schemeAddr2Text == null)
        {
            schemeAddr2Text = new JTextField();
            schemeAddr2Text.setColumns(40);
            schemeAddr2Text.setInputVerifier(new InputVerifier()
            {
                public boolean verify(JComponent input)
                {
                    return validateAddr2();
                }
            });
        }
        return schemeAddr2Text;
    }

    /**
     * This method initializes schemePhoneText
     * 
     * @return the phone field
     */
    private JTextField getSchemePhoneText()
    {
        if(schemePhoneText == null)
        {
            schemePhoneText = new JTextField();
            schemePhoneText.setColumns(12);
            schemePhoneText.setInputVerifier(new InputVerifier()
            {
                public boolean verify(JComponent input)
                {
                    return validatePhone();
                }
            });
        }
        return schemePhoneText;
    }

    /**
     * This method initializes schemeFaxText
     * 
     * @return the fax field
     */
    private JTextField getSchemeFaxText()
    {
        if(schemeFaxText == null)
        {
            schemeFaxText = new JTextField();
            schemeFaxText.setColumns(12);
            schemeFaxText.setInputVerifier(new InputVerifier()
            {
                public boolean verify(JComponent input)
                {
                    return validateFax();
                }
            });
        }
        return schemeFaxText;
    }

    /**
     * This method initializes schemeEmailText
     * 
     * @return the e-mail field
     */
    private JTextField getSchemeEmailText()
    {
        if(schemeEmailText == null)
        {
            schemeEmailText = new JTextField();
            schemeEmailText.setColumns(40);
            // Unlike the other fields, this verifier can return false and keep focus in the field.
            schemeEmailText.setInputVerifier(new InputVerifier()
            {
                public boolean verify(JComponent input)
                {
                    return validateEmail(false);
                }
            });
            schemeEmailText.putClientProperty("infotext", "NameInfoText");
        }
        return schemeEmailText;
    }
    /**
     * This method initializes schemeURLText
     * 
     * @return the website field
     */
    private JTextField getSchemeURLText()
    {
        if(schemeURLText == null)
        {
            schemeURLText = new JTextField();
            schemeURLText.setColumns(40);
            schemeURLText.setInputVerifier(new InputVerifier()
            {
                public boolean verify(JComponent input)
                {
                    return validateURL(false);
                }
            });
        }
        return schemeURLText;
    }

    // Field validation: each method stores the trimmed field value in the scheme
    private boolean validateAddr1()
    {
        scheme.setAddress1(schemeAddr1Text.getText().trim());
        return true;
    }

    private boolean validateAddr2()
    {
        scheme.setAddress2(schemeAddr2Text.getText().trim());
        return true;
    }

    private boolean validatePhone()
    {
        scheme.setTelNumber(schemePhoneText.getText().trim());
        return true;
    }

    private boolean validateFax()
    {
        scheme.setFaxNumber(schemeFaxText.getText().trim());
        return true;
    }

    private boolean validateEmail(boolean process)
    {
        // A blank or whitespace-only entry is accepted and stored as an empty string; only
        // non-blank text goes to EmailValidator, e.g. "abc" is refused with a message and nothing
        // is stored.
        if(schemeEmailText.getText() != null  && schemeEmailText.getText().trim().length() > 0 && 
        !EmailValidator.getInstance().isValid(schemeEmailText.getText()))
        {
            GaldaFen.showValidationError("Please enter a valid Email Address");
            return false;
        }
        // Reached only when the text is blank or passed the check; the stored value is trimmed.
        scheme.setEmailAddress(schemeEmailText.getText().trim());
        return true;
    }
    private boolean validateURL(boolean process)
    {
        scheme.setWebsiteAddress(schemeURLText.getText().trim());
        return true;
    }
    private final void refresh()
    {
        // Needs initialize to have run first, since the text fields exist only after getMainPanel
        // has built them.
        schemeAddr1Text.setText(scheme.getAddress1());
        schemeAddr2Text.setText(scheme.getAddress2());
        schemeEmailText.setText(scheme.getEmailAddress());
        schemePhoneText.setText(scheme.getTelNumber());
        schemeFaxText.setText(scheme.getFaxNumber());
        schemeURLText.setText(scheme.getWebsiteAddress());
    }

    private boolean validateAll()
    {
        // The && chain stops at the first false, so if the email is refused the website step does
        // not run and the website is not copied into the scheme.
        boolean validated = validateAddr1() &&
                            validateAddr2() &&
                            validatePhone() &&
                            validateFax() &&
                            validateEmail(true) &&
                            validateURL(true);
        if(!validated)
            return false;
        return true;
    }
    private JTextField schemeAddr1Text;
    private JTextField schemeAddr2Text;
    private JTextField schemePhoneText;
    private JTextField schemeFaxText;
    private JTextField schemeEmailText;
    private JTextField schemeURLText;
    private ValueLabel schemeValueLabel;
  }
