/*
 * A check box whose own three-value State, not the button model's selected flag, decides what is
 * painted and what a click does. A mouse press, or a key bound to the "pressed" action, goes to
 * cycleState. That method moves NOT_SELECTED to SELECTED to PARTIALY_SELECTED and back, repaints
 * and fires an action event. The nested icon reads the owning box's state on every paint to choose
 * a tick, cross or dot and its colour, so it must only be set on a TristateCheckBox.
 */
package za.co.galdafen.oaf.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ActionMapUIResource;

import za.co.galdafen.plaf.MesGraphicsUtils;
import za.co.galdafen.plaf.MesIconFactory;

public class TristateCheckBox extends JCheckBox {
	public enum State {
		NOT_SELECTED, PARTIALY_SELECTED, SELECTED
	}

	public static class TristateCheckBoxIcon extends MesIconFactory.CheckBoxIcon {

		/**
		 * The icon is a fixed 14-pixel square whatever the component's size.
		 */
		private final static int ICON_SIZE = 14;
		private final static Color SELECTED_COLOR = new Color(0x00, 0x80, 0x00);
		private final static Color NOT_SELECTED_COLOR = new Color(0x80, 0x00, 0x00);
		private final static Color PARTIALY_SELECTED_COLOR = new Color(0xe1, 0x9b, 0x00);

		@Override
		protected void drawBackground(Component component, Graphics2D graphics, int x, int y, int width, int height) {
			if (shouldDrawBackground()) {
				super.drawBackground(component, graphics, x, y, width, height);
			}
		}

		/**
		 * Background and border are skipped unless a subclass returns true here, so only the mark
		 * is visible.
		 */
		protected boolean shouldDrawBackground() {
			return false;
		}

		@Override
		protected void drawBorder(Component component, Graphics2D graphics, int x, int y, int width, int height) {
			if (shouldDrawBorder()) {
				super.drawBorder(component, graphics, x, y, width, height);
			}
		}

		protected boolean shouldDrawBorder() {
			return false;
		}

		@Override
		public int getIconHeight() {
			return ICON_SIZE;
		}

		@Override
		public int getIconWidth() {
			return ICON_SIZE;
		}

		@Override
		protected void paintTick(Component component, Graphics graphics, int x, int y, int width, int height, ButtonModel model) {
			// Dispatches on the box's state; the cast throws if the icon is painted for any other
			// component.
			switch (((TristateCheckBox) component).getState()) {
			case SELECTED:
				super.paintTick(component, graphics, x, y, width, height, model);
				break;
			case NOT_SELECTED:
				paintCross(component, graphics, x, y, width, height, model);
				break;
			case PARTIALY_SELECTED:
				paintDot(component, graphics, x, y, width, height, model);
				break;
			}
		}

		/**
		 * With x=0, y=0 and a 14-pixel square, the lines run from (1,1) to (12,12) and from (1,12)
		 * to (12,1), drawn with a 2-pixel round stroke.
		 */
		protected void paintCross(Component component, Graphics graphics, int x, int y, int width, int height, ButtonModel model) {
			int right = x + width;
			// The two lines join opposite corners inset by one pixel at the start and two at the end.
			int bottom = y + height;
			Graphics2D g2 = (Graphics2D) graphics;
			// The previous stroke is kept and restored at the end, so the wider stroke does not
			// leak into later painting on the same graphics.
			Stroke s = g2.getStroke();
			g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			graphics.setColor(getTickColor(component, model));
			graphics.drawLine(x + 1, y + 1, right - 2, bottom - 2);
			graphics.drawLine(x + 1, bottom - 2, right - 2, y + 1);
			g2.setStroke(s);
		}

		private void paintDot(Component component, Graphics graphics, int x, int y, int width, int height, ButtonModel model) {
			graphics.setColor(getTickColor(component, model));
			// Fills the whole icon area with an oval, not a smaller inset dot.
			graphics.fillOval(x, y, width, height);
		}

		protected boolean shouldDrawTick(Component component, ButtonModel model) {
			return true;
		}

