package za.co.galdafen.oaf.actions;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import za.co.galdafen.oaf.Application;

/**
 * An extension of {@link javax.swing.text.StyledEditorKit.ItalicAction} that caters for altering the state of the italic
 * menu item, tool bar item etc based upon the current italic state of the text at the current caret position. It avoids
 * the need for client code to provide logic in a {@link javax.swing.event.CaretListener} to do this.
 */
public class FormatItalicAction extends StyledEditorKit.ItalicAction {
	/**
	 * The handler is created once per action so that setTarget can remove the same listener
	 * instance it added earlier.
	 */
	private CaretListener handler =
		new CaretHandler(this) {
			/**
			 * @see za.co.galdafen.oaf.actions.CaretHandler#getFocusedComponent()
			 */
			@Override
			protected JTextComponent getFocusedComponent() {
				// The anonymous handler delegates back to the action so both use the same focused
				// text component.
				return FormatItalicAction.this.getFocusedComponent();
			}

			/**
			 * @see za.co.galdafen.oaf.actions.CaretHandler#shouldSelect(javax.swing.text.AttributeSet)
			 */
			@Override
			protected boolean shouldSelect(AttributeSet attributeSet) {
				// The toggle state shows selected only when the attributes at the caret are
				// italic.
				return StyleConstants.isItalic(attributeSet);
			}
		};

	private JTextComponent target = null;

	/**
	 * Creates a new action with a null target, in this case calls to
	 * {@link #setTarget(javax.swing.text.JTextComponent)} should be made to configure a target
	 *
	 * @see #setTarget(javax.swing.text.JTextComponent)
	 */
	public FormatItalicAction() {
		this(null);
	}

	/**
	 * Creates a new action with the specified target
	 *
	 * @param target The target to associate with this action
	 */
	public FormatItalicAction(JTextComponent target) {
		this.target = target;
		// Missing bundle keys come back wrapped in exclamation marks rather than failing, so a
		// missing name shows up visibly in the menu.
		putValue(NAME, Messages.getString("FormatItalicAction.Name")); //$NON-NLS-1$
		putValue(MNEMONIC_KEY, KeyEvent.VK_I);
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK));
		putValue(SMALL_ICON, Application.loadTinyIconResource("format-text-italic.png")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages.getString("FormatItalicAction.Tooltip")); //$NON-NLS-1$
		// The listener is attached only after the action values are set, and nothing is attached
		// when the target is null.
		configureTarget(target);
	}

	/**
	 * Sets the text component whose caret this action tracks
	 *
	 * @param target The new target, may be null
	 */
	public void setTarget(JTextComponent target) {
		// The listener is removed from the old target before switching, so a component that is
		// replaced no longer drives this action's state.
		if (this.target != null) {
			this.target.removeCaretListener(handler);
		}
		this.target = target;
		configureTarget(target);
	}

	private void configureTarget(JTextComponent target) {
		if (target != null) {
			target.addCaretListener(handler);
		}
	}
}
