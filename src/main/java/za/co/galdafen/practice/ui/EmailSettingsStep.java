/*
 * Email settings step. accept commits the panel, writes the practice settings, and then returns to
 * the parent step; if either of the first two fails, the step stays open. The test action sends a
 * message on a SwingWorker while a small non-modal dialog animates. A callback adapter collects a
 * result text, which is shown once the send finishes unless it was cancelled. activate raises a
 * shared alert when galdafen.ini holds mail overrides, and deactivate removes it. getUI creates
 * the panel, so it must run before accept, activate's deferred call, or a test send.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.event.ConnectionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.plaf.FontUIResource;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.icon.EmptyIcon;
import org.jdesktop.swingx.painter.BusyPainter;

import za.co.galdafen.oaf.ActionGroup;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.Task;
import za.co.galdafen.oaf.UIStep;
import za.co.galdafen.oaf.actions.AcceptStepAction;
import za.co.galdafen.oaf.actions.DiscardStepAction;
import za.co.galdafen.oaf.alerts.Alert;
import za.co.galdafen.oaf.alerts.AlertManager;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.services.messaging.EmailUtils;
import za.co.galdafen.ui.AbstractUIStep;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationException;

/**
 * Step for editing email settings. It also offers a test send and warns when mail settings are
 * overridden in galdafen.ini.
 */
final class EmailSettingsStep extends AbstractUIStep {

    /**
     * Created lazily in getUI. accept, activate and the test action all use it without checking
     * for null.
     */
    private EmailSettingsPanel ui;

    /**
     * Built at most once and reused. It is added on each activation that finds overrides and
     * removed on deactivation.
     */
    private Alert alert;

    class TestEmailAction extends AbstractAction {
        /**
         * Kept so that a second click cancels a send that is still running before starting a new
         * one.
         */
        SwingWorker<Void, Void> worker;

        private class SettingsCallBackAdapter implements EmailUtils.EmailCallback {
            /**
             * Stays at this default if no delivery callback fires, for example when send ends
             * without reporting.
             */
            private String message = "Failed to send email";

            public SettingsCallBackAdapter() {
            }

            public void connected(ConnectionEvent e) {
            }

            public void disconnected(ConnectionEvent e) {
            }

            public void closed(ConnectionEvent e) {
            }


            public void messageDelivered(Address[] validAddresses) {
                // Reports only the first accepted address.
                message = "The test email was sent to " + validAddresses[0];
            }

            public void messageNotDelivered(Message message) {
                try {
                    // Names only the first recipient. If the recipients cannot be read, the
                    // MessagingException text is shown instead.
                    this.message = "Not Delivered to " + message.getAllRecipients()[0];
                } catch (MessagingException e) {
                    this.message  = "Not Delivered " + e.getMessage();
                }
            }

            public void messagePartiallyDelivered(Message message, Address[] validSent, Address[] validUnsent, Address[] invalid) {
                this.message = "Part Delivered";
            }
            public String getMessage() {
                return message;
            }
        }

        public TestEmailAction() {
            // The HTML label underlines the e, which matches the VK_E mnemonic.
            super("<b>T<u>e</u>st</b> Email");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
        }

        public void actionPerformed(ActionEvent e) {
            EmailUtils.EmailMessage msg = new EmailUtils.EmailMessage();
            msg.setBody("Your GaldaFen email test was successfull");
            msg.setContentType(EmailUtils.EmailMessage.ContentType.PLAIN_TEXT);
            msg.setSubject("GaldaFen email test message");
            // The test goes to the address held in the panel's settings, so it checks the settings
            // the panel returns before accept has run.
            msg.addRecipient(ui.getEmailSettings().getEmailAddress());

            try {
                final JDialog waitDlg = buildWaitDialog();

                final EmailUtils.EmailSender sender = EmailUtils.createSender(ui.getEmailSettings(), msg);
                final SettingsCallBackAdapter settingsCallBackAdapter = new SettingsCallBackAdapter();
                // Cancels the previous send, so only the newest worker's result is reported.
                if (worker != null) {
                    worker.cancel(true);
                }
                worker = new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        sender.send(settingsCallBackAdapter);
                        return null;
                    }

                    @Override
                    protected void done() {
                        // done runs on the event thread, so the dialog is closed and the message
                        // shown there. A cancelled worker shows nothing.
                        waitDlg.dispose();
                        if (!worker.isCancelled()) {
                            Application.showInformation(settingsCallBackAdapter.getMessage(), "Email Test");
                        }
                    }

                };

