/*
 * Modal dialog that wraps a ChangeVenuePanel around a given Venue, with Ok and Cancel buttons.
 * Either constructor stores the venue and calls initialize, which builds the content through lazy
 * getters, packs the dialog and centres it over its owner. Ok runs the panel's validateAll; on
 * success it copies the edits into the venue, writes the venue through the cache connection,
 * registers the venue's icon with the venue lookup controller, clears the cancelled flag and
 * closes. Cancel or the window close button only disposes, leaving cancelled true, and the caller
 * reads that with isCancelled after setVisible returns.
 */
package za.co.galdafen.administration.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import za.co.galdafen.billing.Venue;
import za.co.galdafen.billing.ui.VenueLookupTableModel;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;

public class ChangeVenueDialog extends JDialog
{
   private Venue venue;

   public ChangeVenueDialog(Dialog dialog, Venue venue) throws HeadlessException
   {
      super(dialog);
      // The venue must be stored before initialize runs, because building the centre panel passes
      // it to setVenue.
      this.venue = venue;
      initialize();
   }

   public ChangeVenueDialog(Frame frame, Venue venue) throws HeadlessException
   {
      super(frame);
      this.venue = venue;
      initialize();
   }

   private JPanel mainPanel, southPanel, buttonPanel;
   private ChangeVenuePanel changeVenuePanel;
   private JButton okButton, cancelButton;

   private void initialize()
   {
      this.setTitle("Maintain Venue");
      // Because the dialog is modal, setVisible(true) blocks the caller until the dialog is
      // disposed, so isCancelled can be checked right afterwards.
      this.setModal(true);
      this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      this.setContentPane(getMainPanel());
      // pack sizes the dialog from its content. It must come before setLocationRelativeTo so that
      // the centring uses the final size.
      this.pack();
      
      setLocationRelativeTo(getParent());
   }

   /**
    * This method initializes mainPanel
    *
    * @return javax.swing.JPanel
    */
   private JPanel getMainPanel()
   {
      if (mainPanel == null)
      {
         mainPanel = new JPanel();
         BorderLayout bl = new BorderLayout();
         bl.setHgap(3);
         bl.setVgap(3);
         mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
         mainPanel.setLayout(bl);
         mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
         mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
         mainPanel.add(getSouthPanel(), BorderLayout.SOUTH);
      }
      return mainPanel;
   }

   private ChangeVenuePanel getCenterPanel()
   {
      if(changeVenuePanel == null)
      {
         changeVenuePanel = new ChangeVenuePanel();
         // The panel's constructor has already built its components, so setVenue can fill them
         // from the venue at once.
         changeVenuePanel.setVenue(venue);
      }
      return changeVenuePanel;
   }

   /**
    * This method initializes southPanel
    *
    * @return javax.swing.JPanel
    */
   private JPanel getSouthPanel()
   {
      if (southPanel == null)
      {
         southPanel = new JPanel();
         southPanel.setFocusCycleRoot(false);
         BorderLayout blayout = new BorderLayout(3, 3);
         southPanel.setLayout(blayout);
         southPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
         southPanel.add(getButtonPanel(), BorderLayout.CENTER);
      }
      return southPanel;
   }

   /**
    * This method initializes buttonPanel
    *
    * @return javax.swing.JPanel
    */
   private JPanel getButtonPanel()
   {
      if (buttonPanel == null)
      {
         buttonPanel = new JPanel();
         buttonPanel.setLayout(new ButtonAreaLayout());
         buttonPanel.add(getOkButton(), null);
         buttonPanel.add(getCancelButton(), null);
      }
      return buttonPanel;
   }

   /**
    * This method initializes cancelButton
    *
    * @return javax.swing.JButton
    */
   private JButton getCancelButton()
   {
      if (cancelButton == null)
      {
         cancelButton = new JButton();
         cancelButton.setText("Cancel");
         cancelButton.setMnemonic('c');
         cancelButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               // Closes without touching the venue or the cancelled flag, so isCancelled still
               // reports true.
               dispose();
            }
         });
      }
      return cancelButton;
   }

   /**
    * This method initializes okButton
    *
    * @return javax.swing.JButton
    */
   private JButton getOkButton()
   {
      if (okButton == null)
      {
         okButton = new JButton();
         okButton.setText("Ok");
         okButton.setMnemonic('o');
         okButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               // When validation fails the dialog stays open, and the panel has already shown the
               // messages, so the user can correct the fields.
               if(changeVenuePanel.validateAll())
               {
                  // Order matters here. The panel's edits go into the venue before it is written,
                  // and the icon is then loaded from the image location that was just saved.
                  changeVenuePanel.updateModel();
                  venue.write(CacheManager.getConnection());
                  VenueLookupTableModel.VenueController.setIconForVenue(venue, new ImageIcon(Application.getInstance().getResourceUrl(venue.getImageLocation())));
                  cancelled = false;
                  dispose();
               }
            }
         });
      }
      return okButton;
   }

   /**
    * Starts true, so every way of closing except a successful Ok counts as cancelled.
    */
   private boolean cancelled = true;

   public boolean isCancelled()
   {
      return cancelled;
   }
}
