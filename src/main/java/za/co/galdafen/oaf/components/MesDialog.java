package za.co.galdafen.oaf.components;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import za.co.galdafen.utils.Copyright;

/**
 * 
 * MesDialog is a JDialog that closes when the Escape key is pressed, and
 * handles the Up and Down Arrow Keys to move focus between fields until the
 * dialog is closed.
 * 
 */
@Copyright("2007 Sample Vendor Ltd. All rights reserved")
public class MesDialog extends JDialog {
	/**
	 * Key Event Handler
	 */
	private final class KeyEventHandler implements KeyEventPostProcessor {

		/**
		 * Runs only after normal dispatch, and consumed presses are skipped so arrow keys handled
		 * by a focused component do not also move focus.
		 */
		@Override
		public boolean postProcessKeyEvent(KeyEvent e) {
			switch (e.getID()) {
			case KeyEvent.KEY_TYPED:
				break;
			case KeyEvent.KEY_PRESSED:
				if (e.isConsumed())
					return false;

				switch (e.getKeyCode()) {
				case KeyEvent.VK_ESCAPE:
					break;
				case KeyEvent.VK_UP:
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
					break;
				case KeyEvent.VK_DOWN:
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
					break;
				default:
					break;
				}
				break;
			case KeyEvent.KEY_RELEASED:
				break;
			}
			// Always returns false so the event carries on to any other post processors.
			return false;
		}
	}

	/**
	 * Window Event Handler
	 */
	private final class WindowHandler extends WindowAdapter {
		/**
		 * The post processor is registered with the global focus manager only while this dialog is
		 * the active window, so the arrow keys move focus in this dialog alone.
		 */
		@Override
		public void windowActivated(WindowEvent e) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(keyEventHandler);
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyEventHandler);
		}

		/**
		 * The post processor is registered with the global focus manager, so it must be removed on
		 * close or it keeps moving focus after the dialog is gone. This handler stays, so a dialog
		 * shown again moves focus with the arrow keys again.
		 */
		@Override
		public void windowClosed(java.awt.event.WindowEvent e) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyEventHandler);
		}
	}

	private final KeyEventHandler keyEventHandler = new KeyEventHandler();
	private final WindowHandler windowHandler = new WindowHandler();

	public MesDialog() {
		super();
		initialize();
	}

	/**
	 * @param owner
	 */
	public MesDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * @param owner
	 */
	public MesDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	/**
	 * @param owner
	 */
	public MesDialog(Window owner) {
		super(owner);
		initialize();
	}

	/**
	 * @param owner
	 * @param modal
	 */
	public MesDialog(Frame owner, boolean modal) {
		super(owner, modal);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 */
	public MesDialog(Frame owner, String title) {
		super(owner, title);
		initialize();
	}

	/**
	 * @param owner
	 * @param modal
	 */
	public MesDialog(Dialog owner, boolean modal) {
		super(owner, modal);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 */
	public MesDialog(Dialog owner, String title) {
		super(owner, title);
		initialize();
	}

	/**
	 * @param owner
	 * @param modalityType
	 */
	public MesDialog(Window owner, ModalityType modalityType) {
		super(owner, modalityType);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 */
	public MesDialog(Window owner, String title) {
		super(owner, title);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modal
	 */
	public MesDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modal
	 */
	public MesDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modalityType
	 */
	public MesDialog(Window owner, String title, ModalityType modalityType) {
		super(owner, title, modalityType);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modal
	 * @param gc
	 */
	public MesDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modal
	 * @param gc
	 */
	public MesDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modalityType
	 * @param gc
	 */
	public MesDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) {
		super(owner, title, modalityType, gc);
		initialize();
	}

	/**
	 * Initialization method for MesDialog and its Child Classes.
	 */
	private void initialize() {
		// Disposing on close triggers windowClosed, which removes the global key handler.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getRootPane().registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addListeners();
	}

	/**
	 * Disposes the Dialog. The monitored KeyStroke Action (currently ESCAPE key)
	 * stays, so a dialog shown again still closes on Escape.
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Method to add Action and Window Listeners to the MesDialog Class
	 */
	private void addListeners() {
		// The global key handler is added by the window handler each time this dialog becomes
		// active, so a dialog never shown or only hidden leaves no handler behind.
		this.addWindowListener(windowHandler);
	}

	/**
	 * Method to remove Action and Window Listeners from the MesDialog Class
	 */
	public void removeListeners() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(keyEventHandler);
		removeWindowListener(windowHandler);
	}

}
