/*
 * Shows a modal dialog that asks for a goods received note number and keeps the typed text for the
 * caller to read afterwards. Because the dialog is modal, setVisible(true) blocks until Ok or
 * Cancel disposes it, and only then should getGRNNumber be called. Cancel clears the field before
 * disposing, so a cancelled dialog yields an empty string. main runs the dialog on its own and
 * ends the process when it closes.
 */
package za.co.galdafen.stock.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jdesktop.swingx.JXHeader;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.plaf.MesLookAndFeel;

public class GRNChooser extends JDialog {
    private JTextField grnText;

    /** Creates new form GRNChooser */
    public GRNChooser(JFrame owner) {
        // The dialog is modal, so showing it blocks the caller until a button or the close box
        // disposes it.
        super(owner, true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
        setTitle("G.R.N. Chooser");
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(getHeaderPanel(), BorderLayout.NORTH);

        JPanel inputPanel = new JPanel();
        inputPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        panel.add(inputPanel, BorderLayout.CENTER);
        inputPanel.add(new JLabel("G.R.N."));
        grnText = new JTextField();
        grnText.setColumns(20);
        // setColumns(20) only sizes the field; what text it accepts is decided by the
        // UppercaseDocument installed here.
        grnText.setDocument(new UppercaseDocument(20));
        inputPanel.add(grnText);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new ButtonAreaLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));//Top,Left,Bottom,Right
        JButton okButton = new JButton("Ok");
        okButton.setMnemonic('o');
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(okButton);
        JButton cloaseButton = new JButton("Cancel");

        cloaseButton.setMnemonic('c');
        cloaseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(cloaseButton);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        //initialize the dates to the current date
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(new Date());
        setContentPane(panel);
        // pack sizes the dialog from its content first, so setLocationRelativeTo centres the final
        // size over the owner.
        pack();
        setLocationRelativeTo(owner);
    }


    private JXHeader getHeaderPanel() {
        JXHeader header = new JXHeader();
        header.setIcon(Application.getInstance().getMediumIcon("dialog-question.png"));
        header.setTitle("Goods Recieved Note Chooser                      ");
        header.setDescription("<html>Enter the <b>G.R.N.</b> then press the <u>O</u>k Button.</html>");
        return header;
    }


    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Clearing the text is how a caller sees a cancel: getGRNNumber then returns an empty
        // string, the same as Ok with nothing typed.
        grnText.setText("");
        dispose();
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        // Ok keeps the typed text for the caller to read after setVisible returns.
        dispose();
    }


    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        try {
            UIManager.setLookAndFeel(new MesLookAndFeel());
        } catch (UnsupportedLookAndFeelException ex) {
        }
        GRNChooser dialog = new GRNChooser(new JFrame());
        dialog.addWindowListener(new WindowAdapter() {

            // Ok, Cancel and the close box (DISPOSE_ON_CLOSE) all dispose the dialog, which fires
            // windowClosed and exits the process.
            public void windowClosed(WindowEvent e) {
                System.exit(0);
            }
        });
        dialog.setVisible(true);
    }


    public final String getGRNNumber() {
        // Surrounding blanks are trimmed, so "  AB12 " gives "AB12" and whitespace-only input
        // gives an empty string.
        return grnText.getText().trim();
    }
}
