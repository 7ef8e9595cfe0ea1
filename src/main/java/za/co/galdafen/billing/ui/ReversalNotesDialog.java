/*
 * Modal confirmation asked before a transaction is reversed, with a text area for the reason. When
 * TransactionController finds transactions linked to the given one, the dialog lists them and
 * warns that they will not be reversed; otherwise it shows a plain question. Reverse checks the
 * practice's reason-required setting, sets confirmed and disposes the dialog, while Cancel or the
 * window close only dispose it. Once the modal show returns, confirmed() and getNotes() give the
 * outcome. The notes field is written both by the editor's input verifier when focus leaves it and
 * by the Reverse handler, so after Cancel it may still hold earlier text or null.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import za.co.galdafen.data.Transaction;
import za.co.galdafen.data.TransactionController;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.text.LimitedPlainDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.practice.Practice;

public class ReversalNotesDialog
        extends JDialog {
    private String notes;
    private JTextArea notesEditor;
    private Transaction transaction;

    /**
     * Public and written only by the Reverse handler, so it is false after Cancel, the window
     * close or a rejected blank reason.
     */
    public boolean confirmed = false;
    /**
     * Kept as a field because the Escape action and dispatchKeyEvent both move focus to this
     * button.
     */
    private JButton reverseButton;

    public ReversalNotesDialog(JFrame parent) {
        this(parent, null);
    }

    public ReversalNotesDialog(JFrame parent, Transaction transaction) {
        super(parent, true);
        this.transaction = transaction;

        // init ends with pack(), so the size is known when setLocationRelativeTo centres the
        // dialog on the parent.
        init(this.transaction);
        setLocationRelativeTo(parent);
    }

    private void init(Transaction trans) {
        setTitle("Reversal Confirmation");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        JPanel reversalDialogPanel = new JPanel();
        reversalDialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        reversalDialogPanel.setLayout(new BorderLayout(3, 3));

        // The result decides the top region: a non-empty array shows the warning plus a scrolling
        // list of linked transactions, while null or empty shows only the question label.
        Transaction[] linked = new TransactionController().getAllLinkedTransactions(trans);

        JLabel questionLabel = new JLabel();
        questionLabel.setText(
            "<html><b>Are you sure you want to do a Reversal?</b></html>");
        questionLabel.setIcon(UIManager.getIcon("OptionPane.questionIcon"));

        if (linked != null && linked.length > 0) {
            JPanel dialogTitle = new JPanel();
            dialogTitle.setLayout(new BorderLayout());

            JLabel reason = new JLabel(
                "<html>This transaction has other transactions which are <b>linked</b> to it<br>" +
                "Reversing this transaction will <b>not reverse</b> the following<br></html>");

            reason.setIcon(UIManager.getIcon("OptionPane.questionIcon"));

            dialogTitle.add(reason, BorderLayout.NORTH);
            LinkedTransactionsTable linkedTransactionsList = new LinkedTransactionsTable();
            linkedTransactionsList.buildTransactionList(linked);

            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setViewportView(linkedTransactionsList.buildTransactionList(
                linked));
            // A fixed preferred size of 300 by 100 keeps a long list of linked transactions from
            // enlarging the dialog; extra rows scroll.
            scrollPane.setPreferredSize(new Dimension(300, 100));
            dialogTitle.add(scrollPane, BorderLayout.CENTER);
            reversalDialogPanel.add(dialogTitle, BorderLayout.NORTH);
        } else {
            reversalDialogPanel.add(questionLabel, BorderLayout.NORTH);
        }

        JPanel noteEditorPanel = new JPanel();
        noteEditorPanel.setLayout(new BorderLayout(3, 3));
        reversalDialogPanel.add(noteEditorPanel, BorderLayout.CENTER);

        JLabel notesLabel = new JLabel("Reason");
        noteEditorPanel.add(notesLabel, BorderLayout.NORTH);

        // The first call to getNotesEditor creates and configures the text area; later calls
        // return that same instance.
        JScrollPane scrollPane = new JScrollPane(getNotesEditor());
        scrollPane.setBorder(MesBorders.getScrollBorder());
        noteEditorPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new ButtonAreaLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        reversalDialogPanel.add(buttonPanel, BorderLayout.SOUTH);

        reverseButton = new JButton("Reverse");
        reverseButton.setMnemonic('r');

        reverseButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    yesButtonActionPerformed(e);
                }
            });
        buttonPanel.add(reverseButton);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setMnemonic('c');

        cancelButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    noButtonActionPerformed(e);
                }
            });
        buttonPanel.add(cancelButton);

        setContentPane(reversalDialogPanel);

        pack();
    }

    private JTextArea getNotesEditor() {
        if (notesEditor == null) {
            notesEditor = new JTextArea();
            notesEditor.setLineWrap(true);
            notesEditor.setWrapStyleWord(true);
            notesEditor.setAutoscrolls(true);

            // setDocument swaps out the area's default document, so it is done before any text can
            // be typed into it.
            notesEditor.setDocument(new LimitedPlainDocument(1024));
            notesEditor.setColumns(45);
            notesEditor.setRows(5);

            notesEditor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

            // This binding fires while focus is in the text area, where Escape would otherwise do
            // nothing. It moves focus to Reverse, and leaving the editor also runs its input
            // verifier.
            notesEditor.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                       .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "escape");
            notesEditor.getActionMap().put("escape", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    reverseButton.requestFocus();
                }
            });

            // The verifier always returns true, so focus may always leave the editor; it exists
            // only to copy the trimmed text into notes.
            notesEditor.setInputVerifier(new InputVerifier() {
                public boolean verify(JComponent input) {
                    return validateNotes();
                }
            });
        }

        return notesEditor;
    }

    // Escape moves focus from the notes to the Reverse button.
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean consumed = false;

        // Only an unconsumed key press counts; releases, typed events and keys other than Escape
        // pass through and the method returns false.
        if ((e.getID() == KeyEvent.KEY_PRESSED) && !e.isConsumed()) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_ESCAPE:
                    e.consume();
                    consumed = true;
                    reverseButton.requestFocus();

                    break;
            }
        }

        return consumed;
    }

    private boolean validateNotes() {
        notes = notesEditor.getText().trim();
        return true;
    }

    private void noButtonActionPerformed(ActionEvent e) {
        this.dispose();
    }

    private void yesButtonActionPerformed(ActionEvent e) {
        // The editor is re-read here, because notes is otherwise refreshed only when focus leaves
        // the editor.
        notes = notesEditor.getText().trim();
        // When the practice requires a reason, empty or whitespace-only text keeps the dialog open
        // and returns focus to the editor, so confirmed stays false.
        if (Practice.getInstance().isReasonRequired() && (notes == null || notes.trim().length() < 1)) {
            Application.showValidationError("You must enter a reason for this reversal");
            notesEditor.requestFocus();
            return;
        }
        // confirmed is set before dispose so it already holds true when the modal show returns to
        // the caller.
        confirmed = true;
        this.dispose();
    }

    public final String getNotes() {
        return notes;
    }

    public boolean confirmed() {
        return confirmed;
    }
}
