/*
 * Shows text, components or arrays of Alert objects in a pop-up that fades in, stays for a few
 * seconds and fades out, or in a JOptionPane dialog. The public showMessage calls reuse one pane
 * per root component through a weak cache, while showDialog builds a new pane each time. Both end
 * in the private showMessage, which fills the message panel and, when the pane is hidden, builds a
 * new root container through showAlert and createRootComponent. The animator, timer and
 * MouseHandler share the alpha animation: hovering holds the pop-up open and leaving starts a
 * delayed fade-out. relayout repositions the view and hides the root once no child is visible.
 */
package za.co.galdafen.oaf.components.alert;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.MouseInputAdapter;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.Animator.Direction;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.animation.timing.interpolation.PropertySetter;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXStatusBar;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.alerts.Alert;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesLookAndFeel;

public class AlerterPane extends JXPanel {

	/**
	 * Milliseconds the pop-up stays before the timer starts the fade-out; the 750 ms fade set up
	 * in showAlert comes on top of this.
	 */
	private static final int DISPLAY_DURATION = 4000;

	/* ------------ InnerClasses --------- */
	private final class MouseHandler extends MouseInputAdapter {

		/**
		 * Entering the pop-up cancels any pending or running fade-out through cancelAnimation.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
			cancelAnimation();
		}

		@Override
		public void mouseExited(MouseEvent e) {

			// An exit can fire when the pointer moves onto a child component, so an exit whose
			// point still lies inside the panel's visible rectangle, or inside the window's size
			// for a window root, is ignored.
			if ((rootComponent instanceof AlerterPanel ? ((AlerterPanel) rootComponent)
					.getVisibleRect() : new Rectangle(((AlerterWindow) rootComponent)
					.getSize())).contains(e.getPoint()))
				return;

			if (animator.isRunning())
				animator.stop();

			// Fade out backward from full alpha after a 250 ms pause; the end target is added back
			// because cancelAnimation removed it, and it hides the root when the backward run
			// ends.
			animator.setStartDelay(250);
			animator.setStartFraction(1);
			animator.setStartDirection(Direction.BACKWARD);
			animator.addTarget(timingTarget);
			animator.start();
		}

		/**
		 * Moving inside the pop-up keeps cancelling, so it stays open while the pointer is over
		 * it.
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			cancelAnimation();
		}
	};

	// ------------Fields-------------------------
	private static final WeakHashMap<Component, AlerterPane> viewCache = new WeakHashMap<Component, AlerterPane>();

	/**
	 * Top container of the pop-up: the dialog, the AlerterPanel in the layered pane, or an
	 * AlerterWindow; null until the first showAlert.
	 */
	private Component rootComponent;

	/**
	 * Component the pop-up is placed against; when null, createRootComponent uses a separate
	 * AlerterWindow.
	 */
	private JComponent parent;

	/**
	 * Positions and titles the root; assigned in createRootComponent together with rootComponent.
	 */
	private AlerterView view;

	/**
	 * Fades the root's alpha between 0 and 0.85 over 750 ms; stays null for dialogs, which is why
	 * several methods test it.
	 */
	private Animator animator;

	/**
	 * Hides the root when a backward run ends; it is removed and re-added so a cancelled fade-out
	 * cannot hide the root.
	 */
	private TimingTargetAdapter timingTarget;

	/**
	 * One-shot timer that starts the fade-out after DISPLAY_DURATION; created together with
	 * animator.
	 */
	private Timer timer;

	private JXPanel messagePanel;

	private JLabel iconLabel;

	public AlerterPane() {
		initialize();
	}

	public AlerterPane(JComponent parent) {
		this.parent = parent;
		initialize();
	}

	/**
	 * The pane is transparent and inherits alpha so it fades with its root container.
	 */
	private void initialize() {
		setOpaque(false);
		setInheritAlpha(true);
		setLayout(new BorderLayout(2, 2));

		messagePanel = new JXPanel();
		messagePanel.setLayout(new VerticalLayout(2));
		messagePanel.setOpaque(false);
		messagePanel.setInheritAlpha(true);

		add(messagePanel, BorderLayout.CENTER);
	}