                // If the user closes the wait dialog while sending, the worker is cancelled. When
                // done() disposes the dialog itself, the worker is already done, so no cancel
                // happens.
                waitDlg.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        if (!worker.isCancelled()) {
                            if (!worker.isDone()) {
                                worker.cancel(true);
                            }
                        }
                    }
                });
                // JDialog(Frame) is modeless, so setVisible returns at once and execute then
                // starts the send behind the animation.
                waitDlg.setVisible(true);

                worker.execute();

            } catch (Exception e1) {
                LogUtils.logException(e1);
            }

        }

        private JDialog buildWaitDialog() {
            final JDialog dlg = new JDialog(Application.getInstance().getApplicationFrame());
            // DISPOSE_ON_CLOSE is what makes the windowClosed listener fire when the user closes
            // the dialog.
            dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dlg.setTitle("Create & Send Test Email");
            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.setLayout(new BorderLayout(5, 5));

            JPanel p = new JPanel(new GridLayout(1, 0));
            p.add(new LogoLabel("pc.gif"));
            p.add(new LogoLabel("uploadarrow.gif"));
            p.add(new LogoLabel("world.gif"));

            panel.add(p, BorderLayout.NORTH);

            //create painter and define styles
            BusyPainter painter = new BusyPainter(20);
            painter.setTrailLength(3);
            painter.setPoints(12);
            painter.setFrame(1);
            painter.setBaseColor(new Color(220, 220, 255, 128));
            painter.setHighlightColor(new Color(0, 0, 128));

            final Dimension preferredSize = new Dimension(20, 20);
            final JXBusyLabel label = new JXBusyLabel(preferredSize);
            label.setPreferredSize(preferredSize);
            // An empty 20 x 20 icon reserves the label's space, so the busy painter has a fixed
            // area to draw in.
            label.setIcon(new EmptyIcon(20, 20));
            label.setBusyPainter(painter);
            label.setHorizontalAlignment(SwingConstants.LEFT);

            JPanel jpan = new JPanel();
            jpan.setLayout(new BorderLayout());
            JLabel l = new JLabel("Please wait sending test email ");
            l.setPreferredSize(new Dimension(180, 20));
            l.setFont(new FontUIResource("Ariel", Font.PLAIN, 12));
            jpan.add(l, BorderLayout.CENTER);
            jpan.add(label, BorderLayout.EAST);
            panel.add(jpan, BorderLayout.CENTER);

            dlg.setContentPane(panel);
            dlg.pack();
            dlg.setLocationRelativeTo(Application.getInstance().getApplicationFrame());
            // Starts the animation only after pack has laid out the dialog.
            label.setBusy(true);
            return dlg;
        }
    }

    protected EmailSettingsStep(Task task, UIStep parentStep) {
        super("Email & SMS Settings", task, null, parentStep);

        ActionGroup ag0 = new ActionGroup();
        ag0.addAction(new AcceptStepAction(this));
        ag0.addAction(new DiscardStepAction(this));
        addActionGroup(ag0);

        // Puts the test action in its own group, separate from accept and discard.
        ActionGroup ag1 = new ActionGroup();
        ag1.addAction(new TestEmailAction());
        addActionGroup(ag1);

    }

    public boolean accept() throws ValidationException, IOException {
        if (!ui.commitChanges()) {
            return false;
        }
        try {
            final Practice practice = Practice.getInstance();
            // An IOException here is shown and keeps the step open. By then the panel's changes
            // have already been committed to the practice.
            practice.writeSettings();
        } catch (IOException e) {
            GaldaFen.showException(e);
            return false;
        }
        getMainFrame().setUiStep(getParentStep());
        return true;
    }


    public JComponent getUI() {
        if (ui == null) {
            ui = new EmailSettingsPanel();
            ui.setPractice(Practice.getInstance());
        }
        return ui;
    }

    @Override
    public void deactivate() {
        // Removes the alert whenever it has ever been built, even if no override was found during
        // this activation.
        if (alert != null) {
            Application.getInstance().getManager(AlertManager.class).removeAlert(alert);
        }
    }

    @Override
    public void activate() {
        super.activate();
        // Checked on every activation, so editing galdafen.ini between visits raises or skips the
        // alert accordingly.
        checkSettingsOveride();
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Deferred to a later event-thread turn, after the step switch now under way has
                // finished.
                ui.activate();
            }

        });
    }

    private void checkSettingsOveride() {
        if (checkOverriddenSettings()) {
            if (alert == null) {

                alert = new Alert();
                alert.setId("galdafen.settings.overidden"); // NOI18N
                alert.setAlertTypeID("settingsoveride"); // NOI18N
                alert.setTitle("Settings Overridden");
                alert.setDescription("The Email setings may have been maunally overridden in the configuration files");
                alert.setNotes("<html><body>" +
                        "<br>Overridden email settings take precedence over these." +
                        "<br>Please remove any overridden settings before editing current settings" +
                        "<br></body></html>"); // NOI18N

            }
            Application.getInstance().getManager(AlertManager.class).addAlert(alert);
        }

    }

    /**
     * Reports whether any "-Dmail." system property line appears in galdafen.ini in the application
     * folder. If the file is missing or cannot be read, the result is false.
     */
    private boolean checkOverriddenSettings() {
        // Looks only at galdafen.ini in the application folder.
        final File iniFile = new File(Utils.getApplicationFolder(), "galdafen.ini");
        BufferedReader reader = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(iniFile);
            reader = new BufferedReader(fileReader);
            String line;
            while ((line = reader.readLine()) != null) {
                // Any line containing the substring counts as an override, wherever it appears in
                // that line.
                if (line.contains("-Dmail.")) {
                    // The early return still runs the finally block, so the reader is closed.
                    return true;
                }
            }
        } catch (Exception e) {
            // a missing or unreadable ini file means nothing is overridden
        } finally {
            // Close failures in either reader are logged and never change the result.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.logThrowable(e);
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    LogUtils.logThrowable(e);
                }
            }
        }
        return false;

    }
}
