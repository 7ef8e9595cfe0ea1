/*
 * Centred, transparent label showing a named application icon. When given a non-empty address it
 * shows a hand cursor and opens that address in the system browser on a single left press.
 */
package za.co.galdafen.oaf.components;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import za.co.galdafen.oaf.Application;

public class LogoLabel extends JLabel {
	private String urlName;

	public LogoLabel(String iconName) {
		this(iconName, null);
	}

	public LogoLabel(String iconName, String urlName) {
		this.urlName = urlName;

		setOpaque(false);
		setHorizontalAlignment(JLabel.CENTER);
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		setIcon(Application.getInstance().getIcon(iconName));

		if ((urlName != null) && (urlName.length() > 0)) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent event) {
					// Only the first press of a click counts, so a double click opens one browser
					// window; without desktop browse support the press does nothing, and a
					// malformed address or failed launch is reported through
					// Application.showException.
					if ((event.getButton() == MouseEvent.BUTTON1) && (event.getClickCount() == 1)) {
						if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
							try {
								Desktop.getDesktop().browse(new URI(LogoLabel.this.urlName));
							} catch (Exception e) {
								Application.showException(e);
							}
						}
					}
				}
			});
		}
	}
}
