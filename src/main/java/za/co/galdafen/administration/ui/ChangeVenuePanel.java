/*
 * Swing panel for editing a Venue's name, place of service, active flag and icon. The constructor
 * builds all components through lazy getters. setVenue then stores the venue, and refresh copies
 * its values into the components: it shows a question-mark icon until the venue supplies an image
 * location, and it disables the name, active and place fields for a system venue. Clicking the
 * icon label opens an icon chooser and records both the icon and its resource path. validateAll
 * gathers every missing-field error into one result before showing them. updateModel, meant to run
 * only after that passes, writes the field values back into the same Venue object.
 */
package za.co.galdafen.administration.ui;

import com.jgoodies.validation.ValidationResult;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import za.co.galdafen.billing.Venue;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.TitleBar;
import za.co.galdafen.oaf.components.text.MixedCaseRegexDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.StandardResourceLibrary;
import za.co.galdafen.utils.validation.ValidationUtils;

//=============================================================================
/**
 * This class portrays a screen for changing a venue.
 *
 *
 */
public class ChangeVenuePanel extends JPanel
{
   /**
    * Package-visible logger; the icon click handler uses it for finest-level tracing of the chosen
    * path.
    */
   static final Logger LOG = Logger.getLogger(ChangeVenuePanel.class.getName());
   private static final long serialVersionUID = 1L;
   private JPanel mainPanel = null;
   private JPanel detailsPanel = null;
   private TitleBar titleBar;
   private Venue venue;
   private JTextField venueText;
   private JCheckBox activeCheckBox;
   private JLabel selectedIcon;
   /**
    * Resource path of the chosen icon. validateAll requires it and updateModel stores it as the
    * venue's image location. It stays null until a venue with an image location, or a chooser
    * selection, sets it.
    */
   private String selectedIconPath;
   private JComboBox posCombo;

   //-------------------------------------------------------------------------
   public ChangeVenuePanel()
   {
      setLayout(new BorderLayout(5,5));
      add(getMainPanel(), BorderLayout.CENTER);
   }

   //-------------------------------------------------------------------------
   private TitleBar getTitleBar()
   {
      if(titleBar == null)
      {
         titleBar = new TitleBar();
         titleBar.setTitle("Venue");
      }
      return titleBar;
   }

   //-------------------------------------------------------------------------
   private JPanel getMainPanel()
   {
      if (mainPanel == null)
      {
         mainPanel = new JPanel(new BorderLayout(5,5));
         mainPanel.add(getTitleBar(), BorderLayout.NORTH);
         mainPanel.add(getDetailsPanel(), BorderLayout.CENTER);
      }
      return mainPanel;
   }

   //-------------------------------------------------------------------------
   /**
    * This method initializes detailsPanel
    *
    * @return javax.swing.JPanel
    */
   private JPanel getDetailsPanel()
   {
      if (detailsPanel == null)
      {
         detailsPanel = new JPanel(new ColumnLayout(2, 5, 5));
         detailsPanel.add(new JLabel("Venue:"));
         detailsPanel.add(getVenueText());
         detailsPanel.add(new JLabel("Place of Service:"));
         detailsPanel.add(getPosCombo());
         detailsPanel.add(new JLabel("Active:"));
         detailsPanel.add(getActiveCheckBox());
         detailsPanel.add(new JLabel("Icon:"));
         detailsPanel.add(getSelectedIcon());
      }
      return detailsPanel;
   }

   //-------------------------------------------------------------------------
   private JTextField getVenueText()
   {
      if(venueText == null)
      {
         venueText = new JTextField();
         // In the Java source the pattern string is written with four backslashes, which gives the
         // regex for a single backslash character.
         venueText.setDocument(new MixedCaseRegexDocument(20,"\\\\"));
         venueText.setColumns(20);
      }
      return venueText;
   }

   //-------------------------------------------------------------------------
   private JComboBox getPosCombo()
   {
      if(posCombo == null)
      {
         posCombo = new JComboBox();
         // The items are the PlaceOfService constants themselves, so setSelectedItem in refresh
         // and the cast in updateModel work directly on the enum values. Only these three can be
         // chosen.
         posCombo.addItem(PlaceOfService.ROOMS);
         posCombo.addItem(PlaceOfService.HOSPITAL);
         posCombo.addItem(PlaceOfService.DAY_CLINIC);
      }
      return posCombo;
   }

