package za.co.galdafen.oaf.components;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A read-only message pane whose links open when clicked: galdafen: links through the
 * application's navigation, others in the desktop browser. Plain text is shown as it is, with its
 * line breaks.
 */
public class HyperLinkedEditorPane extends JEditorPane {

	public HyperLinkedEditorPane(String message) {
		super();
		setEditable(false);
		setOpaque(false);
		setBorder(null);
		// Honouring display properties makes the pane use the font set below, so both plain and
		// HTML text look like a label.
		putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		setFont(UIManager.getFont("Label.font")); //$NON-NLS-1$
		// A null message is treated as plain text.
		if (message != null && message.trim().toLowerCase().startsWith("<html")) { //$NON-NLS-1$
			setContentType("text/html"); //$NON-NLS-1$
		} else {
			setContentType("text/plain"); //$NON-NLS-1$
		}
		setText(message);
		addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						// Links that java.net.URL cannot parse, such as galdafen: ones, arrive
						// only as a description and go to the application instance.
						if (e.getURL() != null)
							Application.browseTo(e.getURL());
						else if (e.getDescription() != null && Application.getInstance() != null)
							Application.getInstance().browseTo(e.getDescription());
					} catch (Exception ex) {
						// A failure to open a link is logged and not shown to the user.
						LogUtils.logException(ex);
					}
				}
			}
		});
	}
}