	/**
	 * Maps a JOptionPane message type to a medium icon; the range check rejects anything outside
	 * ERROR_MESSAGE (0) to QUESTION_MESSAGE (3), so PLAIN_MESSAGE (-1) gives null and the icon
	 * label stays empty.
	 */
	private static Icon getIconForType(int messageType) {
		if (messageType < JOptionPane.ERROR_MESSAGE
				|| messageType > JOptionPane.QUESTION_MESSAGE)
			return null;

		Icon icon = null;
		String iconName = null;
		switch (messageType) {
		case JOptionPane.ERROR_MESSAGE:
			iconName = "dialog-error.png";
			break;

		case JOptionPane.INFORMATION_MESSAGE:
			iconName = "dialog-information.png";
			break;

		case JOptionPane.WARNING_MESSAGE:
			iconName = "dialog-warning.png";
			break;

		case JOptionPane.QUESTION_MESSAGE:
			iconName = "dialog-question.png";
			break;
		}

		if (iconName != null)
			icon = Application.loadMediumIconResource(iconName);

		return icon;
	}

	/**
	 * These overloads default the type to PLAIN_MESSAGE and showAnnyway to false.
	 */
	public static void showDialog(JComponent parent, Alert[] alerts, String title) {
		showDialog(parent, alerts, title, JOptionPane.PLAIN_MESSAGE);
	}

	public static void showDialog(JComponent parent, Object message,
			String title) {
		showDialog(parent, message, title, JOptionPane.PLAIN_MESSAGE, false);
	}

	public static void showDialog(JComponent parent, Alert[] alerts,
			String title, int messageType) {
		showDialog(parent, alerts, title, messageType, false);
	}

	public static void showDialog(JComponent parent, Object message,
			String title, int messageType, boolean showAnnyway) {
		// Each dialog gets its own pane with the given parent.
		AlerterPane pane = new AlerterPane(parent);
		// Passing true as showAsDialog makes createRootComponent wrap the pane in a JDialog, so no
		// animator or timer is created.
		pane.showMessage(message, title, true, messageType, showAnnyway);
	}

