package za.co.galdafen.oaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import za.co.galdafen.oaf.actions.ShortcutAction;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.border.TitleBorder;
import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;

/**
 * The navigation dialog box
 * 
 */
public final class EscapeDialog extends JDialog {

   // The logger
   Logger LOG = Logger.getLogger(EscapeDialog.class.getName());

   // The currrent user interface step
   private UIStep uiStep;

   // The panels
   private JPanel mainPanel, navPanel, shortCutPanel, bottomPanel, chgeShortCutButtonPanel, pressedLabelPanel;

   // The buttons
   private JButton closeButton, cancelButton, doneButton;

   // Properties for event handling
   private Action[] actions;
   /**
    * Holds each action's enabled state from before the first shortcut capture, so the capture can
    * disable every action and later restore it. An entry is written only if absent, so repeated
    * clicks never record the already-disabled state.
    */
   private HashMap<Action, Boolean> originalStatus = new HashMap<Action, Boolean>();
   private ValueLabel pressedLabel = new ValueLabel("");
   final JLabel clickLabel = new JLabel("Click under the shortcut button to set its shortcut key(s)");

   // The steps that already have a navigation button
   private final HashSet<UIStep> steps = new HashSet<UIStep>();

   // Navigation button size
   private static final Dimension buttonSize = new Dimension(137, 30);

   // Alternative button size
   private static final Dimension altButtonSize = new Dimension(80, 18);

   // The pending shortcut change
   private boolean hasShortcuts;
   /**
    * Pending shortcut change: the label, key event, action and button recorded by the last key
    * pressed on the glass pane. These are read by the Apply button and stay set after it runs.
    */
   private ValueLabel acceleratorLabel;
   private KeyEvent keyEvent;
   private Action action;
   private AbstractButton shortcutButton;

   // Preferences
   public static Preferences prefs = Preferences.userNodeForPackage(EscapeDialog.class);

