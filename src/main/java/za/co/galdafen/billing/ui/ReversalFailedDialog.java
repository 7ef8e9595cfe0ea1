/*
 * Modal dialog shown after an electronic claim reversal fails, offering Retry, Place In Batch or
 * Cancel. Each button sets its own flag and disposes the dialog. Because the dialog is modal,
 * showing it blocks until a button or the window close ends it. After that, abort(), reTry() and
 * placeInBatch() report the choice. Closing the window sets no flag, so all three read false.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.FieldLabel;

public class ReversalFailedDialog extends JDialog {
    /**
     * A button press sets only its own flag, so after one click at most one of these three is
     * true.
     */
    private boolean abort = false;
    private boolean placeInBatch = false;
    private boolean reTry = false;

    public ReversalFailedDialog(JFrame parent) {
        // Passing true makes the dialog modal, so setVisible(true) returns only once a handler
        // disposes it or the window is closed.
        super(parent, true);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        setTitle("Reversal Failed");

        JPanel reversalPanel = new JPanel();
        reversalPanel.setBorder(
            BorderFactory.createEmptyBorder(3, 3, 3, 3));

        reversalPanel.setLayout(new BorderLayout(2, 2));

        FieldLabel dialogTitle = new FieldLabel(
            "Electronic Claim Reversal Failed.");
        // Added with no constraint, so BorderLayout puts the label in its centre region above the
        // SOUTH button row.
        reversalPanel.add(dialogTitle);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new ButtonAreaLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        reversalPanel.add(buttonPanel, BorderLayout.SOUTH);

        JButton retryButton = new JButton("Retry");
        retryButton.setMnemonic('r');

        retryButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    retryButtonActionPerformed(e);
                }
            });
        buttonPanel.add(retryButton);

        JButton batchButton = new JButton("Place In Batch");
        batchButton.setMnemonic('b');

        batchButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    batchActionPerformed(e);
                }
            });
        buttonPanel.add(batchButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic('c');

        cancelButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancelButtonActionPerformed(e);
                }
            });
        buttonPanel.add(cancelButton);

        setContentPane(reversalPanel);

        // pack() runs first so the dialog's size is known when setLocationRelativeTo centres it
        // over the parent.
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Cancel sets abort and closes; reTry and placeInBatch keep their false values.
     */
    private void cancelButtonActionPerformed(ActionEvent e) {
        abort = true;
        dispose();
    }

    private void retryButtonActionPerformed(ActionEvent e) {
        reTry = true;
        dispose();
    }

    private void batchActionPerformed(ActionEvent e) {
        placeInBatch = true;
        dispose();
    }

    public boolean abort() {
        return abort;
    }

    public boolean reTry() {
        return reTry;
    }

    public boolean placeInBatch() {
        return placeInBatch;
    }
}
