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
import za.co.galdafen.utils.Copyright;

/**
 * An extension of {@link javax.swing.text.StyledEditorKit.UnderlineAction} that caters for altering the state of the
 * underline menu item, tool bar item etc based upon the current underline state of the text at the current caret
 * position. It avoids the need for client code to provide logic in a {@link javax.swing.event.CaretListener} to do
 * this.
 */
@Copyright("2006 Acme Widgets")
public final class FormatUnderlineAction extends StyledEditorKit.UnderlineAction {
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
				return FormatUnderlineAction.this.getFocusedComponent();
			}

			/**
			 * @see za.co.galdafen.oaf.actions.CaretHandler#shouldSelect(javax.swing.text.AttributeSet)
			 */
			@Override
			protected boolean shouldSelect(AttributeSet attributeSet) {
				// The toggle state shows selected only when the attributes at the caret are
				// underlined.
				return StyleConstants.isUnderline(attributeSet);
			}
		};

	private JTextComponent target = null;

	/**
	 * Creates a new action with a null target, in this case calls to
	 * {@link #setTarget(javax.swing.text.JTextComponent)} should be made to configure a target
	 *
	 * @see #setTarget(javax.swing.text.JTextComponent)
	 */
	public FormatUnderlineAction() {
		this(null);
	}

	/**
	 * Creates a new action with the specified target
	 *
	 * @param target The target to associate with this action
	 */
	public FormatUnderlineAction(JTextComponent target) {
		this.target = target;
		putValue(NAME, Messages.getString("FormatUnderlineAction.Name")); //$NON-NLS-1$
		putValue(MNEMONIC_KEY, KeyEvent.VK_U);
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK));
		putValue(SMALL_ICON, Application.getInstance().getTinyIcon("format-text-underline.png")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages.getString("FormatUnderlineAction.Tooltip")); //$NON-NLS-1$
		// Nothing is attached when the target is null; setTarget can attach one later.
		configureTarget(target);
	}

	/**
	 * Sets the text component whose caret this action tracks
	 *
	 * @param target The new target, may be null
	 */
	public void setTarget(JTextComponent target) {
		// The listener is removed from the old target before switching, so a replaced component no
		// longer updates this action's state.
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
