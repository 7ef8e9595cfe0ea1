/*
 * Dialog that hosts an AlertUserSettingsPanel above an OK/Cancel button row. Every panel and
 * button is created lazily by its getter, and getMainPanel pulls the whole tree together when
 * initialize sets the content pane. OK commits the panel's settings and then disposes the dialog.
 * Cancel and the window's close control dispose it without committing.
 */
package za.co.galdafen.oaf.components.alert;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;

public class UserAlertConfigDialog extends JDialog {

	private JPanel mainPanel;
    private JPanel centerPanel;
    private JPanel southPanel;

	private JPanel buttonPanel;

    private AlertUserSettingsPanel alertUserSettingsPanel;

    private JButton okButton = null;
	private JButton cancelButton = null;

	public UserAlertConfigDialog(Frame owner) throws HeadlessException {
		super(owner);
		initialize();
	}

	public UserAlertConfigDialog(Window owner) {
		super(owner);
		initialize();
	}

	/**
	 * Initializes this dialog.
	 */
	private void initialize() {
		this.setTitle(za.co.galdafen.oaf.Messages.getString("UserAlertConfigDialog.Title")); //$NON-NLS-1$
		// Closing through the window frame disposes the dialog without calling commit, just as
		// Cancel does.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setContentPane(getMainPanel());
		// Packing must follow setContentPane so the size fits the panels, and centring on the
		// owner must follow packing so it uses that final size.
		this.pack();
		this.setLocationRelativeTo(getOwner());
	}

    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            BorderLayout borderLayout = new BorderLayout();
            borderLayout.setHgap(3);
            borderLayout.setVgap(3);
            mainPanel.setBorder(BorderFactory
                    .createEmptyBorder(5, 5, 5, 5));
            mainPanel.setLayout(borderLayout);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
            mainPanel.add(getSouthPanel(), BorderLayout.SOUTH);
        }
        return mainPanel;
    }


    /**
     * Wraps the settings panel in a BorderLayout centre slot so it takes all the space above the
     * buttons.
     */
    private JPanel getCenterPanel() {
        if (centerPanel == null) {
            centerPanel = new JPanel();
            BorderLayout borderLayout2 = new BorderLayout();
            borderLayout2.setVgap(1);
            centerPanel.setLayout(borderLayout2);
            centerPanel.add(getAlertUserSettingsPanel(), BorderLayout.CENTER);
        }
        return centerPanel;
    }

    private AlertUserSettingsPanel getAlertUserSettingsPanel() {
    	if (alertUserSettingsPanel == null) {
    		alertUserSettingsPanel = new AlertUserSettingsPanel();
    	}
		return alertUserSettingsPanel;
	}

	private JPanel getSouthPanel() {
        if (southPanel == null) {
            southPanel = new JPanel();
            southPanel.setFocusCycleRoot(false);
            BorderLayout borderLayout1 = new BorderLayout();
            borderLayout1.setHgap(3);
            borderLayout1.setVgap(3);
            southPanel.setLayout(borderLayout1);
            southPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            southPanel.add(getButtonPanel(), BorderLayout.CENTER);
        }
        return southPanel;
    }

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			// ButtonAreaLayout arranges the buttons in the order they are added, OK then Cancel.
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText(za.co.galdafen.oaf.Messages.getString("Ok")); //$NON-NLS-1$
			okButton.setMnemonic('o');
			okButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
				    // The field is read directly. It is already set, because getCenterPanel
				    // created the panel while initialize built the content pane, before any click
				    // can happen. Commit runs before dispose so the settings are saved while the
				    // panel still exists.
				    alertUserSettingsPanel.commit();
					dispose();

				}
			});
		}
		return okButton;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText(za.co.galdafen.oaf.Messages.getString("Cancel")); //$NON-NLS-1$
			cancelButton.setMnemonic('c');
			cancelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Discards any edits, since commit is never called on this path.
					dispose();
				}
			});
		}
		return cancelButton;
	}

}
