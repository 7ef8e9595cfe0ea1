/*
 * Builds the application's main window and routes keyboard and focus events for the active step.
 * The constructor calls initialize(), which lazily assembles the component tree through the get...
 * methods: a navigation pane on the left and a work panel holding the title bar, a scrollable work
 * area, a status strip and a collapsible info panel. Size and window state are restored from
 * preferences and saved again by cleanup(). createListeners() hooks a key post-processor and a
 * focus listener into the global KeyboardFocusManager. setCurrentStep swaps the step's UI into the
 * work area and rebuilds the quick-key buttons that the key handler also matches against.
 */
package za.co.galdafen.oaf;

import com.jgoodies.validation.view.ValidationComponentUtils;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.swingx.JXCollapsiblePane;

import za.co.galdafen.oaf.alerts.Alert;
import za.co.galdafen.oaf.alerts.AlertEvent;
import za.co.galdafen.oaf.alerts.AlertListener;
import za.co.galdafen.oaf.alerts.AlertManager;
import za.co.galdafen.oaf.alerts.AlertType;
import za.co.galdafen.oaf.components.HintPopup;
import za.co.galdafen.oaf.info.InfoCollapsiblePanel;
import za.co.galdafen.oaf.session.SessionManager;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

/**
 * 
 * The default fram for use by an applicaton. It will contain an application
 * navigation bar, title and status panels.
 * 
 */
@Copyright("2007 Medical EDI Servies PTY Ltd. All Rights reserved")
public class DefaultApplicationFrame extends ApplicationFrame {

	protected JPanel mainPanel;

	private NavBar navBar;

	private JPanel statusPanel;

	protected JPanel workPanel;

	private InfoCollapsiblePanel collapsibleSideBarPane;

	private ApplicationTitleBar titleBar;

	private JScrollPane workAreaScroll;

	private JToolBar statusBar;

	private JToolBar shortcutBar;

	private JPanel iconPanel;

	private JPanel mainSplitPane;

	private JButton shortcutButton;

	private JButton toggleButton;

	private HintPopup hintPopup;

	private TimerTask hideHintTask;

	private Timer timer;

	private JPanel navPane;

	private JButton homebuttom;

	private AlertStatusPanel alertPanel;

	/**
	 * Runs after normal key dispatch and always returns false, so it never marks events as handled
	 * for later post-processors. Events already consumed by a component are ignored, which leaves
	 * text editing and component bindings untouched.
	 */
	private final class KeyEventHandler implements KeyEventPostProcessor {

