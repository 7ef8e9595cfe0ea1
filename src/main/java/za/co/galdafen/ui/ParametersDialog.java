/*
 * Lets the user view and edit the local server host and port held in Parameters, in a modal
 * dialog. The constructor builds a two-field SpringLayout form above a Close/Save button row, then
 * refresh fills the fields from stored values or defaults. Each field's check writes non-blank
 * text back into Parameters: silently when focus leaves the field, and with error messages when
 * Enter is pressed. Save re-runs both checks with messages, adds defaults for a few other keys,
 * and writes the file. Closing asks about unsaved changes when Parameters reports itself dirty.
 */
package za.co.galdafen.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Displays a dialog where the user can view and change the local server configuration parameters.
 */
class ParametersDialog extends JDialog {

    private JTextField localServerHostText;

    private JTextField localServerPortText;

    public ParametersDialog() {
        super();
        setTitle("GaldaFen Configuration");
        setModal(true);
        // The frame's own close is disabled so the window button goes through closeWindow, which
        // can keep the dialog open on Cancel or when saving fails.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
             */
            @Override
            public void windowClosing(WindowEvent e) {
                if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                    closeWindow();
                }
            }
        });

        getContentPane().setLayout(new BorderLayout());

        JPanel panel = new JPanel();
        getContentPane().add(panel, BorderLayout.CENTER);

        SpringLayout centreLayout = new SpringLayout();
        panel.setLayout(centreLayout);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JLabel label = new JLabel("Local (Practice) Server");
        panel.add(label);
        centreLayout.putConstraint(SpringLayout.NORTH, label, 0, SpringLayout.NORTH, panel);
        centreLayout.putConstraint(SpringLayout.WEST, label, 0, SpringLayout.WEST, panel);

        // Sized for 15 columns; the pack call below takes the dialog's width from this.
        localServerHostText = new JTextField(15);
        // The check passes showError false, which always returns true, so focus is never held in
        // the field; it only stores a non-blank value.
        localServerHostText.setInputVerifier(new InputVerifier() {
            /*
             * (non-Javadoc)
             * 
             * @see javax.swing.InputVerifier#verify(javax.swing.JComponent)
             */
            @Override
            public boolean verify(JComponent input) {
                return validateLocalServerHost(false);
            }
        });
        // Enter runs the same check with messages, so a blank entry is reported at once.
        localServerHostText.addActionListener(new ActionListener() {
            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent e) {
                validateLocalServerHost(true);
            }
        });
        panel.add(localServerHostText);
        // The host field sits level with the label, 2 pixels to its right.
        centreLayout.putConstraint(SpringLayout.NORTH, localServerHostText, 0, SpringLayout.NORTH,
                label);
        centreLayout.putConstraint(SpringLayout.WEST, localServerHostText, 2, SpringLayout.EAST,
                label);

        JLabel portLabel = new JLabel("Local Server Port");
        panel.add(portLabel);
        // The port row starts 2 pixels below the host field and is left-aligned with the first
        // label.
        centreLayout.putConstraint(SpringLayout.NORTH, portLabel, 2, SpringLayout.SOUTH,
                localServerHostText);
        centreLayout.putConstraint(SpringLayout.WEST, portLabel, 0, SpringLayout.WEST, label);

        localServerPortText = new JTextField(5);
        localServerPortText.setInputVerifier(new InputVerifier() {
            /*
             * (non-Javadoc)
             * 
             * @see javax.swing.InputVerifier#verify(javax.swing.JComponent)
             */
            @Override
            public boolean verify(JComponent input) {
                return validateLocalServerPort(false);
            }
        });
        localServerPortText.addActionListener(new ActionListener() {
            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent e) {
                validateLocalServerPort(true);
            }
        });
        panel.add(localServerPortText);
        centreLayout.putConstraint(SpringLayout.NORTH, localServerPortText, 0, SpringLayout.NORTH,
                portLabel);
        // The port field's left edge is pinned to the host field's, so the two fields line up in
        // one column.
        centreLayout
                .putConstraint(SpringLayout.WEST, localServerPortText, 0, SpringLayout.WEST,
                        localServerHostText);

        // bottom of panel follows the port field
        centreLayout.putConstraint(SpringLayout.SOUTH, panel, 0, SpringLayout.SOUTH, localServerPortText);
        // right edge of panel follows the host field
        centreLayout.putConstraint(SpringLayout.EAST, panel, 0, SpringLayout.EAST, localServerHostText);

        JPanel buttonPanel = new JPanel();
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(new ButtonAreaLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JButton button = new JButton("Close");
        // Alt+C triggers Close, and Alt+S below triggers Save.
        button.setMnemonic('c');
        button.addActionListener(new ActionListener() {
            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent e) {
                closeWindow();
            }
        });
        buttonPanel.add(button);

        // The same variable is reused for the second button after the first has been added.
        button = new JButton("Save");
        button.setMnemonic('s');
        button.addActionListener(new ActionListener() {
            /*
             * (non-Javadoc)
             * 
             * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed(ActionEvent e) {
                saveConfiguration();
            }
        });
        buttonPanel.add(button);

        setResizable(false);
        // Packing after all constraints are set gives the dialog its size; setResizable(false)
        // keeps that size.
        pack();

        // A null reference centres the dialog on the screen.
        setLocationRelativeTo(null);

        // Runs last because it writes into both text fields.
        refresh();
    }

    private void refresh() {
        // A missing or empty stored host falls back to this machine's host name, or to "" if that
        // cannot be resolved, which Save then rejects as blank.
        String localServerHost = Parameters.getString("Comms.LocalServerHost");
        if (localServerHost == null || localServerHost.length() == 0) {
            try {
                localServerHost = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                localServerHost = "";
            }
        }
        localServerHostText.setText(localServerHost);

        // With no stored port the field shows 55055; refresh stores neither default, so they reach
        // Parameters only when a check runs.
        Integer localServerPort = Parameters.getInt("Comms.LocalServerPort");
        if (localServerPort == null) {
            localServerPort = new Integer(55055);
        }

        localServerPortText.setText(localServerPort.toString());
    }

    /**
     * The text is trimmed first, so "  db1 " is stored as "db1". With showError true a blank field
     * is reported, focus returns to it and false is returned; in the silent mode a blank field
     * stores nothing and still passes.
     */
    protected boolean validateLocalServerHost(boolean showError) {
        String hostText = localServerHostText.getText().trim();

        if (showError && hostText.length() == 0) {
            JOptionPane.showMessageDialog(this, "Local Server Name cannot be blank.", "Validation Error",
                    JOptionPane.ERROR_MESSAGE);
            localServerHostText.requestFocus();
            return false;
        }

        if (hostText.length() > 0) {
            Parameters.putString("Comms.LocalServerHost", hostText);
        }

        return true;
    }

    /**
     * Same rules as the host check, but the port text is parsed with new Integer, so non-numeric
     * text is not stored, and fails the check when showError is true.
     */
    protected boolean validateLocalServerPort(boolean showError) {
        // Trimming lets "55055 " parse as 55055; any value that fits an int is accepted, while
        // text too large for an int, such as "99999999999", fails like non-numeric text.
        String portText = localServerPortText.getText().trim();

        if (showError && portText.length() == 0) {
            JOptionPane.showMessageDialog(this, "Local Server Port cannot be blank.", "Validation Error",
                    JOptionPane.ERROR_MESSAGE);
            localServerPortText.requestFocus();
            return false;
        }

        if (portText.length() > 0) {
            Integer port;
            try {
                port = new Integer(portText);
            } catch (NumberFormatException e) {
                if (showError) {
                    JOptionPane.showMessageDialog(this, "Local Server Port must be a number.", "Validation Error",
                            JOptionPane.ERROR_MESSAGE);
                    localServerPortText.requestFocus();
                }
                // Like a blank host, the silent check on focus loss lets the field go (nothing is
                // stored), so Save and Close still work and Save reports the text.
                return !showError;
            }
            // Only a successfully parsed number is stored.
            Parameters.putInt("Comms.LocalServerPort", port);
        }

        return true;
    }

    /**
     * With unsaved changes, Cancel or dismissing the prompt keeps the dialog open, Yes closes only
     * if saving succeeds, and No falls out of the switch and closes without saving.
     */
    private void closeWindow() {
        if (Parameters.isDirty()) {
            int option = JOptionPane.showConfirmDialog(this, "Do you want to save your changes?", "Save Changes",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

            switch (option) {
            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
                return;
            case JOptionPane.YES_OPTION:
                if (!saveConfiguration()) {
                    return;
                }
            }
        }

        // Hiding a modal dialog returns control to the caller of setVisible(true); dispose then
        // releases its window resources.
        setVisible(false);
        dispose();
    }

    private boolean saveConfiguration() {
        // The checks also write the current field values into Parameters, so the host used for the
        // alias below is the one just entered.
        if (!validateAll()) {
            return false;
        }

        // These defaults are set only when the key is absent, so existing values are kept.
        if (Parameters.getBoolean("FullScreen") == null) {
            Parameters.putBoolean("FullScreen", Boolean.FALSE);
        }

        if (Parameters.getString("Cache.LocalServerDriver") == null) {
            Parameters.putString("Cache.LocalServerDriver", "org.postgresql.Driver");
        }
        if (Parameters.getString("Cache.LocalServerAlias") == null) {
            Parameters.putString("Cache.LocalServerAlias", "jdbc:postgresql://"
                    + Parameters.getString("Comms.LocalServerHost"));
        }

        try {
            Parameters.save();
        } catch (IOException e) {
            // The user sees a message, the exception goes to the log, and false keeps closeWindow
            // from closing the dialog.
            JOptionPane.showMessageDialog(this, "An error occurred while writing the configuration file: \n\n",
                    "Error", JOptionPane.ERROR_MESSAGE);
            LogUtils.logException(e);
            return false;
        }

        return true;
    }

    private boolean validateAll() {
        // The && stops at the first failure, so the port is neither checked nor stored when the
        // host is blank, and only one error shows at a time.
        return validateLocalServerHost(true) && validateLocalServerPort(true);
    }

    public static void main(String[] args) {
        try {
            // Any failure to set the system look and feel is ignored and the default look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception excp) {
        }

        // Because the dialog is modal, this call blocks until it is hidden.
        new ParametersDialog().setVisible(true);

        // Ends the program once the dialog has been dismissed.
        System.exit(0);
    }
}
