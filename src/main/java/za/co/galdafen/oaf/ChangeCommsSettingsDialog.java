/*
 * A dialog for editing the data center host and proxy port held in a Settings object. On
 * construction it builds its panels, sizes and centres itself, and fills the fields from the
 * settings, unless it is running in a GUI designer. If either key is missing, it first writes
 * defaults to the settings. OK copies the trimmed fields back into the settings and disposes the
 * dialog; Cancel sets the shutDown flag and disposes it. Closing from the window frame disposes
 * the dialog without saving and without touching the flag.
 */
package za.co.galdafen.oaf;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Settings;

/**
 * Dialog to let the user choose the network options
 * 
 */
@Copyright("2006 Medical EDI Services")
class ChangeCommsSettingsDialog extends JDialog
{
    /**
     * May be null, in which case loading and saving the fields both do nothing.
     */
    private Settings            settings;

    private JLabel              hostLabel;

    private JLabel              portLabel;

    private JTextField          hostField;

    private JTextField          portField;

    /**
     * Set only through setShutDown, which Cancel calls. It stays false after OK, and also after
     * the window is closed from its frame.
     */
    private boolean             shutDown     = false;

    private JPanel              mainPanel    = null;

    private JPanel              centerPanel  = null;

    private JPanel              southPanel   = null;

    private JPanel              buttonPanel  = null;

    private JButton             okButton     = null;

    private JButton             cancelButton = null;

    private ActionListener      actionListener = null;

    public ChangeCommsSettingsDialog(Frame owner, boolean modal, Settings settings) throws HeadlessException
    {
        super(owner, modal);
        this.settings = settings;
        initialize();
    }

    public ChangeCommsSettingsDialog(Frame owner, Settings settings) throws HeadlessException
    {
        super(owner);
        this.settings = settings;
        initialize();
    }

    /**
     * This method initializes this
     */
    private void initialize()
    {
        setTitle(Messages.getString("CommunicationSettings"));
        // Closing from the frame bypasses the shared button listener, so nothing is saved and
        // isShutDown still returns false.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setContentPane(getMainPanel());
        // pack sizes the dialog from the panels built just before. It comes before centring so the
        // location is worked out from the final size.
        pack();
        setLocationRelativeTo(getParent());
        // Runs after the fields exist, since getMainPanel has already created them through the
        // panel builders.
        refresh();
    }

    private void refresh()
    {
        // Skipped in a GUI designer, so no settings are read and no defaults are written while the
        // form is being edited.
        if (!Beans.isDesignTime())
        {
            updateFieldsFromModel();
        }
    }

    public void updateFieldsFromModel()
    {
        if (settings != null)
        {
            // If either key is missing, both are replaced with defaults, which overwrites the one
            // that was present.
            if (settings.getInt("dataCenter.ProxyPort") == null
                    || settings.getString("dataCenter.Host") == null)
            {
                setDefaultSettings();
            }

            getPortField().setText(Integer.toString(settings
                    .getInt("dataCenter.ProxyPort"), 55055));
            getHostField().setText(settings.getString("dataCenter.Host"));
        }
    }

    public void updateModelFromFields()
    {
        if (settings != null)
        {
            // parseInt runs before anything is stored. A non-numeric port therefore throws before
            // either key changes, because the host line is never reached.
            settings.putInt("dataCenter.ProxyPort", Integer
                    .parseInt(getPortField().getText().trim()));
            // The host is stored as typed after trimming, with no check of its content.
            settings.putString("dataCenter.Host", getHostField().getText().trim());
        }
    }

