/*
 * Modal dialog that lets the user change the number between square brackets in a label item's
 * text. The constructor stores the item and then builds the UI through lazy getters. getMainPanel
 * pulls in the centre and south panels, so indexText exists once construction returns. The text
 * field starts with the number found between the first '[' and ']' of the item's text. Ok and
 * Cancel set cancelled and dispose the dialog; after it closes, the caller checks isCancelled and
 * reads the result from getIndex or getFormatedIndex.
 */
package za.co.galdafen.printing.labeldesigner;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.oaf.ApplicationFrame;
import za.co.galdafen.oaf.components.text.NumberDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;

public class SetIndexDialog extends JDialog {
    /**
     * Starts true, so closing the dialog from its window control without pressing Ok also reports
     * it as cancelled; only okButtonActionPerformed sets it false.
     */
    private boolean cancelled = true;
    
    private LabelItem item;

    private JTextField indexText;

    private JPanel mainPanel = null;

    private JPanel centerPanel = null;

    private JPanel southPanel = null;

    private JPanel buttonPanel = null;

    private JButton okButton = null;

    private JButton cancelButton = null;

    /**
     * Create a new SetIndexDialog
     * 
     * @param parent the parent application frame
     * @param item the label item whose index is edited
     */
    public SetIndexDialog(ApplicationFrame parent, LabelItem item) {
       
        // Must be set before initialize, because building the centre panel reads both the item's
        // alt text and its text.
        this.item = item;

        initialize();
    }

    /**
     * Initialize the dialog GUI objects
     */
    private void initialize() {
        this.setModal(true);
        this.setTitle("Set Index");

        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // pack has to follow setContentPane so the window fits the panels that were just built;
        // the window is then placed relative to its parent at that packed size.
        this.setContentPane(getMainPanel());
        this.pack();
        this.setLocationRelativeTo(getParent());
        setResizable(false);

    }

    /**
     * @return The mainPanel.
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            mainPanel.setLayout(new BorderLayout(3, 3));

            mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
            mainPanel.add(getSouthPanel(), BorderLayout.SOUTH);
        }

        return mainPanel;
    }

    /**
     * Create the centre panel containing the index label and text field
     * 
     * @return the centre panel
     */
    private JPanel getCenterPanel() {
        if (centerPanel == null) {
            centerPanel = new JPanel();
            centerPanel.setLayout(new BorderLayout());

            JLabel indexLabel = new JLabel(
                    "<HTML>Label to show details for <b>" + item.getAltText()
                            + "</b> number </HTML>");

            centerPanel.add(indexLabel, BorderLayout.WEST);
            centerPanel.add(getIndexText(), BorderLayout.EAST);
        }

        return centerPanel;
    }

    private JTextField getIndexText() {
        if (indexText == null) {
            indexText = new JTextField();
            indexText.setDocument(new NumberDocument());
            indexText.setColumns(2);

            // The current index is the text between the square brackets, defaulting to 1
            String text = item.getText();
            // Takes the text between the first '[' and the first ']', so the text must contain
            // both, with '[' first. For "Dose [3]", x is "3" and the field shows 3. For "Dose []",
            // x is empty and the default of 1 is kept. A value that is not a number makes parseInt
            // throw NumberFormatException.
            String x = text.substring(text.indexOf("[") + 1, text.indexOf("]"));
            int index = 1;
            if (x.trim().length() > 0) {
                index = Integer.parseInt(x.trim());
            }
            
            indexText.setText(index + "");
        }
        return indexText;
    }

    /**
     * Create the southern panel containing the dialog buttons
     * 
     * @return the southern panel
     */
    private JPanel getSouthPanel() {
        if (southPanel == null) {
            southPanel = new JPanel();
            southPanel.setFocusCycleRoot(false);
            southPanel.setLayout(new BorderLayout(3, 3));
            southPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

            southPanel.add(getButtonPanel(), BorderLayout.CENTER);
        }

        return southPanel;
    }

    /**
     * Create the panel holding the OK and cancel buttons
     * 
     * @return the button panel
     */
    private JPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new ButtonAreaLayout());

            buttonPanel.add(getOkButton());
            buttonPanel.add(getCancelButton());
        }
        return buttonPanel;
    }

    /**
     * Create the OK button
     * 
     * @return the OK button
     */
    private JButton getOkButton() {
        if (okButton == null) {
            okButton = new JButton();
            okButton.setText("Ok");
            okButton.setMnemonic('O');
            okButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    okButtonActionPerformed(e);
                }
            });
        }
        return okButton;
    }

    /**
     * Create the cancel button
     * 
     * @return the cancel button
     */
    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton("Cancel");
            cancelButton.setMnemonic('C');
            cancelButton.setDefaultCapable(true);
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Sets the flag back to its starting value, so Cancel gives the same result as
                    // closing the window.
                    cancelled = true;
                    dispose();
                }
            });
        }
        return cancelButton;
    }

    /**
     * Clears cancelled before dispose, so the caller sees the Ok result once the modal dialog
     * returns.
     */
    protected void okButtonActionPerformed(ActionEvent e) {
        cancelled = false;
        dispose();
    }
    
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Rebuilds the item's text with the bracketed part replaced by the field's value. For example,
     * "Dose [3]" with 5 typed in gives "Dose [5]". String.replace changes every occurrence of that
     * bracketed text, so "[3] of [3]" becomes "[5] of [5]". Text without '[' is returned
     * unchanged, and the item itself is never modified.
     */
    public String getIndex() {
        String text = item.getText();
        if (text.indexOf("[") > -1) {
            text = text.replace(text.subSequence(text.indexOf("[") , text.indexOf("]") + 1), "[" + indexText.getText() + "]");
         }
        
        return text;
    }

    /**
     * Returns only the bracketed value, such as "[5]", without the rest of the item text.
     */
    public String getFormatedIndex() {
        return "[" + indexText.getText() + "]";
    }

}
