/*
 * A transparent component showing a wait cursor that, while visible, swallows mouse events through
 * an empty listener and consumes key events headed for components under its parent.
 */
package za.co.galdafen.oaf.components;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import za.co.galdafen.utils.Copyright;

@Copyright("2004 - 2007 Example Software Ltd. All rights reserved")
public class GlassComponent extends JComponent implements AWTEventListener {

	Window parentWindow;

	public GlassComponent() {
		super();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setOpaque(false);
		// Registering even an empty mouse listener makes this component take mouse events, so
		// components beneath it do not get them.
		addMouseListener(createMouseListener());
	};

	protected MouseListener createMouseListener() {
		return new MouseAdapter() {};
	}

	public void setVisible(boolean visible) {
		if (visible) {
			if (parentWindow == null)
				parentWindow = SwingUtilities.windowForComponent(GlassComponent.this);
			// A toolkit-wide key listener is added on show and removed on hide, so key events are
			// watched only while visible.
			Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK);

		} else {
			Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		}
		super.setVisible(visible);
	};

	public void eventDispatched(AWTEvent event) {
		if (event instanceof KeyEvent)
			if (event.getSource() instanceof Component)
				if (getParent().isAncestorOf((Component) event.getSource()))
					((KeyEvent) event).consume();
	}
}
