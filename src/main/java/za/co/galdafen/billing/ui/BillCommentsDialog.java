/*
 * Modal dialog for editing the comments text of one bill. The constructor builds the panels
 * through lazy getters, then loadComments fills the text pane with its listener detached, so only
 * later edits set the dirty flag. Save, Ok and confirming on window close write the trimmed text
 * to the bill only when dirty, while Cancel closes without writing. getMainPanel must run before
 * loadComments because it is what creates textPane.
 */
package za.co.galdafen.billing.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.actions.EditCopyAction;
import za.co.galdafen.oaf.actions.EditCutAction;
import za.co.galdafen.oaf.actions.EditPasteAction;
import za.co.galdafen.oaf.components.text.StyledUppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;

/**
 * Dialog to edit Bill Comments.
 */
@SuppressWarnings("serial")
public class BillCommentsDialog extends JDialog implements DocumentListener {
    private JTextPane textPane;
    private Bill bill;
    /**
     * Starts true but loadComments sets it to false before the dialog is shown.
     */
    private boolean dirty = true;
    private JPanel mainPanel;
    private JToolBar toolBar;
    private JScrollPane scrollPane;
    private JPanel buttonPanel;

    /**
     * Construct a new BillCommentsDialog for a given frame and bill.
     * @param parentFrame the parent frame
     * @param bill the bill in question
     */
    public BillCommentsDialog(Frame parentFrame, Bill bill) {
        // Modal, so making the dialog visible blocks the caller until it is disposed.
        super(parentFrame, true);
        this.bill = bill;

        setTitle("Comments");
        setContentPane(getMainPanel());

        // Packing first gives the dialog its size so it can be centred correctly.
        pack();
        // center dialog
        setLocationRelativeTo(parentFrame);

        //handle window closing
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                if (dirty) {  //bit cheeky, as we don't know if the content has actually changed
                    // Only a Yes answer commits; any other answer closes the dialog without
                    // writing to the bill.
                    if (Application.showConfirmation("Do you want to Save any unsaved changes?", "Save Changes") == JOptionPane.YES_OPTION) {
                        commitChanges();
                    }
                }
                dispose();
            }
        });

        // textPane already exists here because getMainPanel built it through getScrollPane.
        loadComments();
        this.setResizable(false);
    }

    private void loadComments() {
        // Detached so that the remove and insert events raised by setText do not mark the text as
        // edited.
        textPane.getDocument().removeDocumentListener(this);
        textPane.setText(bill.getComments());
        dirty = false;
        textPane.getDocument().addDocumentListener(this);
    }

    /**
     * Write the Comments back to the bill object
     * @return true
     */
    protected boolean commitChanges() {
        // Skipped when nothing changed; the trim drops leading and trailing whitespace from what
        // is stored.
        if (dirty)
            bill.setComments(textPane.getText().trim());
        return true;
    }

    /**
     * Commits without closing the dialog; also bound to Ctrl+S, and the icon is added only when
     * the image is found.
     */
    private class SaveAction extends AbstractAction {

        public SaveAction() {
            super();

            putValue(Action.NAME, Strings.getString("Save"));
            putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_S));
            putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
            URL resource = GaldaFen.getResource("images/save16.gif");
            if (resource != null)
                putValue(Action.SMALL_ICON, new ImageIcon(resource));
        }

        public void actionPerformed(ActionEvent ae) {
            commitChanges();

            // Cleared after saving so closing the window later does not prompt again unless there
            // are new edits.
            dirty = false;
        }
    }

    /**
     * Any document event counts as a change, even one that is later undone.
     */
    public void changedUpdate(DocumentEvent e) {
        dirty = true;
    }

    public void insertUpdate(DocumentEvent e) {
        dirty = true;
    }

    public void removeUpdate(DocumentEvent e) {
        dirty = true;
    }

    /**
     * This method initializes mainPanel
     * @return javax.swing.JPanel
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setBorder(new EmptyBorder(3,3,3,3));
            mainPanel.setLayout(new BorderLayout(2,2));

            mainPanel.add(getToolBar(),BorderLayout.NORTH);
            mainPanel.add(getScrollPane(), BorderLayout.CENTER);
            mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
        }
        return mainPanel;
    }

    /**
     * This method initializes toolBar
     *
     * @return a fully initialized toolbar
     */
    private JToolBar getToolBar() {
        if (toolBar == null) {
            toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.setBorder(null);

            // The toolbar buttons cannot take focus, so pressing them leaves focus in the text
            // pane.
            toolBar.add(new SaveAction()).setFocusable(false);
            toolBar.addSeparator();

            toolBar.add(new EditCutAction()).setFocusable(false);
            toolBar.add(new EditCopyAction()).setFocusable(false);
            toolBar.add(new EditPasteAction()).setFocusable(false);
            toolBar.addSeparator();
        }
        return toolBar;
    }

    /**
     * This method initializes textPane
     *
     * @return a JTextPane
     */

    private JTextPane getTextPane() {
        if (textPane == null) {
            textPane = new JTextPane();
            textPane.setBorder(new EmptyBorder(2,3,2,3));
            textPane.putClientProperty("selectOnFocus", Boolean.FALSE);
            // Set here, before loadComments attaches the listener, so the listener goes on this
            // document.
            textPane.setDocument(new StyledUppercaseDocument());
        }
        return textPane;

    }

    /**
     * This method initializes scrollPane
     *
     * @return a JScrollPane
     */
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getTextPane());
            // This fixed size decides the dialog size through pack, since the dialog is not
            // resizable; with no horizontal scroll bar, long lines wrap.
            scrollPane.setPreferredSize(new Dimension(350,150));
            scrollPane.setBorder(MesBorders.getStandardBorder());
            scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }
        return scrollPane;
    }

    /**
     * Create the button panel and add the necessary buttons
     *
     * @return the button panel
     */
    private JPanel getButtonPanel() {
        if (buttonPanel == null) {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new ButtonAreaLayout());

            JButton okButton = new JButton("Ok");
            okButton.setMnemonic('o');
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Ok writes the text only if it was edited, then closes the dialog.
                    commitChanges();
                    dispose();
                }
            });
            buttonPanel.add(okButton);

            JButton cancelButton = new JButton("Cancel");
            cancelButton.setMnemonic('c');
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Cancel closes without prompting, since dispose does not raise windowClosing.
                    dispose();
                }
            });
            buttonPanel.add(cancelButton);
        }
        return buttonPanel;
    }

}
