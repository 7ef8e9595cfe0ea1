package za.co.galdafen.oaf.components;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

/**
 * Control for toggling between two states
 */
public class SelectionSwitch extends JComponent {
	@Override
	protected void processMouseEvent(MouseEvent e) {
		// A click anywhere on the switch, labels included, toggles it, since mouse events are
		// enabled on the whole component.
		if (e.getID() == MouseEvent.MOUSE_CLICKED) {
			toggle(e);
		}
		super.processMouseEvent(e);
	}

	private boolean selected = false;

	/**
	 * Is switch selected
	 * 
	 * @return selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Set switch state
	 * 
	 * @param selected selected state
	 */
	public void setSelected(boolean selected) {
		boolean oldSelected = this.selected;
		if (oldSelected != selected) {
			this.selected = selected;
			// The property event is fired only on a real change, so setting the current value
			// again sends no event.
			firePropertyChange("selected", oldSelected, selected);
			repaint();
		}
	}

	private final Color MAINCOLOR = new Color(46, 113, 204);

	private List<ActionListener> actionListeners = new ArrayList<ActionListener>();

	/**
	 * Constructor
	 * 
	 * @param firstText left
	 * @param secondText right
	 */
	public SelectionSwitch(String firstText, String secondText) {
		setLayout(new FlowLayout());
		add(new JXLabel(firstText));
		add(new ToggleComponent());
		add(new JXLabel(secondText));
		setFocusable(true);
		// Mouse events must be enabled explicitly, since processMouseEvent is overridden without
		// adding a listener.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	/**
	 * Inner panel for painting graphics
	 */
	private class ToggleComponent extends JPanel {
		public ToggleComponent() {
			setPreferredSize(new Dimension(40, 20));
		}

		@Override
		public void paint(Graphics g) {
			// Only the background is painted and children are skipped; the copy made next keeps
			// the hint and stroke changes off the caller's Graphics.
			super.paintComponent(g);
			g = g.create();
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(SelectionSwitch.this.isFocusOwner() ? UIManager.getColor("focus")
					: Color.LIGHT_GRAY);
			Stroke stroke = ((Graphics2D) g).getStroke();
			((Graphics2D) g).setStroke(new BasicStroke(2,
					BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// Two 17x16 boxes sit side by side, from x=2 and x=19; the fills below are one pixel
			// inside each outline.
			g.drawRect(2, 2, 17, 16);
			g.drawRect(19, 2, 17, 16);
			((Graphics2D) g).setStroke(stroke);
			// When selected, the left half is filled with the main colour and the right with
			// white; when not, the other way round.
			g.setColor(selected ? MAINCOLOR : Color.WHITE);
			g.fillRect(3, 3, 16, 15);
			g.setColor(selected ? Color.WHITE : MAINCOLOR);
			g.fillRect(20, 3, 16, 15);
		}
	}

	/**
	 * Change state of switch
	 * 
	 * @param e mouse event
	 */
	private void toggle(MouseEvent e) {
		// Every click flips the state, and the action event follows the property event, even with
		// no listeners.
		setSelected(!selected);
		repaint();
		fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				"selection"));
	}

	/**
	 * Add an {@link ActionListener} to fire events
	 * 
	 * @param al action listener
	 */
	public void addActionListener(ActionListener al) {
		// Adding a listener twice is ignored, so each listener is called only once per event.
		if (!actionListeners.contains(al)) {
			actionListeners.add(al);
		}
	}

	/**
	 * Remove an {@link ActionListener}
	 * 
	 * @param al action listener
	 */
	public void removeActionListener(ActionListener al) {
		if (actionListeners.contains(al)) {
			actionListeners.remove(al);
		}
	}

	/**
	 * Fire an action event
	 * 
	 * @param event event
	 */
	private void fireActionEvent(ActionEvent event) {
		// The list is iterated directly, so adding or removing a listener from within
		// actionPerformed throws ConcurrentModificationException.
		for (ActionListener l : actionListeners) {
			l.actionPerformed(event);
		}
	}
}
