/*
 * Shows a modal dialog with a label and a checkbox, and reports afterwards whether the box was
 * ticked when OK was pressed. initialize builds the content lazily through getMainPanel, which
 * pulls in the center and south panels, then packs and places the window. The OK button's listener
 * copies the checkbox state into languageChanged and disposes the dialog. Closing the window any
 * other way disposes it without touching the flag, so defaultLanguageChanged is meant to be read
 * once the modal display returns.
 */
package za.co.galdafen.oaf;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;

public class LanguageConfirmationDialog extends JDialog
{

   private JLabel acceleratorLabel = null;
   private JLabel descriptionLabel = null;
   private JCheckBox acceleratorCheck = null;
   private JPanel mainPanel = null;
   private JPanel centerPanel = null;
   private JPanel southPanel = null;
   private JPanel buttonPanel = null;
   private JButton okButton = null;
   private ActionListener actionListener = null;
   /**
    * Starts as false, so closing the dialog without pressing OK reports no change.
    */
   private boolean languageChanged = false;

   /**
    * The whole layout is built and packed before the constructor returns, so the caller only has
    * to make the dialog visible.
    */
   public LanguageConfirmationDialog(Frame parent, String languageSelectionDialog) throws HeadlessException
   {
      super();
      initialize();
   }

   private void initialize()
   {
      // Being modal, setVisible(true) blocks the caller until dispose runs in the OK listener or
      // on window close.
      this.setModal(true);
      this.setTitle(Messages.getString("LanguageConfirmationDialog.Title"));
      this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      this.setContentPane(getMainPanel());
      // pack has to follow setContentPane so the size reflects the built panels, and the location
      // is set after pack because centering uses that packed size.
      pack();
      this.setLocationRelativeTo(getParent());
   }

   private JPanel getMainPanel()
   {
      if (mainPanel == null)
      {
         mainPanel = new JPanel();
         mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
         mainPanel.setLayout(new BorderLayout(3, 3));
         mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
         mainPanel.add(getSouthPanel(), BorderLayout.SOUTH);
      }
      return mainPanel;
   }

   private JPanel getCenterPanel()
   {
      if (centerPanel == null)
      {
         Insets insets = new Insets(2, 2, 2, 2);
         centerPanel = new JPanel();
         centerPanel.setLayout(new GridBagLayout());

         // Row 0 spans three columns and holds the description label on its own line.
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.gridx = 0;
         gbc.gridy = 0;
         gbc.gridwidth = 3;
         gbc.insets = insets;
         gbc.fill = GridBagConstraints.NONE;
         gbc.anchor = GridBagConstraints.WEST;

         GridBagConstraints gbc2 = new GridBagConstraints();
         gbc2.gridx = 0;
         gbc2.gridy = 1;
         gbc2.insets = insets;
         gbc2.fill = GridBagConstraints.NONE;
         gbc2.anchor = GridBagConstraints.WEST;

         // The checkbox sits in row 1 beside the accept label; weightx 1 gives this cell all spare
         // width, so the pair stays against the left edge.
         GridBagConstraints gbc3 = new GridBagConstraints();
         gbc3.gridx = 1;
         gbc3.gridy = 1;
         gbc3.weightx = 1;
         gbc3.insets = insets;
         gbc3.fill = GridBagConstraints.NONE;
         gbc3.anchor = GridBagConstraints.WEST;

         // The description label gets no text here, so it takes no space unless text is set on it
         // later.
         descriptionLabel = new JLabel();
         acceleratorLabel = new JLabel();

         acceleratorLabel.setText(Messages.getString("Accept"));

         centerPanel.add(descriptionLabel, gbc);
         centerPanel.add(acceleratorLabel, gbc2);
         centerPanel.add(getLanguageChangeCheck(), gbc3);
      }
      return centerPanel;
   }

   /**
    * Built once and reused, so the OK listener reads the same checkbox instance that was placed in
    * the panel.
    */
   private JCheckBox getLanguageChangeCheck()
   {
      if (acceleratorCheck == null)
      {
         acceleratorCheck = new JCheckBox();
         acceleratorCheck.setMargin(new Insets(0, 0, 0, 0));
      }
      return acceleratorCheck;
   }

   private JPanel getSouthPanel()
   {
      if (southPanel == null)
      {
         southPanel = new JPanel();
         southPanel.setFocusCycleRoot(false);
         southPanel.setLayout(new BorderLayout(3, 3));
         southPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
         southPanel.add(getButtonPanel(), BorderLayout.CENTER);
      }
      return southPanel;
   }

   private JPanel getButtonPanel()
   {
      if (buttonPanel == null)
      {
         buttonPanel = new JPanel();
         buttonPanel.setLayout(new ButtonAreaLayout());
         buttonPanel.add(getOkButton());
      }
      return buttonPanel;
   }

   private JButton getOkButton()
   {
      if (okButton == null)
      {
         okButton = new JButton();
         okButton.setText(Messages.getString("Ok"));
         okButton.setMnemonic('o');
         okButton.addActionListener(getActionListener());
      }
      return okButton;
   }

   /**
    * One cached listener; only an event whose source is the OK button updates the flag, and every
    * event disposes the dialog.
    */
   private ActionListener getActionListener()
   {
      if (actionListener == null)
      {
         actionListener = new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               if (e.getSource() == okButton)
               {
                  languageChanged = getLanguageChangeCheck().isSelected();
               }
               dispose();
            }
         };
      }
      return actionListener;
   }

   /**
    * Stays false unless OK was pressed with the checkbox selected.
    */
   public boolean defaultLanguageChanged()
   {
      return languageChanged;
   }
}