    /**
     * This method initializes mainPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getMainPanel()
    {
        if (mainPanel == null)
        {
            mainPanel = new JPanel();
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            mainPanel.setLayout(new BorderLayout(3, 3));
            mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
            mainPanel.add(getSouthPanel(), BorderLayout.SOUTH);
        }
        return mainPanel;
    }

    /**
     * This method initializes centerPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getCenterPanel()
    {
        if (centerPanel == null)
        {
            // Two-column grid: labels go in column 0 and fields in column 1, with host on row 0
            // and port on row 1. Every cell is anchored left at its natural size with a 2-pixel
            // gap on each side, and all four constraints share this one Insets.
            Insets insets = new Insets(2, 2, 2, 2);

            centerPanel = new JPanel();
            centerPanel.setLayout(new GridBagLayout());

            GridBagConstraints hostLabelConstraints = new GridBagConstraints();
            hostLabelConstraints.gridx = 0;
            hostLabelConstraints.gridy = 0;
            hostLabelConstraints.insets = insets;
            hostLabelConstraints.fill = GridBagConstraints.NONE;
            hostLabelConstraints.anchor = GridBagConstraints.WEST;

            GridBagConstraints hostFieldConstraints = new GridBagConstraints();
            hostFieldConstraints.gridx = 1;
            hostFieldConstraints.gridy = 0;
            hostFieldConstraints.insets = insets;
            hostFieldConstraints.fill = GridBagConstraints.NONE;
            hostFieldConstraints.anchor = GridBagConstraints.WEST;

            GridBagConstraints portLabelConstraints = new GridBagConstraints();
            portLabelConstraints.gridx = 0;
            portLabelConstraints.gridy = 1;
            portLabelConstraints.insets = insets;
            portLabelConstraints.fill = GridBagConstraints.NONE;
            portLabelConstraints.anchor = GridBagConstraints.WEST;

            GridBagConstraints portFieldConstraints = new GridBagConstraints();
            portFieldConstraints.gridx = 1;
            portFieldConstraints.gridy = 1;
            portFieldConstraints.insets = insets;
            portFieldConstraints.fill = GridBagConstraints.NONE;
            portFieldConstraints.anchor = GridBagConstraints.WEST;

            hostLabel = new JLabel();
            hostLabel.setText("DataCenter Host");

            portLabel = new JLabel();
            portLabel.setText("DataCenter Port");

            centerPanel.add(hostLabel, hostLabelConstraints);
            centerPanel.add(getHostField(), hostFieldConstraints);
            centerPanel.add(portLabel, portLabelConstraints);
            centerPanel.add(getPortField(), portFieldConstraints);
        }
        return centerPanel;
    }

    /**
     * This method initializes southPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getSouthPanel()
    {
        if (southPanel == null)
        {
            southPanel = new JPanel();
            // The panel is not made a focus cycle root, so tabbing moves on from the buttons back
            // into the fields above.
            southPanel.setFocusCycleRoot(false);
            southPanel.setLayout(new BorderLayout(3, 3));
            southPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            southPanel.add(getButtonPanel(), BorderLayout.CENTER);
        }
        return southPanel;
    }

    /**
     * This method initializes buttonPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getButtonPanel()
    {
        if (buttonPanel == null)
        {
            buttonPanel = new JPanel();
            JPanel panel = new JPanel();
            // One row with as many columns as buttons gives OK and Cancel equal widths. The outer
            // panel's default flow layout then centres the pair at its preferred size.
            panel.setLayout(new GridLayout(1, 0, 3, 3));
            panel.add(getOkButton());
            panel.add(getCancelButton());

            buttonPanel.add(panel);
        }
        return buttonPanel;
    }

    /**
     * This method initializes okButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getOkButton()
    {
        if (okButton == null)
        {
            okButton = new JButton();
            okButton.setText(Messages.getString("Ok"));
            okButton.setMnemonic('o');
            // OK and Cancel share one listener, which tells them apart by comparing the event
            // source with okButton.
            okButton.addActionListener(getActionListener());
        }

        return okButton;
    }

    /**
     * This method initializes the listener shared by the ok and cancel buttons
     * 
     * @return java.awt.event.ActionListener
     */
    private ActionListener getActionListener()
    {
        if (actionListener == null)
        {
            actionListener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // OK and Cancel share this listener. Anything that is not OK, including
                    // Cancel, marks shutDown, and the dialog is disposed in both cases, unless the
                    // port entered with OK is not a number.
                    if (e.getSource() == okButton)
                    {
                        try
                        {
                            updateModelFromFields();
                        }
                        catch (NumberFormatException exc)
                        {
                            // The dialog stays open so the port can be corrected, and the host is
                            // not saved either.
                            JOptionPane.showMessageDialog(ChangeCommsSettingsDialog.this,
                                    "DataCenter Port must be a number", getTitle(),
                                    JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }
                    else
                    {
                        setShutDown(true);
                    }

                    dispose();
                }
            };
        }
        return actionListener;
    }

    /**
     * This method initializes cancelButton
     * 
     * @return javax.swing.JButton
     */
    private JButton getCancelButton()
    {
        if (cancelButton == null)
        {
            cancelButton = new JButton();
            cancelButton.setText(Messages.getString("Cancel"));
            cancelButton.setMnemonic('c');
            cancelButton.addActionListener(getActionListener());
        }
        return cancelButton;
    }

    /**
     * This method initializes portField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getPortField()
    {
        if (portField == null)
        {
            // The 10 columns set only the preferred width; longer text is still accepted and
            // scrolls inside the field.
            portField = new JTextField(10);
        }

        return portField;
    }

    /**
     * This method initializes hostField
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getHostField()
    {
        if (hostField == null)
        {
            hostField = new JTextField(10);
        }

        return hostField;
    }

    public void setSettings(Settings settings)
    {
        // Replaces the model and reloads the fields at once, writing defaults into the new
        // settings if a key is missing. Unlike refresh, this path does not skip the load at design
        // time.
        this.settings = settings;
        updateFieldsFromModel();
    }

    public Settings getSettings()
    {
        return this.settings;
    }

    private void setDefaultSettings()
    {
        // Reached only from updateFieldsFromModel after its null check, so settings is non-null
        // here.
        String hostName = null;
        try
        {
            // Uses this machine's host name as the default host, or localhost when the local host
            // cannot be resolved. The port default written below is 55055.
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException exc)
        {
            hostName = "localhost";
        }
        settings.putString("dataCenter.Host", hostName);
        settings.putInt("dataCenter.ProxyPort", 55055);
    }

    public boolean isShutDown()
    {
        return shutDown;
    }

    public void setShutDown(boolean shutDown)
    {
        this.shutDown = shutDown;
    }
}
