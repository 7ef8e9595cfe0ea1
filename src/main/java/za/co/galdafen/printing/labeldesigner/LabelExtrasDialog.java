/*
 * A modal dialog that shows a provider's label extras panel above an Ok and Cancel button row. Ok
 * closes the dialog only when the provider validates its input, and Cancel closes it without
 * validating.
 */
package za.co.galdafen.printing.labeldesigner;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;

public class LabelExtrasDialog extends JDialog
{
    private JPanel panel;
    private JPanel buttonPanel;
    private LabelExtrasUIProvider provider;

    /**
     * Creates a new {@code LabelExtrasDialog}.
     */
    public LabelExtrasDialog(LabelExtrasUIProvider provider)
    {
        super(Application.getInstance().getApplicationFrame(), true);
        this.provider = provider;
        initialize();
        // Placed after initialize has packed the dialog, so centring uses its final size.
        setLocationRelativeTo(getParent());
    }

    /**
     * Builds the dialog UI.
     */
    private void initialize()
    {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);
        setTitle("Enter Label Details");
        setModal(true);

        JPanel dialogPanel = new JPanel();
        dialogPanel.setLayout(new BorderLayout(2, 2));
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        setContentPane(dialogPanel);

        // Reuses the panel the provider has already built rather than asking for a new one.
        panel = provider.getPanel();
        dialogPanel.add(panel, BorderLayout.CENTER);
        dialogPanel.add(getButtonPanel(), BorderLayout.SOUTH);
        // Pack the dialog.
        pack();
    }


    /**
     * Builds and returns the panel that will show the buttons.
     */
    private JPanel getButtonPanel()
    {
        if (buttonPanel == null)
        {
            buttonPanel = new JPanel();
            buttonPanel.setLayout(new ButtonAreaLayout());
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

            JButton okButton = new JButton("Ok");
            okButton.setMnemonic('o');
            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    okButtonActionPerformed(e);
                }
            });
            buttonPanel.add(okButton);

            JButton cancelButton = new JButton("Cancel");
            cancelButton.setMnemonic('c');
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    dispose();
                }
            });
            buttonPanel.add(cancelButton);
        }
        return buttonPanel;
    }

    /**
     * Called when the OK button is clicked.
     */
    private void okButtonActionPerformed(ActionEvent e)
    {
        // The dialog closes only when validation passes.
        if (provider.validateAll())
        {
            dispose();
        }
    }

    public JPanel getPanel()
    {
        return panel;
    }

}
