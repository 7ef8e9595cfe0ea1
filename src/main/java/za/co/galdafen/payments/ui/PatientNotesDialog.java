/*
 * Modal dialog that collects a free-text patient note and is centred over the application's main
 * frame. The constructor builds the text area, the Ok and Cancel buttons and their panels through
 * lazy getters, then packs and positions the window. Ok copies the text and clears the cancelled
 * flag before disposing; Cancel or closing the window disposes without doing either, so the flag
 * stays true. Because the dialog is modal, setVisible(true) blocks until it is disposed, after
 * which isCancelled and getNote give the result.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.Utils;

/**
 * This dialog automatically positions itself on the GaldaFen
 * main frame when it is created. 
 *
 */
public class PatientNotesDialog extends JDialog {

    private JPanel jContentPane = null;
    private JPanel jButtonPanel = null;
    private JButton okButton = null;
    private JButton cancelButton = null;
    private JTextArea notesText;
    /**
     * Starts true so that any way of closing other than Ok counts as cancelled.
     */
    private boolean cancel = true;
    /**
     * Set only by accept; getNote passes it through Utils.toNonNullString before trimming.
     */
    private String note;

    /**
	 * This is the default constructor
	 */
	public PatientNotesDialog() {
		// The main frame is the owner, which makes the dialog modal over it and is the window
		// setLocationRelativeTo later centres against.
		super(GaldaFen.getMainFrame(), true);
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setTitle("Add Patient Notes");
        this.setResizable(false);       
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.getContentPane().setLayout(new BorderLayout(3, 3));
        this.getContentPane().add(getJContentPane(), BorderLayout.CENTER);
        this.getContentPane().add(getJButtonPanel(), BorderLayout.SOUTH);
        // Packing must come before setLocationRelativeTo so the centring uses the dialog's final
        // size.
        pack();

        setLocationRelativeTo(getParent()); // center the form
	}

	/**
	 * Each getter creates its component on the first call and returns the same instance
	 * afterwards.
	 */
	private JPanel getJButtonPanel() {
        if (jButtonPanel == null) {
            jButtonPanel = new JPanel();            
            jButtonPanel.setLayout(new ButtonAreaLayout());
            jButtonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            jButtonPanel.add(getOkButton(), null);
            jButtonPanel.add(getCancelButton(), null);
        }
        return jButtonPanel;
    }

    /**
     * This method initializes okButton
     *
     * @return javax.swing.JButton
     */
    private JButton getOkButton() {
        if (okButton == null) {
            okButton = new JButton();            
            okButton.setText("Ok");
            okButton.setMnemonic('o');
            okButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    accept();
                } // actionPerformed            
            
            });
        }
        return okButton;
    }
    
    private void accept() {
        // The flag and text are stored before dispose so they are still readable after the dialog
        // has closed.
        this.cancel = false;
        this.note = this.notesText.getText();
        this.dispose();
    }

    /**
     * This method initializes cancelButton
     *
     * @return javax.swing.JButton
     */
    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton();            
            cancelButton.setText("Cancel");
            cancelButton.setMnemonic('c');
            cancelButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    cancel();
                } // actionPerformed
            
            });
        }
        return cancelButton;
    }

    private void cancel() {        
        // Leaves cancel true and note unset, so isCancelled reports true.
        dispose();
    }
    

    /**
     * This method initializes jContentPane
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new VerticalLayout());
            jContentPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            // The scroll pane lets text longer than the visible rows scroll instead of stretching
            // the dialog, which is not resizable.
            JScrollPane scroller = new JScrollPane(getNotesText());
            jContentPane.add(scroller);
        }
        return jContentPane;
    }

    /**
     * This method initializes notesText
     *
     * @return javax.swing.JTextArea
     */
    private JTextArea getNotesText() {
        if (notesText == null) {
            notesText = new JTextArea(new UppercaseDocument(1024));
            // Rows and columns set the preferred size that pack uses: 8 lines by 58 columns.
            notesText.setRows(8);
            notesText.setColumns(58);
        }
        return notesText;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public String getNote() {
        // Trimmed, so a note made only of spaces comes back as an empty string.
        return Utils.toNonNullString(note).trim();
    }    

}