   //-------------------------------------------------------------------------
   private JCheckBox getActiveCheckBox()
   {
      if(activeCheckBox == null)
      {
         activeCheckBox = new JCheckBox();
         activeCheckBox.setBorder(null);
      }
      return activeCheckBox;
   }

   //-------------------------------------------------------------------------
   private JLabel getSelectedIcon()
   {
      if(selectedIcon == null)
      {
         // A single space gives the label some text, so it is not empty even before refresh sets
         // its icon.
         selectedIcon = new JLabel(" ");
         selectedIcon.setBorder(null);
         selectedIcon.addMouseListener(new MouseAdapter()
         {

            //-------------------------------------------------------------------------
            @Override
            public void mouseEntered(MouseEvent e)
            {
               super.mouseEntered(e);
               // The cursor is set on the whole panel rather than the label. It shows a hand while
               // the pointer is over the label and goes back to the default cursor on exit.
               ChangeVenuePanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            //-------------------------------------------------------------------------
            @Override
            public void mouseExited(MouseEvent e)
            {
               super.mouseEntered(e);
               ChangeVenuePanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }

            //-------------------------------------------------------------------------
            @Override
            public void mouseClicked(MouseEvent e)
            {
               // The chooser is parented to the application frame and offers icons from the
               // icons/tiny/venue library. Its result is read as soon as setVisible returns.
               IconSelectionDialog dialog = new IconSelectionDialog(Application.getInstance().getApplicationFrame());
               dialog.setLibrary(new StandardResourceLibrary("icons/tiny/venue"));
               dialog.setVisible(true);
               // On cancel, both the shown icon and the stored path stay as they were.
               if(!dialog.isCancelled())
               {
                  selectedIcon.setIcon(dialog.getSelectedIcon());
                  selectedIconPath = dialog.getSelectedIconPath();
                  if(LOG.isLoggable(Level.FINEST))
                     LOG.finest("Selected Icon path for venue = " + selectedIconPath);
               }
            }
         }
         );
      }
      return selectedIcon;
   }

   //-------------------------------------------------------------------------
   public void setVenue(Venue venue)
   {
      this.venue = venue;
      refresh();
   }

   //-------------------------------------------------------------------------
   public void refresh()
   {
      // The icon is reset to the placeholder first, so a venue without an image location shows the
      // placeholder rather than the icon of a venue shown earlier.
      selectedIcon.setIcon(Application.getInstance().getMediumIcon("dialog-question.png"));
      if(venue != null)
      {
         venueText.setText(venue.getName());
         activeCheckBox.setSelected(venue.isActive());
         posCombo.setSelectedItem(venue.getPlaceOfService());
         // Only a non-blank image location replaces the placeholder and sets selectedIconPath,
         // which validateAll later requires.
         if(!ValidationUtils.isBlank(venue.getImageLocation()))
         {
            selectedIcon.setIcon(new ImageIcon(Application.getInstance().getResourceUrl(venue.getImageLocation())));
            selectedIconPath = venue.getImageLocation();
         }
         // A system venue keeps its name, active flag and place of service fixed. The icon label
         // is not disabled, so it stays clickable either way.
         boolean editable = !venue.isSystemVenue();
         venueText.setEnabled(editable);
         activeCheckBox.setEnabled(editable);
         posCombo.setEnabled(editable);
      }
      venueText.requestFocus();
   }

   //-------------------------------------------------------------------------
   public boolean validateAll()
   {
      // All three checks run before anything is shown. For example, a blank name and no chosen
      // icon give two errors in a single message display.
      ValidationResult result = new ValidationResult();
      if(ValidationUtils.isBlank(venueText.getText()))
         result.addError("The Venue is a required field");
      if(posCombo.getSelectedItem() == null)
         result.addError("The Place of Service is a required field");
      // A venue without an image location fails this check until the user picks an icon through
      // the label.
      if(ValidationUtils.isBlank(selectedIconPath))
         result.addError("An icon must be selected");
      if(result.hasMessages())
      {
         Application.showValidationMessages(result);
         return false;
      }
      return true;
   }

   //-------------------------------------------------------------------------
   public void updateModel()
   {
      // Call this only after validateAll passes and a venue has been set, since it dereferences
      // venue. The name is trimmed before it is stored.
      venue.setName(venueText.getText().trim());
      venue.setActive(activeCheckBox.isSelected());
      venue.setImageLocation(selectedIconPath);
      venue.setPlaceOfService((PlaceOfService)posCombo.getSelectedItem());
   }

   //-------------------------------------------------------------------------
   public Venue getVenue()
   {
      return venue;
   }
}
