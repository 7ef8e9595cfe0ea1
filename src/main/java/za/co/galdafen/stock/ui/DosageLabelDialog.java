/*
 * Modal dialog that collects a single line of dosage instructions in a text field backed by an
 * UppercaseDocument. The caller shows the dialog, which blocks until it closes, and then reads
 * getDosageInstructions. Cancel empties the field before closing, so a cancelled dialog yields an
 * empty string.
 */
package za.co.galdafen.stock.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.ui.GaldaFen;

public class DosageLabelDialog extends JDialog
{
    private JTextField dosageLabelText;

    public DosageLabelDialog()
    {
        // The dialog is modal and owned by the main frame, so setVisible(true) returns only after
        // one of the buttons or the window close has disposed it.
        super(GaldaFen.getMainFrame(), true);
        setTitle("Dosage Instructions");
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout(3, 3));
        ((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        //Panel for holding entities
        JPanel middlePanel = new JPanel();
        {
            middlePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            dosageLabelText = new JTextField();
            // Replacing the document means the rules for what can be typed come from
            // UppercaseDocument, not from the JTextField itself.
            dosageLabelText.setDocument(new UppercaseDocument(80));
            middlePanel.add(dosageLabelText);
        }
        add(middlePanel, BorderLayout.CENTER);

        //OK And CANCEL Button Panel
        JPanel btnPanel = new JPanel();
        {
            btnPanel.setLayout(new ButtonAreaLayout());
            btnPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            JButton ok = new JButton("Ok");
            {
                ok.setMnemonic('o');
                ok.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        okButtonActionPerformed(e);
                    }
                });
            }
            btnPanel.add(ok);

            JButton cancel = new JButton("Cancel");
            {
                cancel.setMnemonic('c');
                cancel.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        cancelButtonActionPerformed(e);
                    }
                });
            }
            btnPanel.add(cancel);
        }
        add(btnPanel, BorderLayout.SOUTH);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The dialog is sized to the field and buttons before it is centred over the main frame,
        // because centring uses the packed size.
        pack();
        setLocationRelativeTo(GaldaFen.getMainFrame());

    }

    private void cancelButtonActionPerformed(ActionEvent e)
    {
        dosageLabelText.setText("");
        dispose();
    }

    /**
     * Ok just closes the dialog, so the caller gets whatever text was typed; Cancel clears the
     * text first.
     */
    private void okButtonActionPerformed(ActionEvent e)
    {
        dispose();
    }

    /**
     * Surrounding whitespace is trimmed. The field outlives dispose, so this can be called after
     * the dialog has closed.
     */
    public final String getDosageInstructions()
    {
        return dosageLabelText.getText().trim();
    }
}
