package za.co.galdafen.plaf;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;

/**
 * Table header delegate of the look and feel. Mouse intercepts see each mouse event on the header
 * before the header's own handling (sorting, dragging and resizing columns); an intercept that
 * consumes the event keeps it from that handling.
 */
public class MesTableHeaderUI extends BasicTableHeaderUI {
	/**
	 * Copy on write, so an intercept may add intercepts during dispatch without a
	 * ConcurrentModificationException. A listener added that way sees only later events.
	 */
	private final List<MouseListener> intercepts = new CopyOnWriteArrayList<MouseListener>();

	public static ComponentUI createUI(JComponent c) {
		return new MesTableHeaderUI();
	}

	/**
	 * Null is ignored. Adding the same listener twice makes it run twice, and there is no removal.
	 */
	public void addMouseIntercept(MouseListener listener) {
		if (listener != null)
			intercepts.add(listener);
	}

	@Override
	protected MouseInputListener createMouseInputListener() {
		// Wraps the basic handler, so every header mouse event reaches the intercepts first.
		return new InterceptingHandler(super.createMouseInputListener());
	}

	private final class InterceptingHandler implements MouseInputListener {
		private final MouseInputListener delegate;

		InterceptingHandler(MouseInputListener delegate) {
			this.delegate = delegate;
		}

		/**
		 * Passes the event to the intercepts and tells whether the header may still handle it.
		 */
		private boolean intercept(MouseEvent e) {
			// Every intercept is called even after one consumes the event; later ones see it
			// already consumed.
			for (MouseListener l : intercepts) {
				switch (e.getID()) {
				case MouseEvent.MOUSE_CLICKED:
					l.mouseClicked(e);
					break;
				case MouseEvent.MOUSE_PRESSED:
					l.mousePressed(e);
					break;
				case MouseEvent.MOUSE_RELEASED:
					l.mouseReleased(e);
					break;
				case MouseEvent.MOUSE_ENTERED:
					l.mouseEntered(e);
					break;
				case MouseEvent.MOUSE_EXITED:
					l.mouseExited(e);
					break;
				default:
					// Drags and moves reach only intercepts that are also MouseMotionListeners.
					if (l instanceof MouseMotionListener) {
						if (e.getID() == MouseEvent.MOUSE_DRAGGED)
							((MouseMotionListener) l).mouseDragged(e);
						else if (e.getID() == MouseEvent.MOUSE_MOVED)
							((MouseMotionListener) l).mouseMoved(e);
					}
					break;
				}
			}
			// An event consumed by any intercept, or already consumed on arrival, skips the
			// header's handling.
			return !e.isConsumed();
		}

		public void mouseClicked(MouseEvent e) {
			if (intercept(e))
				delegate.mouseClicked(e);
		}

		public void mousePressed(MouseEvent e) {
			if (intercept(e))
				delegate.mousePressed(e);
		}

		public void mouseReleased(MouseEvent e) {
			if (intercept(e))
				delegate.mouseReleased(e);
		}

		public void mouseEntered(MouseEvent e) {
			if (intercept(e))
				delegate.mouseEntered(e);
		}

		public void mouseExited(MouseEvent e) {
			if (intercept(e))
				delegate.mouseExited(e);
		}

		public void mouseDragged(MouseEvent e) {
			if (intercept(e))
				delegate.mouseDragged(e);
		}

		public void mouseMoved(MouseEvent e) {
			if (intercept(e))
				delegate.mouseMoved(e);
		}
	}
}