	/**
	 * Looks up the pane for the parent's root in a weak cache, so repeated messages to the same
	 * window reuse one pop-up and replace its content. A pane keeps the parent it was first
	 * created with, even when later calls pass another component of the same window. For a Window
	 * root, a listener drops the cache entry and removes itself on windowClosed.
	 */
	private static AlerterPane createAlerterPane(JComponent parent) {

		Component rootComponent = SwingUtilities.getRoot(parent);

		AlerterPane pane = viewCache.get(rootComponent);

		if (pane == null) {
			pane = new AlerterPane(parent);
			viewCache.put(rootComponent, pane);
			if (rootComponent instanceof Window) {
				((Window) rootComponent).addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						viewCache.remove(e.getWindow());
						e.getWindow().removeWindowListener(this);
					}
				});
			}
		}

		return pane;
	}

	/**
	 * These overloads default the type to PLAIN_MESSAGE and showAnnyway to false.
	 */
	public static void showMessage(JComponent parent, Alert[] alerts,
			String title) {
		showMessage(parent, alerts, title, JOptionPane.PLAIN_MESSAGE);
	}

	public static void showMessage(JComponent parent, Object message,
			String title) {
		showMessage(parent, message, title, JOptionPane.PLAIN_MESSAGE, false);
	}

	public static void showMessage(JComponent parent, Alert[] alerts,
			String title, int messageType) {
		showMessage(parent, alerts, title, messageType, false);
	}

	public static void showMessage(JComponent parent, Alert[] alerts,
			String title, boolean showAnnyway) {
		showMessage(parent, alerts, title, JOptionPane.PLAIN_MESSAGE,
				showAnnyway);
	}

	public static void showMessage(JComponent _parent, Object message,
			String title, int messageType) {
		showMessage(_parent, message, title, messageType, false);
	}

	public static void showMessage(JComponent _parent, Object message,
			String title, int messageType, boolean showAnnyway) {

		// Goes through the cached pane with showAsDialog false, so the message appears as the
		// fading pop-up.
		AlerterPane pane = createAlerterPane(_parent);

		pane.showMessage(message, title, false, messageType, showAnnyway);

	}

	private void showMessage(Object message) {
		// Plain message with no title, as the demo's Multi button uses it.
		showMessage(message, null, false, JOptionPane.PLAIN_MESSAGE, false);

	}

	private void showMessage(Object message, String title, boolean showAsDialog,
			int messageType, boolean showAnnyway) {

		// Decides whether a hidden pane gets shown: it stays true for every kind except Alert[],
		// where it becomes showAnnyway, then true if any alert is unseen, then false if the array
		// is empty; three seen alerts with showAnnyway false show nothing.
		boolean hasAlerts = true;

		// set message type
		if (iconLabel == null) {
			// The icon label is built once and then reused, so later messages only swap the icon.
			iconLabel = new JLabel(getIconForType(messageType));
			add(iconLabel, BorderLayout.WEST);
		} else {
			iconLabel.setIcon(getIconForType(messageType));
		}

		// Set content
		if (message instanceof AlertPanel) {

			JComponent component = (JComponent) message;

			// Children are changed while the AWT tree lock is held, so layout and painting do not
			// see a half-changed list.
			synchronized (messagePanel.getTreeLock()) {
				messagePanel.add(component);
			}

		} else if (message instanceof JComponent) {

			JComponent component = (JComponent) message;

			synchronized (messagePanel.getTreeLock()) {

				messagePanel.removeAll();
				messagePanel.add(component);
			}

		} else if (message instanceof Component) {

			Component component = (Component) message;

			synchronized (messagePanel.getTreeLock()) {
				messagePanel.removeAll();
				messagePanel.add(component);
			}

		} else if (message instanceof Alert[]) {

			hasAlerts = showAnnyway;

			synchronized (messagePanel.getTreeLock()) {
				messagePanel.removeAll();
				for (Alert alert : (Alert[]) message) {

					// Each alert gets its own AlertPanel carrying its title, action, description
					// and notes.
					AlertPanel panel = new AlertPanel();

					panel.setTitle(alert.getTitle());
					panel.setAction(alert.getAction());
					panel.setDescription(alert.getDescription());
					panel.setNotes(alert.getNotes());

					// Collapsing, expanding or hiding an alert panel reruns relayout, so the
					// pop-up resizes and hides itself once every panel is hidden.
					panel.addPropertyChangeListener("collapsed",
							new PropertyChangeListener() {
								@Override
								public void propertyChange(PropertyChangeEvent evt) {
									relayout();
								}
							});

					panel.addComponentListener(new ComponentAdapter() {
						@Override
						public void componentHidden(ComponentEvent e) {
							relayout();
						}
					});
					messagePanel.add(panel);

					if (!alert.isSeen())
						hasAlerts = true;
				}

				// An empty array never opens the pop-up, even with showAnnyway set.
				if (((Alert[]) message).length == 0)
					hasAlerts = false;
			}

		} else if (message != null) {
			// Any other non-null value is shown as its toString text; null keeps the earlier
			// content.
			messagePanel.removeAll();
			messagePanel.add(new JLabel(message.toString()));
		}

		// Show message
		if (isShowing()) {
			// When the pane is already on screen, the timer restarts for a fresh DISPLAY_DURATION
			// and the alpha goes back to full; title and showAsDialog are not used in this case.
			if (timer != null) {
				timer.restart();
				animator.removeTarget(timingTarget);
				animator.stop();
				resetAnimation();
			}

			relayout();
		} else if (hasAlerts) {
			// A hidden pane gets a new root each time, which is then laid out against parent.
			showAlert(title, showAsDialog);
			if (view != null) {
				view.layout(parent);
			}

			rootComponent.validate();
		}

	}

	private void showAlert(String title, boolean showAsDialog) {

		rootComponent = createRootComponent(parent, title, showAsDialog);

		if (!showAsDialog) {
			// PropertySetter drives the root's alpha property, so the root has to expose setAlpha,
			// as AlerterPanel and AlerterWindow do here.
			animator = PropertySetter.createAnimator(750, rootComponent,
					"alpha", new Float[] { 0f, 0.85f });

			timingTarget = new TimingTargetAdapter() {
				@Override
				public void end() {
					// Only a backward run, the fade-out, hides the root; the end of a forward run
					// leaves it shown.
					if (animator.getStartDirection() == Direction.BACKWARD)
						rootComponent.setVisible(false);
				}
			};

			animator.addTarget(timingTarget);
			animator.start();
		}

		rootComponent.setVisible(true);

		if (!showAsDialog) {
			timer = new Timer(DISPLAY_DURATION, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The root holds at 0.85 until this fires; running backward from fraction 1
					// fades it to 0, and timingTarget then hides it.
					if (animator == null)
						return;

					if (animator.isRunning())
						animator.stop();

					animator.setStartFraction(1);
					animator.setStartDirection(Direction.BACKWARD);
					animator.start();
				}
			});

			// The root is new on every showAlert, so each root gets a single MouseHandler.
			MouseHandler mouseHandler = new MouseHandler();
			rootComponent.addMouseListener(mouseHandler);
			rootComponent.addMouseMotionListener(mouseHandler);

			// Fires once; showMessage restarts it when new content comes in.
			timer.setRepeats(false);
			timer.start();
		}
	}

	private Component createRootComponent(JComponent parent, String title,
			boolean showAsDialog) {

		Object rootComponent = null;
		if (showAsDialog) {

			// The pane itself is the JOptionPane message, and DEFAULT_OPTION gives a single OK
			// button.
			JOptionPane pane = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE,
					JOptionPane.DEFAULT_OPTION);

			final JDialog dialog = pane.createDialog(parent, title);
			rootComponent = dialog;

			// For a dialog, layout packs it to the pane's current preferred size.
			this.view = new AlerterView() {
				private JDialog rootDialog = dialog;

				@Override
				public void setTitle(String title) {
					rootDialog.setTitle(title);
				}

				@Override
				public void layout(JComponent parent) {
					rootDialog.pack();
				}

			};

		} else if (parent != null) {
			// A pop-up with a parent floats on the MODAL_LAYER of the parent's layered pane;
			// AlerterPanel.layout puts it at the parent's bottom-right, and it starts fully
			// transparent for the fade-in.
			AlerterPanel alerterPanel = new AlerterPanel();
			alerterPanel.add(this, BorderLayout.CENTER);
			alerterPanel.setTitle(title);

			rootComponent = alerterPanel;

			alerterPanel.layout(parent);
			alerterPanel.setAlpha(0f);
			// Without a root pane the panel is never added, and its layout call above has already
			// hidden it.
			if (parent.getRootPane() != null)
				parent.getRootPane().getLayeredPane()
						.add(alerterPanel, JLayeredPane.MODAL_LAYER);
			this.view = alerterPanel;
		} else {
			// Without a parent, an AlerterWindow is packed around the pane, starts transparent and
			// is placed by its own layout, which receives null.
			AlerterWindow window = new AlerterWindow();
			window.setTitle(title);
			window.setLayout(new BorderLayout());
			window.add(this, BorderLayout.CENTER);
			window.pack();
			window.setAlpha(0f);
			rootComponent = window;

			window.layout(parent);
			this.view = window;
		}

		return (Component) rootComponent;
	}

	/**
	 * Demo frame whose status bar buttons send each kind of message both to targetPanel and to a
	 * parentless pop-up.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(new MesLookAndFeel());
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

		JFrame frame = new JFrame();
		JXPanel contentPane = new JXPanel();
		contentPane.setLayout(new BorderLayout());

		JXPanel targetPanel = new JXPanel();
		targetPanel.setPreferredSize(new Dimension(500, 400));
		contentPane.add(targetPanel, BorderLayout.CENTER);

		JXStatusBar statusBar = new JXStatusBar();
		statusBar.add(new JLabel("Ready"));

		JXPanel actionPanel = new JXPanel();
		actionPanel.setOpaque(false);
		statusBar.add(actionPanel);

		actionPanel.add(new JButton(new AbstractAction() {
			{
				putValue(NAME, "Error");
			}

			public void actionPerformed(ActionEvent e) {
				String text = JOptionPane.showInputDialog("Enter message",
						"Whatever you did, STOP DOING IT !!!");
				AlerterPane.showMessage(targetPanel, text, null,
						JOptionPane.ERROR_MESSAGE);

				AlerterPane.showMessage(null, text, null,
						JOptionPane.ERROR_MESSAGE);
			}
		}));

		actionPanel.add(new JButton(new AbstractAction() {
			{
				putValue(NAME, "Warning");
			}

			public void actionPerformed(ActionEvent e) {
				String text = JOptionPane.showInputDialog("Enter message",
						"You have been warned !!!");
				AlerterPane.showMessage(targetPanel, text, null,
						JOptionPane.WARNING_MESSAGE);

				AlerterPane.showMessage(null, text, null,
						JOptionPane.WARNING_MESSAGE);

			}
		}));

		actionPanel.add(new JButton(new AbstractAction() {
			{
				putValue(NAME, "Information");
			}

			public void actionPerformed(ActionEvent e) {

				String text = JOptionPane.showInputDialog("Enter message",
						"You are now better informed");
				AlerterPane.showMessage(targetPanel, text, null,
						JOptionPane.INFORMATION_MESSAGE);

				AlerterPane.showMessage(null, text, null,
						JOptionPane.INFORMATION_MESSAGE);

			}
		}));

		actionPanel.add(new JButton(new AbstractAction() {
			{
				putValue(NAME, "Plain");
			}

			public void actionPerformed(ActionEvent e) {
				String text = JOptionPane.showInputDialog("Enter message",
						"Hello alerted world !!");
				AlerterPane.showMessage(targetPanel, text, null,
						JOptionPane.PLAIN_MESSAGE);

				AlerterPane.showMessage(null, text, null,
						JOptionPane.PLAIN_MESSAGE);
			}
		}));

		actionPanel.add(new JButton(new AbstractAction() {
			{
				putValue(NAME, "Component");
			}

			public void actionPerformed(ActionEvent e) {
				AlerterPane.showMessage(targetPanel, new JColorChooser(),
						"Hello component!", JOptionPane.PLAIN_MESSAGE);
				AlerterPane.showMessage(null, new JColorChooser(),
						"Hello component!", JOptionPane.PLAIN_MESSAGE);
			}
		}));

		actionPanel.add(new JButton(new AbstractAction() {
			{
				putValue(NAME, "Alert");
			}

			public void actionPerformed(ActionEvent e) {
				AlerterPane.showMessage(targetPanel, new AlertPanel(), null,
						JOptionPane.PLAIN_MESSAGE);

				AlerterPane.showMessage(null, new AlertPanel(), null,
						JOptionPane.PLAIN_MESSAGE);
			}
		}));

		actionPanel.add(new JButton(new AbstractAction() {
			{
				putValue(NAME, "Multi");
			}

			public void actionPerformed(ActionEvent event) {

				// Several messages in a row go through one new pane. A background thread waits one
				// second, then hands Message 4 to the event thread with invokeLater, because Swing
				// components must be changed on that thread.
				final AlerterPane pane = new AlerterPane(targetPanel);

				pane.showMessage("Message 1");
				pane.showMessage("Message 2");
				pane.showMessage("Message 3");

				final AlerterPane pane2 = new AlerterPane(null);

				pane2.showMessage("Message 1");
				pane2.showMessage("Message 2");
				pane2.showMessage("Message 3");

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							EventQueue.invokeLater(new Runnable() {

								@Override
								public void run() {
									pane.showMessage("Message 4");
									pane2.showMessage("Message 4");
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}).start();

				
			}
		}));

		actionPanel.add(new JButton(new AbstractAction() {
			{
				putValue(NAME, "Dialog");
			}

			public void actionPerformed(ActionEvent e) {

				// showAnnyway is true and the type is ERROR_MESSAGE, so the dialog shows the error
				// icon.
				AlerterPane.showDialog(targetPanel, "hello", "Title",
						JOptionPane.ERROR_MESSAGE, true);

			}
		}));

		actionPanel.add(new JButton(new AbstractAction() {
			{
				putValue(NAME, "Alerts");
			}

			public void actionPerformed(ActionEvent e) {

				Alert alert1 = new Alert();
				alert1.setTitle("Alert 1");
				alert1.setNotes("hello note");
				alert1.setDescription("Description of Alert 1");

				Alert alert2 = new Alert();
				alert2.setTitle("Alert 2");
				alert2.setDescription("Description of Alert 2");

				Alert alert3 = new Alert();
				alert3.setTitle("Alert 3");
				alert3.setDescription("Description of Alert 3");

				AlerterPane.showMessage(targetPanel, new Alert[] { alert1,
						alert2, alert3 }, null);

			}
		}));

		contentPane.add(statusBar, BorderLayout.SOUTH);
		frame.setContentPane(contentPane);

		// Disposing the frame fires windowClosed, which removes its entry from the pane cache.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Called on mouse enter and move. It detaches the hiding target and stops the timer; animator
	 * and timer are created together, so a non-null animator means the timer exists too. A running
	 * forward animation is left alone because it is already heading to full alpha. A running
	 * fade-out is stopped, and resetAnimation brings the alpha back up.
	 */
	private void cancelAnimation() {
		if (animator == null)
			return;

		animator.removeTarget(timingTarget);

		if (timer.isRunning())
			timer.stop();

		if (animator.isRunning()) {
			if (animator.getStartDirection() == Direction.FORWARD)
				return;
			else
				animator.stop();
		}

		resetAnimation();
	}

	private void resetAnimation() {
		if (animator == null)
			return;

		// Starting forward at fraction 1 puts the alpha at its end value of 0.85, and re-adding
		// the target lets a later backward run hide the root again.
		animator.setStartDelay(0);
		animator.setStartFraction(1);
		animator.setStartDirection(Direction.FORWARD);
		animator.addTarget(timingTarget);
		animator.start();
	}

	private void relayout() {
		// Needs both a view and a root, so it does nothing before the first showAlert.
		if (view != null && rootComponent != null) {
			view.layout(parent);

			// Stays true only when no child is visible.
			boolean noneVisible = true;
			synchronized (messagePanel.getTreeLock()) {
				Component[] children = messagePanel.getComponents();
				for (Component component : children) {
					if (component.isVisible()) {
						noneVisible = false;
						break;
					}
				}

			}

			if (!noneVisible)
				rootComponent.validate();
			else {
				if (animator != null)
					animator.stop();
				// Hiding the root when every child is invisible is how closing the last alert
				// panel closes the pop-up.
				rootComponent.setVisible(false);
			}
		}
	}
}