		public boolean postProcessKeyEvent(KeyEvent ev) {
			if (ev.getID() == KeyEvent.KEY_PRESSED) {
				if (ev.isConsumed()) {
					return false;
				}
				KeyboardFocusManager mgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				Component focusOwner = mgr.getFocusOwner();
				// Quick keys take priority only when focus is inside this frame, not in a text
				// component, and a step is active; otherwise typed letters would trigger actions
				// while the user edits a field.
				UIStep step = Application.getInstance().getCurrentStep();
				// first check for quick buttons
				if (!(focusOwner instanceof JTextComponent) && isAncestorOf(focusOwner) && step != null) {
					if (processQuickKey(ev, step)) {
						return false;
					}
				}
				// Arrow keys and Enter move focus like Tab. Enter with no modifier goes forward,
				// Shift+Enter goes back, and any other modifier combination does nothing.
				switch (ev.getKeyCode()) {
				case KeyEvent.VK_DOWN:
					mgr.focusNextComponent();
					break;
				case KeyEvent.VK_UP:
					mgr.focusPreviousComponent();
					break;
				case KeyEvent.VK_ENTER:
					if (ev.getModifiers() == 0) {
						mgr.focusNextComponent();
					} else if (ev.getModifiers() == KeyEvent.SHIFT_MASK) {
						mgr.focusPreviousComponent();
					} 
					break;

				case KeyEvent.VK_F1:
					// process the hint popup
					if (focusOwner instanceof JComponent) {
						showHint((JComponent) mgr.getFocusOwner());
					}
					break;
				// Escape toggles between the work area and the navigation bar. From the work area
				// it shows the nav pane and activates the bar. From the bar it either opens the
				// escape dialog, when a session is active, or sends focus back out.
				case KeyEvent.VK_ESCAPE:
					if(isAncestorOf(focusOwner)) {
						if (navBar.isAncestorOf(focusOwner)) {
							if (isLoggedOn(step)) {
								final EscapeDialog escDialog = new EscapeDialog(step);
								escDialog.addWindowListener(new WindowAdapter() {
									public void windowClosed(WindowEvent e) {
										navBar.transferFocusOut();
									}
								});

								// The dialog is shown on a later event so the key event finishes
								// dispatch first; its close listener returns focus from the nav
								// bar to the work area.
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										escDialog.setVisible(true);
									}
								});
							} else {
								navBar.transferFocusOut();
							}
						} else {
							navPane.setVisible(true);
							navBar.activate();
						}
					}
				default:
					break;
				}
			}
			return false;
		}

		/**
		 * Scans the step's quick-key actions and fires the first enabled one whose accelerator has
		 * the same key code and modifiers as the event. Returns true only when an action ran. A
		 * null array or actions without an accelerator match nothing.
		 */
		private boolean processQuickKey(KeyEvent ev, UIStep step) {
			// search throughe buttons
			Action[] acts = step.getQuickKeys();
			if (acts != null) {
				for (int i = 0; i < acts.length; i++) {
					Action a = acts[i];
					KeyStroke s = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
					if (s != null) {
						if (ev.getKeyCode() == s.getKeyCode()
								&& KeyStroke.getKeyStrokeForEvent(ev).getModifiers() == s.getModifiers()) {
							if (a.isEnabled()) {
								a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
								return true;
							}
						}
					}
					
				}
			}
			return false;
		}
	}

	/**
	 * Listens for permanent focus changes. It hides any open hint on every change, then scrolls
	 * the work area so a newly focused component inside the current step's UI is visible.
	 */
	private final class FocusChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {

			if ("permanentFocusOwner".equals(evt.getPropertyName())) {
				getHintPopup().setVisible(false);

				final Object comp = evt.getNewValue();
				final JComponent ui = (JComponent) getWorkAreaScroll().getViewport().getView();

				// Focus moving to something outside the step UI, such as the nav bar or another
				// window, must not scroll the work area; an empty work area has nothing to scroll.
				if (ui == null || !(comp instanceof JComponent) || !ui.isAncestorOf((JComponent) comp)) {
					return;
				}

				// Scrolling is deferred so pending layout from the focus change finishes before
				// bounds are read.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						DefaultApplicationFrame.checkPanelScroll(ui, (JComponent) comp);
					}
				});
			}
		}
	}

	/**
	 * Scrolls the step UI so the focused child is visible, but only if the child still has focus
	 * and still belongs to it by the time this deferred call runs.
	 */
	private static void checkPanelScroll(JComponent component, JComponent child) {
		if (!component.isAncestorOf(child) || !child.hasFocus()) {

			return;
		}
		Rectangle ui = child.getBounds();
		Rectangle panelRec = component.getVisibleRect();

		// make sure that component is smaller it it's scrollingplane
		ui.width = Math.min(panelRec.width, ui.width);
		// Clamping the target to the visible size keeps the child's top-left corner in view.
		// Example: a 600x50 field in a 400x300 view becomes a 400x50 target rather than one wider
		// than the view.
		ui.height = Math.min(panelRec.height, ui.height);
		component.validate();
		// Child bounds are relative to its parent, so they are converted into the step UI's
		// coordinates before scrolling.
		component.scrollRectToVisible(SwingUtilities.convertRectangle(child.getParent(), ui, component));

	}

	/**
	 * Button action that shows or hides the navigation pane and swaps its icon, so the icon always
	 * offers the opposite of the pane's current state.
	 */
	private class ShowHideNavBarAction extends AbstractAction {

		private Icon hideIcon;

		private Icon showIcon;

		public ShowHideNavBarAction() {
			hideIcon = Application.getInstance().getTinyIcon("hidenav.png");
			showIcon = Application.getInstance().getTinyIcon("shownav.png");
			putValue(Action.NAME, Messages.getString(Messages.getString("DefaultApplicationFrame.ShowHideNavBar"))); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Messages.getString(Messages.getString("DefaultApplicationFrame.ShowHideNavBar.2"))); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, hideIcon);
		}

		public void actionPerformed(ActionEvent e) {
			boolean shown = getNavPane().isVisible();
			getNavPane().setVisible(!shown);
			putValue(Action.SMALL_ICON, shown ? showIcon : hideIcon);
		}
	}

	/**
	 * Opens the escape dialog for the current step, showing its shortcuts, on a later event.
	 */
	private final static class ShowShortcutsAction extends AbstractAction {

		public ShowShortcutsAction() {
			putValue(Action.NAME, Messages.getString("Shortcuts")); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, Messages.getString("DefaultApplicationFrame.ShowShortcuts")); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("shortcuts.png")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			final EscapeDialog escDialog = new EscapeDialog(Application.getInstance().getCurrentStep());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					escDialog.setVisible(true);
				}
			});
		}
	}

	/**
	 * Pops up a menu of the application's "preferences" actions. The menu is placed above the
	 * button and right-aligned with it by offsetting the menu's preferred size.
	 */
	private final static class SettingsAction extends AbstractAction {

		public SettingsAction() {
			putValue(Action.NAME, "Preferences"); //$NON-NLS-1$
			putValue(Action.SHORT_DESCRIPTION, "Set the local Preferences"); //$NON-NLS-1$
			putValue(Action.SMALL_ICON, Application.getInstance().getTinyIcon("settings.png")); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent e) {
			JPopupMenu menu = new JPopupMenu();
			Action[] preferenceActions = Application.getInstance().getActions("preferences"); //$NON-NLS-1$
			if (preferenceActions != null) {
				for (Action action : preferenceActions) {
					menu.add(action);
				}

			}
			Component comp = (Component) e.getSource();
			menu.show(comp, comp.getWidth() - menu.getPreferredSize().width, -menu.getPreferredSize().height);
		}
	}

	/**
	 * Created with the frame and shared by getStatusBar, so each status bar uses the same action
	 * instance.
	 */
	private SettingsAction settingsAction = new SettingsAction();

	/**
	 * Defaults of 1024x720 and NORMAL apply when no size or state has been saved. The size is set
	 * before centring so the centring uses the restored dimensions, and the extended state is
	 * applied last so a saved maximized state overrides that size.
	 */
	public DefaultApplicationFrame() {

		initialize();
		setMaximizedBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());

		Preferences prefs = Application.getInstance().getApplicationPreferences().node("uiprefs").node("mainframe"); //$NON-NLS-1$ //$NON-NLS-2$

		int wd = prefs.getInt("width", 1024); //$NON-NLS-1$
		int ht = prefs.getInt("height", 720); //$NON-NLS-1$
		int state = prefs.getInt("windowState", NORMAL); //$NON-NLS-1$

		setSize(new Dimension(wd, ht));
		setLocationRelativeTo(null);
		setExtendedState(state);
		createListeners();
	}

	/**
	 * Registers both handlers on the global KeyboardFocusManager, so they see events from every
	 * window of the application, not only this frame; the handlers themselves check ancestry where
	 * it matters.
	 */
	protected void createListeners() {
		KeyboardFocusManager kgm = KeyboardFocusManager.getCurrentKeyboardFocusManager();

		kgm.addPropertyChangeListener(new DefaultApplicationFrame.FocusChangeHandler());
		kgm.addKeyEventPostProcessor(new KeyEventHandler());
	}

	/**
	 * Saves the window state to the same preference nodes the constructor reads. An iconified
	 * frame saves nothing. A maximized frame keeps its earlier width and height, so restoring from
	 * maximized returns to the last normal size.
	 */
	private void writeSettings() {
		Preferences uiprefs = Application.getInstance().getApplicationPreferences().node("uiprefs"); //$NON-NLS-1$ 
		Preferences mainfPrefs = uiprefs.node("mainframe"); //$NON-NLS-1$ 

		int exState = getExtendedState();

		// nothing is stored while the frame is iconified
		if (exState != ICONIFIED) {
			if (exState != MAXIMIZED_BOTH) {
				Dimension dim = getSize();
				mainfPrefs.putInt("width", dim.width); //$NON-NLS-1$
				mainfPrefs.putInt("height", dim.height); //$NON-NLS-1$
			}

			mainfPrefs.putInt("windowState", exState); //$NON-NLS-1$

			try {
				uiprefs.flush();
			} catch (BackingStoreException e) {
				LogUtils.logException(e);

			}
		}
	}

	/**
	 * Dynamic layout is turned off so the frame is laid out once a resize completes rather than
	 * continuously while dragging. Calling getMainPanel builds the whole lazily created component
	 * tree.
	 */
	private void initialize() {

		Toolkit.getDefaultToolkit().setDynamicLayout(false);

		setContentPane(getMainPanel());
	}

	/**
	 * Makes the given step active: shows its title, its UI in the work area
	 * and its quick keys in the shortcut bar.
	 * 
	 * @param nextStep
	 *            the step to set active.
	 */
	public void setCurrentStep(UIStep nextStep) {

		if (nextStep != null) {
			titleBar.setTitle(nextStep.getTitle());

			JComponent c = nextStep.getUI();
			if (c != null) {
				c.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			}
			// A step without a UI clears the work area, because the view is replaced even when c
			// is null.
			getWorkAreaScroll().getViewport().setView(c);
			setQuickKeys(nextStep);
			invalidate();
			repaint();
		}

	}

	/**
	 * Rebuilds the shortcut bar from the step's quick keys, putting a separator before each button
	 * and one after the last. Example: two keys give separator, button, separator, button,
	 * separator, while null or empty keys leave a single separator.
	 */
	private void setQuickKeys(UIStep nextStep) {
		Action[] quickKeys = nextStep.getQuickKeys();

		getShortcutBar().removeAll();

		if (quickKeys != null) {
			if (quickKeys.length > 0) {

				for (int i = 0; i < quickKeys.length; i++) {
					shortcutBar.add(new JSeparator(SwingConstants.VERTICAL));
					shortcutBar.add(new MesQuickKeyButton(quickKeys[i]));
				}
			}
		}
		shortcutBar.add(new JSeparator(SwingConstants.VERTICAL));
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setDoubleBuffered(true);
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(getMainSplitPane(), BorderLayout.CENTER);
		}
		return mainPanel;
	}

	/**
	 * Besides building the bar, registers it as a navigation listener; cleanup() removes this
	 * registration.
	 */
	protected NavBar getNavBar() {
		if (navBar == null) {
			navBar = new NavBar();

			navBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

			navBar.setMinimumSize(new Dimension(150, 100));

			Application.getInstance().addNavigationListener(navBar);
		}

		return navBar;
	}

	/**
	 * Bottom strip of the work panel: shortcut and navigation buttons on the west, an optional
	 * address field in the centre and the status icons on the east. Both this panel and the work
	 * panel paint through NavBarUI, which keeps their look in step with the nav bar.
	 */
	private JPanel getStatusPanel() {
		if (statusPanel == null) {
			statusPanel = new JPanel() {

				public void updateUI() {
					setUI(new NavBarUI());
				}
			};
			statusPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 3));
			statusPanel.setLayout(new BorderLayout(2, 0));

			statusPanel.add(getShortcutPanel(), BorderLayout.WEST);

			statusPanel.setPreferredSize(new Dimension(50, 26));
			// The address field appears only when the system property galdafen.showAddressBar is
			// exactly "true". Pressing Enter in it browses to the typed text and reports I/O or
			// URI syntax errors in an error dialog.
			if (showAddressBar()) {
				final JTextField addressBar = new JTextField();
				addressBar.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						try {
							Application.getInstance().browseTo(addressBar.getText());
						} catch (IOException e1) {

							Application.showError(DefaultApplicationFrame.this, e1.getMessage(), "error"); //$NON-NLS-1$
						} catch (URISyntaxException e1) {

							Application.showError(DefaultApplicationFrame.this, e1.getMessage(), "error"); //$NON-NLS-1$

						}

					}
				});
				statusPanel.add(addressBar, BorderLayout.CENTER);
			}
			statusPanel.add(getIconPanel(), BorderLayout.EAST);
		}
		return statusPanel;
	}

	/**
	 * Fills the toolbar with components supplied by the StatusBarManager, if one exists, then the
	 * alert indicator and the settings button, neither of which takes focus.
	 */
	protected JToolBar getStatusBar() {
		if (statusBar == null) {
			statusBar = new JToolBar();
			statusBar.setFloatable(false);
			StatusBarManager mgr = Application.getInstance().getManager(StatusBarManager.class);
			if (mgr != null) {
				for (Component action : mgr.getActions()) {
					statusBar.add(action);
				}

			}
			final AlertManager alertManager = Application.getInstance().getManager(AlertManager.class);
			if (alertManager != null) {
				alertManager.addAlertListener(new AlertListener() {
					public void alertReceived(AlertEvent event) {
						Alert[] alerts = (Alert[]) event.getSource();
						// The indicator is shown and animated when at least one received alert is
						// not hidden and its type is either unknown or neither hidden nor hidden
						// for the session. Receiving only hidden alerts leaves the indicator as it
						// was.
						boolean alertShowing = false;
						if (alerts != null) {
							for (Alert alert : alerts) {
								AlertType type = Application.getInstance().getManager(AlertManager.class).getAlertType(
										alert.getAlertTypeID());
								if (!alert.isHidden()
										&& ((type == null) || (!type.isHidden() && !type.isSessionHidden()))) {
									alertShowing = true;
									break;
								}
							}
						}
						if (alertShowing) {
							getAlertStatusPanel().setVisible(true);
							getAlertStatusPanel().startAnimator();
						}
					}

					public void alertRemoved(AlertEvent event) {
						// The indicator hides only once the manager holds no alerts at all, not
						// when just the visible ones are gone.
						if (alertManager.getAlertCount() == 0) {
							getAlertStatusPanel().setVisible(false);
						}
					}
				});
			}
			statusBar.add(getAlertStatusPanel()).setFocusable(false);
			statusBar.add(getSettingsAction()).setFocusable(false);
		}
		return statusBar;
	}

	private SettingsAction getSettingsAction() {
		return settingsAction;
	}

	private AlertStatusPanel getAlertStatusPanel() {
		if (alertPanel == null) {
			// Starts hidden; the alert listener in getStatusBar decides when it appears.
			alertPanel = new AlertStatusPanel(Application.getInstance().getTinyIcon("alert.png")); //$NON-NLS-1$
			alertPanel.setVisible(false);
		}
		return alertPanel;
	}

	private static boolean showAddressBar() {
		return "true".equals(System.getProperty("galdafen.showAddressBar")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private JPanel getWorkPanel() {
		if (workPanel == null) {
			workPanel = new JPanel() {

				public void updateUI() {
					setUI(new NavBarUI());
				}
			};
			workPanel.setLayout(new BorderLayout());
			workPanel.add(getTitleBar(), BorderLayout.NORTH);

			workPanel.add(getWorkAreaScroll(), BorderLayout.CENTER);

			workPanel.add(getStatusPanel(), BorderLayout.SOUTH);

			workPanel.add(getInfoCollapsiblePanel(), BorderLayout.EAST);

		}
		return workPanel;
	}

	/**
	 * The scroll pane's viewport holds the current step's UI; setCurrentStep and
	 * FocusChangeHandler both go through its view.
	 */
	private JScrollPane getWorkAreaScroll() {
		if (workAreaScroll == null) {

			JViewport vp = new JViewport();

			workAreaScroll = new JScrollPane();
			workAreaScroll.setViewport(vp);
			workAreaScroll.setDoubleBuffered(true);

		}
		return workAreaScroll;
	}

	public InfoCollapsiblePanel getInfoCollapsiblePanel() {
		if (collapsibleSideBarPane == null) {

			collapsibleSideBarPane = new InfoCollapsiblePanel(JXCollapsiblePane.Direction.RIGHT);
		}
		return collapsibleSideBarPane;
	}

	/**
	 * Unlike the other getters this is not lazy; each call builds a new bar and reassigns
	 * toggleButton, homebuttom and shortcutButton. It is reached through getStatusPanel, which
	 * builds the status panel only once.
	 */
	private ShortcutBar getShortcutPanel() {
		ShortcutBar sp = new ShortcutBar();

		JToolBar panel = new JToolBar();
		panel.setBorder(null);
		panel.setFloatable(false);
		panel.setFocusable(false);
		panel.setRequestFocusEnabled(false);

		toggleButton = panel.add(new ShowHideNavBarAction());
		toggleButton.setFocusable(false);

		homebuttom = panel.add(new AbstractAction() {
			{
				putValue("Name", Messages.getString("DefaultApplicationFrame.MainMenu")); //$NON-NLS-1$ //$NON-NLS-2$
				putValue("ShortDescription", Messages.getString("DefaultApplicationFrame.GoToMainMenu")); //$NON-NLS-1$ //$NON-NLS-2$
				putValue("SmallIcon", Application.getInstance().getTinyIcon("home.png")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void actionPerformed(ActionEvent e) {
				// The home button returns to the startup step only if it differs from the current
				// one and the user agrees to discard the current step's changes.
				UIStep nextStep = Application.getInstance().getStartupStep();

				UIStep currentStep = Application.getInstance().getCurrentStep();
				if (nextStep != currentStep) {
					if (discardChanges(currentStep, true, nextStep)) {
						Application.getInstance().setUiStep(nextStep);
					}
				}

			}

			// Returns true when the move may proceed. It refuses when the step is the target
			// itself and allows a step with no parent and no previous step without asking.
			// Otherwise, with prompt set, it asks the user and fails if they decline or if
			// discard() fails. Without prompt it walks the previous and parent steps, ignoring
			// their results.
			private boolean discardChanges(UIStep step, boolean prompt, UIStep nextStep) {

				// dont discard where eit's the next step
				if (nextStep == step) {
					return false;
				}

				UIStep parent = step.getParentStep();
				UIStep prev = step.getPreviousStep();

				// do not discard on main step
				if (parent == null && prev == null) {
					return true;
				}
				if (prompt) {
					if (JOptionPane.showConfirmDialog(Application.getInstance().getApplicationFrame(), Messages
							.getString("EscapeDialog.Prompt"), Application.getInstance().getName(),//$NON-NLS-1$ 
							JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						if (!step.discard()) {
							Application.showError(Messages.getString("DefaultApplicationFrame.DiscardFailed")); //$NON-NLS-1$
							return false;
						}
					} else {
						return false;
					}
				} else {
					// first discard all above the current
					if (prev != null) {
						discardChanges(prev, false, nextStep);
					}
					// now the parent
					if (parent != null) {
						discardChanges(parent, false, nextStep);
					}

				}
				return true;
			}

		});
		homebuttom.setFocusable(false);

		// Subclasses can add navigation buttons between the home and shortcut buttons; null adds
		// none.
		Action[] placeActions = getPlaceActions();
		if (placeActions != null) {
			for (Action action : placeActions) {
				panel.add(action).setFocusable(false);
			}
		}
		shortcutButton = panel.add(new ShowShortcutsAction());
		shortcutButton.setFocusable(false);

		sp.add(panel);
		sp.add(getShortcutBar());
		return sp;
	}

	/**
	 * Hook for subclasses; returns no extra place actions here.
	 */
	protected Action[] getPlaceActions() {
		return null;
	}

	/**
	 * Built once and shared, because setQuickKeys clears and refills it for every step change.
	 */
	private JToolBar getShortcutBar() {
		if (shortcutBar == null) {
			shortcutBar = new JToolBar(SwingConstants.HORIZONTAL);
			shortcutBar.setBorder(null);
			shortcutBar.setFloatable(false);
			shortcutBar.setFocusable(false);
			shortcutBar.setRequestFocusEnabled(false);
		}
		return shortcutBar;
	}

	private JPanel getIconPanel() {
		if (iconPanel == null) {
			iconPanel = new JPanel();
			iconPanel.setLayout(new BorderLayout());

			iconPanel.setFocusable(false);

			iconPanel.setOpaque(false);

			iconPanel.add(getStatusBar(), BorderLayout.WEST);

		}
		return iconPanel;
	}

	/**
	 * Root layout under the main panel: the nav pane on the west and the work panel filling the
	 * rest. Its background is taken from the nav bar, so area not covered by the pane matches the
	 * bar.
	 */
	private JPanel getMainSplitPane() {
		if (mainSplitPane == null) {
			mainSplitPane = new JPanel();
			mainSplitPane.setLayout(new BorderLayout());
			mainSplitPane.add(getNavPane(), BorderLayout.WEST);
			mainSplitPane.add(getWorkPanel(), BorderLayout.CENTER);
			mainSplitPane.setDoubleBuffered(true);
			mainSplitPane.setBackground(getNavBar().getBackground());
		}
		return mainSplitPane;
	}

	/**
	 * Wrapper around the nav bar whose visibility the show/hide action and Escape toggle; it is
	 * transparent so the main pane's background shows through.
	 */
	protected JPanel getNavPane() {
		if (navPane == null) {
			navPane = new JPanel();
			navPane.setLayout(new BorderLayout());
			navPane.add(getNavBar(), BorderLayout.CENTER);
			navPane.setDoubleBuffered(true);
			navPane.setOpaque(false);
		}
		return navPane;
	}

	protected ApplicationTitleBar getTitleBar() {
		if (titleBar == null) {
			titleBar = new ApplicationTitleBar();
		}
		return titleBar;
	}

	/**
	 * Close the components subcomponents.
	 */
	protected void cleanup() {
		writeSettings();

		Application.getInstance().removeNavigationListener(navBar);
		AlertManager alertManger = Application.getInstance().getManager(AlertManager.class);
		if (alertManger != null) {
			alertManger.uninitialize();
		}

	}

	/**
	 * The nav bar receives the initial focus.
	 */
	@Override
	protected JComponent getInitialComponent() {
		return getNavBar();
	}

	/**
	 * Created on first use with the value 30 and reused for every hint.
	 */
	public HintPopup getHintPopup() {
		if (hintPopup == null) {
			hintPopup = new HintPopup(30);
		}
		return hintPopup;
	}

	/**
	 * Shows the focused component's hint: its validation input hint, or else the string resource
	 * named by its "infotext" client property, wrapped in HTML unless it already starts with
	 * "<html>". Any earlier fade task is cancelled first. With no hint the popup is hidden.
	 */
	private void showHint(final JComponent comp) {

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (hideHintTask != null) {
					hideHintTask.cancel();
				}
				String hint = (String) ValidationComponentUtils.getInputHint(comp);
				if (hint == null || hint.length() == 0) {
					hint = Application.getInstance().getStringResource((String) comp.getClientProperty("infotext")); //$NON-NLS-1$
					if (!ValidationUtils.isBlank(hint) && !hint.startsWith("<html>")) { //$NON-NLS-1$
						hint = "<html><body>" + hint + "</body></html>"; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}

				if (hint == null || hint.length() == 0) {
					getHintPopup().setVisible(false);
					hideHintTask = null;
				} else {

					getHintPopup().show(comp, hint, ValidationResultViewFactory.getInfoIcon());
					// After 3.5 seconds the popup shrinks every 50 ms and is hidden once the
					// height less 5 reaches zero or below. Each tick the size is set to the old
					// height minus 6. Example: 40 becomes 34, then 28.
					hideHintTask = new TimerTask() {
						public void run() {
							Dimension d = getHintPopup().getSize();
							d.height -= 5;
							if (d.height <= 0) {
								getHintPopup().setVisible(false);
								cancel();
							} else {
								getHintPopup().setSize(d.width, d.height - 1);
							}
						}
					};
					getAnimationTimer().schedule(hideHintTask, 3500, 50);
				}
			}
		});

	}

	/**
	 * Whether the user is logged onto the current step
	 */
	protected boolean isLoggedOn(UIStep step) {
		// Needs both a step and an active session. The Escape handler uses it to choose between
		// the escape dialog and simply leaving the nav bar.
		return step != null && SessionManager.getInstance().getActiveSession() != null;

	}

	/**
	 * One java.util.Timer is created on first use and shared by all hint fade tasks; those tasks
	 * run on the timer's thread, not the event thread.
	 */
	private Timer getAnimationTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		return timer;
	}

	/**
	 * Returns the scroll pane, not the step UI inside it.
	 */
	@Override
	public JComponent getWorkArea() {
		return getWorkAreaScroll();
	}
}