   /**
    * Create a new navigation dialog box and displays the supplied step and its
    * parents in a navigation panel
    * 
    * @param uiStep
    *            The the step from which to display
    */
   public EscapeDialog(UIStep uiStep) {

      // Modal and owned by the application frame, so the frame is blocked until this dialog is
      // disposed.
      super(Application.getInstance().getApplicationFrame(), true);
      setTitle(Messages.getString("EscapeDialog.Title")); //$NON-NLS-1$

      // Handle escape to close the dialog by simulating a close click.
      getRootPane().registerKeyboardAction(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Escape restores the action states and navigation buttons before closing, so a
            // capture left unfinished never leaves the actions disabled.
            setClickLabel();
            dispose();
         }
      }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
      this.uiStep = uiStep;
      initialize();
   }

   /**
    * Initialize and layout the dialog box
    */
   private void initialize() {
      setResizable(false);
      // The content pane is built first because the minimum size and pack() depend on which panels
      // it holds.
      setContentPane(getMainPanel());
      if (uiStep.getShortcuts() != null) {
         // Shortcut actions need the wider layout. A non-null but empty shortcut array also gets
         // this minimum even though no shortcut panel is shown.
         setMinimumSize(new Dimension(600, 100));
      }
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            // Closing through the window frame restores state the same way the Escape key does.
            setClickLabel();
            super.windowClosing(e);
         }
      });

      pack();
      setLocationRelativeTo(Application.getInstance().getApplicationFrame());
   }

   /**
    * Get the main panel
    * 
    * @return The main panel
    */
   private JPanel getMainPanel() {
      if (mainPanel == null) {
         mainPanel = new JPanel();
         mainPanel.setLayout(new BorderLayout(5, 3));
         mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

         // The shortcut panel and the bottom panel appear only when the step has at least one
         // shortcut. Otherwise the navigation panel takes the north slot by itself.
         hasShortcuts = uiStep != null && uiStep.getShortcuts() != null && uiStep.getShortcuts().length > 0;
         mainPanel.add(getNavPanel(), hasShortcuts ? BorderLayout.WEST : BorderLayout.NORTH);
         // Determine if shortcut panel is required
         if (hasShortcuts) {
            mainPanel.add(getShortcutPanel(), BorderLayout.CENTER);
            mainPanel.add(getBottomPanel(), BorderLayout.SOUTH);
         }
      }
      return mainPanel;
   }

   /**
    * Get the navigation panel
    * 
    * @return The navigation panel
    */
   private JPanel getNavPanel() {
      if (navPanel == null) {
         navPanel = new JPanel();
         navPanel.setLayout(new BorderLayout(3, 3));
         JPanel panel = new JPanel();

         VerticalLayout layout = new VerticalLayout();
         layout.setStretchLastComponent(false);
         panel.setLayout(layout);

         navPanel.setBorder(new TitleBorder(Messages.getString("EscapeDialog.Navigation")));

         // Create Buttons
         steps.clear();
         if (uiStep != null) {
            createStepButtons(panel, uiStep.getPreviousStep());
            createStepButtons(panel, uiStep.getParentStep());
         }
         navPanel.add(panel, BorderLayout.CENTER);
         navPanel.add(getCloseButton(), BorderLayout.SOUTH);
      }
      return navPanel;
   }

   /**
    * Get the shortcut panel
    * 
    * @return The shortcut panel
    */
   private JPanel getShortcutPanel() {
      if (shortCutPanel == null) {
         shortCutPanel = new JPanel();
         shortCutPanel.setBorder(new TitleBorder(Messages.getString("EscapeDialog.Shortcuts")));
         // Zero rows means the grid grows as needed, three columns wide. For example, seven
         // shortcuts give three rows.
         shortCutPanel.setLayout(new GridLayout(0, 3, 3, 3));
         if (uiStep != null) {
            actions = uiStep.getShortcuts();
            createShortcuts();
         }
      }
      return shortCutPanel;
   }

   /**
    * Get the bottom panel
    * 
    * @return The bottom panel
    */
   private JPanel getBottomPanel() {
      if (bottomPanel == null) {
         bottomPanel = new JPanel();
         bottomPanel.setBorder(new TitleBorder("Set Shortcut Keys")); //$NON-NLS-1$
         bottomPanel.setLayout(new BorderLayout());
         bottomPanel.setPreferredSize(new Dimension(0, 40));
         // setClickLabel reads navPanel, so getNavPanel must have run before this. getMainPanel
         // keeps that order.
         setClickLabel();
      }
      return bottomPanel;
   }

   /**
    * Get the pressed label panel
    * 
    * @return The pressed label panel
    */
   private JPanel getPressedLabelPanel() {
      if (pressedLabelPanel == null) {
         pressedLabelPanel = new JPanel();
         pressedLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 1));
         pressedLabelPanel.add(new JLabel("Press the shortcut key(s) you want to use"));
         pressedLabel.setHorizontalAlignment(SwingConstants.CENTER);
         pressedLabel.setHighlight(SwingConstants.CENTER);
         pressedLabel.setPreferredSize(new Dimension(140, 16));
         pressedLabelPanel.add(pressedLabel);
      }
      return pressedLabelPanel;
   }

   /**
    * Set the label back to it's default and restore the navigation buttons and
    * the original enabled state of the actions
    */
   private void setClickLabel() {
      // Hiding the glass pane ends key capture. The key listeners added to it stay attached.
      getGlassPane().setVisible(false);
      // Only the direct children of navPanel are touched, and the close button is the only direct
      // JButton among them. The step buttons sit inside an inner panel.
      for (Component component : navPanel.getComponents()) {
         if (component instanceof JButton) {
            ((JButton) component).setEnabled(true);
         }
      }
      if (actions != null) {
         for (Action act : actions) {
            if (originalStatus.containsKey(act)) {
               // Only actions recorded during a capture are restored. Actions that were never
               // recorded keep their current state.
               act.setEnabled(originalStatus.get(act));
            }
         }

      }
      // Calls getBottomPanel rather than reading the field, so the panel exists even when the
      // method runs first from the constructor path.
      getBottomPanel().removeAll();
      getBottomPanel().add(clickLabel);
      getBottomPanel().validate();
      getBottomPanel().repaint();
   }

   /**
    * Populate the shortcuts
    */
   private void createShortcuts() {
      if (actions == null) {
         return;
      }

      // Get all the actions
      for (int i = 0; i < actions.length; ++i) {
         JPanel panel = new JPanel();
         panel.setLayout(new BorderLayout(0, 0));
         final ValueLabel acceleratorLabel = new ValueLabel();
         final Action action = actions[i];
         // A null accelerator is shown as NONE. It is also passed unchanged to the root-pane key
         // registration.
         final KeyStroke accelerator = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
         final JButton shortcutButton = createButton(new ShortcutAction(this, actions[i]));
         acceleratorLabel.setHorizontalAlignment(SwingConstants.CENTER);
         acceleratorLabel.setHighlight(SwingConstants.CENTER);
         acceleratorLabel.setText(getAcceleratorString(accelerator));
         acceleratorLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
               for (Component component : navPanel.getComponents()) {
                  if (component instanceof JButton) {
                     ((JButton) component).setEnabled(false);
                  }
               }
               pressedLabel.setText(acceleratorLabel.getText());
               getGlassPane().setVisible(true);
               // The glass pane takes focus so the next key press reaches the listener below
               // instead of the dialog's own bindings.
               getGlassPane().requestFocus();

               for (Action act : actions) {

                  if (!originalStatus.containsKey(act)) {
                     originalStatus.put(act, act.isEnabled());
                  }
                  act.setEnabled(false);
               }

               updateBottomPanel();

               // A new listener is added on every label click and none is removed. After several
               // clicks, each key press is handled by every listener, and the last one to run
               // decides the pending action.
               getGlassPane().addKeyListener(new KeyListener() {

                  public void keyTyped(KeyEvent keyEvent) {
                  }

                  public void keyReleased(KeyEvent keyEvent) {
                  }

                  // This only records the pressed keystroke. Nothing is applied until Apply is
                  // pressed.
                  public void keyPressed(KeyEvent keyEvent) {
                     setLabel(acceleratorLabel);
                     setKeyEvent(keyEvent);
                     setShortCut(shortcutButton);
                     setAction(action);
                     String s = getAcceleratorString(KeyStroke.getKeyStrokeForEvent(keyEvent));
                     pressedLabel.setText(s);
                  }
               });
            }

            private void updateBottomPanel() {
               bottomPanel.removeAll();
               bottomPanel.add(getPressedLabelPanel(), BorderLayout.WEST);
               bottomPanel.add(getButtons(), BorderLayout.EAST);
               bottomPanel.validate();
               bottomPanel.repaint();
            }

         });
         panel.add(shortcutButton, BorderLayout.CENTER);
         panel.add(acceleratorLabel, BorderLayout.SOUTH);
         shortCutPanel.add(panel);

         // Each shortcut key clicks its button while this dialog has focus.
         getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               shortcutButton.doClick();
            }

         }, accelerator, JComponent.WHEN_IN_FOCUSED_WINDOW);
      }
   }

   /**
    * Create a string representation of the supplied accelerator Specifically
    * remove the 'PRESSED' word from the KeyStroke string and make all caps
    * 
    * @param accelerator
    *            The accelerator
    * @return The corresponding accelerator string
    */
   private String getAcceleratorString(KeyStroke accelerator) {
      // Example: "ctrl pressed S" becomes "CTRL S". A null keystroke gives "NONE".
      return accelerator == null ? "NONE" : accelerator.toString().toUpperCase().replaceAll("\\s*PRESSED\\s*", " ");
   }

   /**
    * Create the buttons
    * 
    * @param panel
    *           The buttons panel
    * @param step
    *           The user interface step
    */
   private void createStepButtons(JPanel panel, UIStep step) {
      // The walk goes through previous and parent links. The visited set stops a step shared
      // between both chains, or a cycle, from making a duplicate button or recursing without end.
      if (step == null || steps.contains(step)) {
         return;
      }
      // Buttons are added depth-first, so the previous chain of a step is listed before its
      // parent.
      panel.add(createButton(new NavAction(step)));
      steps.add(step);

      createStepButtons(panel, step.getPreviousStep());
      createStepButtons(panel, step.getParentStep());
   }

   /**
    * Get the close button
    * 
    * @return The close button
    */
   private JButton getCloseButton() {
      if (closeButton == null) {
         closeButton = new JButton();
         closeButton.setMinimumSize(buttonSize);
         closeButton.setPreferredSize(buttonSize);
         closeButton.setText(Messages.getString("Close")); //$NON-NLS-1$
         closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               // Disposes the dialog without calling setClickLabel, so the action states saved
               // during a capture are not restored from here.
               dispose();
            }
         });
      }
      return closeButton;
   }

   /**
    * Get the cancel button
    * 
    * @return The cancel button
    */
   private JButton getCancelButton() {
      if (cancelButton == null) {
         cancelButton = new JButton();
         cancelButton.setMinimumSize(altButtonSize);
         cancelButton.setPreferredSize(altButtonSize);
         cancelButton.setText(Messages.getString("Cancel"));
         cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               setClickLabel();
            }
         });
      }
      return cancelButton;
   }

   /**
    * Get the done button
    * 
    * @return The done button
    */
   private JButton getDoneButton() {
      if (doneButton == null) {
         doneButton = new JButton();
         doneButton.setMinimumSize(altButtonSize);
         doneButton.setPreferredSize(altButtonSize);
         doneButton.setText("Apply");
         doneButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
               // Resets the panel first. The pending fields are left in place and are used
               // afterwards.
               setClickLabel();
               // pressedLabel is never null. acceleratorLabel is null only until the first key is
               // pressed during a capture.
               if (pressedLabel == null || acceleratorLabel == null) {
                  return;
               }
               // Set the text
               acceleratorLabel.setText(pressedLabel.getText());

               // Put in Shortcut
               UIShortcut shortcut = null;
               if (action instanceof UIShortcut) {
                  shortcut = ((UIShortcut) action);
               }
               if (shortcut != null) {
                  // Persists the keystroke under the action key in the user preferences for this
                  // package. getAcceleratorKey reads it back.
                  prefs.put(shortcut.getActionKey(), KeyStroke.getKeyStrokeForEvent(keyEvent).toString());
               }
               if (action != null) {
                  action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStrokeForEvent(keyEvent));
               }
               // Change shortcut
               if (keyEvent != null) {
                  // The new key is added without removing the old binding, so the previous
                  // accelerator still clicks the button while this dialog is open.
                  final AbstractButton boundButton = shortcutButton;
                  getRootPane().registerKeyboardAction(new ActionListener() {
                     public void actionPerformed(ActionEvent e) {
                        boundButton.doClick();
                     }

                  }, KeyStroke.getKeyStrokeForEvent(keyEvent), JComponent.WHEN_IN_FOCUSED_WINDOW);
               }
            }
         });
      }
      return doneButton;
   }

   private void setLabel(ValueLabel acceleratorLabel2) {
      this.acceleratorLabel = acceleratorLabel2;

   }

   private void setKeyEvent(KeyEvent keyEvent2) {
      keyEvent = keyEvent2;
   }

   private void setShortCut(JButton shortcutButton2) {
      shortcutButton = shortcutButton2;
   }

   private void setAction(Action action2) {
      action = action2;

   }

   /**
    * Get the set shortcut button panel
    * 
    * @return The set shortcut button panel
    */
   private JPanel getButtons() {
      if (chgeShortCutButtonPanel == null) {
         chgeShortCutButtonPanel = new JPanel();
         chgeShortCutButtonPanel.setLayout(new ButtonAreaLayout());
         chgeShortCutButtonPanel.add(getCancelButton());
         chgeShortCutButtonPanel.add(getDoneButton());
      }
      return chgeShortCutButtonPanel;
   }

   /**
    * Create a navigation button
    * 
    * @param action
    *           The action
    * @return The navigation button
    */
   private JButton createButton(Action action) {
      NavBar.NavBarButton button = new NavBar.NavBarButton(action);
      button.setUI(new NavBarButtonUI(130));
      return button;
   }

   // ***************************************************************************
   // Inner Classes
   // ***************************************************************************

   /**
    * Inner class to handle Navigation
    */
   protected class NavAction extends AbstractAction {

      // Previous user interface step
      UIStep previousStep;

      /**
       * Create a new navigation action
       * 
       * @param previousStep
       *           The previous step
       */
      public NavAction(UIStep previousStep) {
         this.previousStep = previousStep;
         // The title is wrapped in HTML with centered alignment so longer titles wrap inside the
         // fixed-width button.
         putValue(Action.NAME, MessageFormat.format("<html><body align=\"center\">{0}</body></html>", previousStep.getTitle()));
      }

      /**
       * Actions to be performed on navigation
       * 
       * @param e
       *           The action event
       */
      public void actionPerformed(ActionEvent e) {

         // Handle committing step differently
         if (uiStep instanceof CommittingUIStep) {

            CommittingUIStep step = (CommittingUIStep) uiStep;
            // For a committing step, only a Yes answer lets the navigation go on. Changes are then
            // discarded without a failure check.
            if (JOptionPane.showConfirmDialog(Application.getInstance().getApplicationFrame(), Messages.getString("EscapeDialog.Prompt"), Application.getInstance().getName(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {

               return;
            }
            step.discardChanges();
         } else if (!uiStep.discard()) {
            // Report when discarding fails
            Application.showError(Messages.getString("EscapeDialog.1"));
         }
         // The application step is changed before this dialog is disposed.
         Application.getInstance().setUiStep(previousStep);
         dispose();
      }
   }

   /**
    * Get the stored shortcut for the given action key
    * 
    * @param actionKey
    *           The action key
    * @return The stored shortcut, or "NONE" if none is stored
    */
   public static String getAcceleratorKey(String actionKey) {

      // Returns "NONE" when no shortcut is stored, the same text that getAcceleratorString uses
      // for a missing accelerator.
      return prefs.get(actionKey, "NONE");
   }

}