		@Override
		protected Color getTickColor(Component component, ButtonModel model) {
			Color checkBoxColor = null;
			switch (((TristateCheckBox) component).getState()) {
			case SELECTED:
				checkBoxColor = SELECTED_COLOR;
				break;
			case NOT_SELECTED:
				checkBoxColor = NOT_SELECTED_COLOR;
				break;
			case PARTIALY_SELECTED:
				checkBoxColor = PARTIALY_SELECTED_COLOR;
				break;
			}
			if (checkBoxColor == null) {
				return super.getTickColor(component, model);
			} else {
				// A disabled model gets the same hue made translucent with 0x80, so the state
				// stays readable while the box looks inactive.
				return model.isEnabled() ? checkBoxColor : MesGraphicsUtils.makeTranslucent(checkBoxColor, 0x80);
			}
		}		
	}

	/**
	 * Kept apart from the button model; painting and cycleState read only this field.
	 */
	private State state;

	public TristateCheckBox() {
		this("", State.NOT_SELECTED);
	}

	public TristateCheckBox(String label, State initialState) {
		super(label);
		// A null initialState leaves the box partially selected, while the no-argument constructor
		// passes NOT_SELECTED instead.
		state = State.PARTIALY_SELECTED;
		if (initialState != null) {
			state = initialState;
		}
		setIcon(new TristateCheckBoxIcon());
		// Added through super because this class's addMouseListener discards listeners; the press
		// cycles the state only while the box is enabled.
		super.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (isEnabled()) {
					cycleState();
				}
			}
		});
		// Replacing the UI action map sends the "pressed" action to cycleState. Putting a null
		// action removes a binding, so "released" is left with none, and keyboard activation
		// changes the tri-state rather than toggling the model.
		ActionMap actions = new ActionMapUIResource();
		actions.put("pressed", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cycleState();
			}
		});
		actions.put("released", null);
		SwingUtilities.replaceUIActionMap(this, actions);
	}

	/**
	 * Drops every listener passed here, including any a look and feel installs this way, so only
	 * the constructor's press handler reacts to the mouse.
	 */
	public void addMouseListener(MouseListener l) {
	}

	public void setState(State state) {
		this.state = state;
		repaint();
	}

	public State getState() {
		return state;
	}

	/**
	 * Maps only onto the tri-state: true gives SELECTED and false gives NOT_SELECTED;
	 * PARTIALY_SELECTED needs setState, the constructor or cycling.
	 */
	public void setSelected(boolean b) {
		if (b)
			setState(State.SELECTED);
		else
			setState(State.NOT_SELECTED);
	}

	protected void cycleState() {
		// Takes focus first, so keyboard use continues on this box after a mouse press.
		grabFocus();
		State currState = getState();
		if (currState.equals(State.NOT_SELECTED))
			setState(State.SELECTED);
		else if (currState.equals(State.PARTIALY_SELECTED))
			setState(State.NOT_SELECTED);
		else if (currState.equals(State.SELECTED))
			setState(State.PARTIALY_SELECTED);
		// 1001 is ActionEvent.ACTION_PERFORMED; the event carries no command, so listeners read
		// the new value with getState.
		fireActionPerformed(new ActionEvent(this, 1001, null));
	}

	public static final String SELECTED = "SELECTED";
	public static final String PARTIALY_SELECTED = "PARTIALY_SELECTED";
	public static final String NOT_SELECTED = "NOT_SELECTED";

	/**
	 * Matches the constants above case-sensitively; null or any other string, such as "selected",
	 * yields PARTIALY_SELECTED.
	 */
	public static final State getState(String stateID) {
		State state = State.PARTIALY_SELECTED;
		if (stateID != null) {
			if (stateID.equals(SELECTED))
				state = State.SELECTED;
			else if (stateID.equals(PARTIALY_SELECTED))
				state = State.PARTIALY_SELECTED;
			else if (stateID.equals(NOT_SELECTED))
				state = State.NOT_SELECTED;
		}
		return state;
	}
}
