package za.co.galdafen.ui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import za.co.galdafen.utils.logging.LogUtils;

/**
 * A logo label links to a webpage of commercial portal
 */
@SuppressWarnings("serial")
public class LogoLabel extends JLabel {
	private String urlName;
	private Icon icon;
	
	/**
	 * Constructs an icon with the resource name
	 * 
	 * @param imageName the image name
	 * 
	 */
	public LogoLabel(String imageName) {
		// Without a URL the label is a plain logo with no click handling.
		this(imageName, null);
	}

	/**
	 * Constructs an icon with the resource name
	 * 
	 * @param imageName the image name
	 * @param urlName the name of the url
	 * 
	 */
	public LogoLabel(String imageName, String urlName) {
		this(null, imageName, urlName);
	}
	
	/**
	 * Creates the instance output
	 * 
	 * @param icon the icon
	 * @param imageName the name
	 * 
	 * @param urlName the url
	 */
	private LogoLabel(Icon icon, String imageName, String urlName) {
		this.icon = icon;
		this.urlName = urlName;
		// An explicitly given icon takes precedence; a resource name is loaded only when no icon
		// is supplied.
		if (this.icon == null) {
			this.icon = loadIcon(imageName);
		}
		initialize();
	}

	/**
	 * Constructs a label with the given icon
	 * 
	 * @param icon the icon
	 * @param urlName the url
	 * 
	 */
	public LogoLabel(Icon icon, String urlName) {
		this(icon, null, urlName);
	}

	/**
	 * Loads the icon from the resources
	 * 
	 * @param imageName the name of the resource
	 * @return the icon, or null if the resource is not found
	 */
	private Icon loadIcon(String imageName) {
		ImageIcon icon = null;
		// The path is relative to this class's package, so images must sit in an images folder
		// beside it.
		URL resource = getClass().getResource("images/" + imageName);
		if (resource != null) {
			icon = new ImageIcon(resource);
		}		
		return icon;
	}

	/**
	 * Constructs the panel
	 */
	private void initialize() {
		setOpaque(false);
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));			
		setIcon(icon);
		
		// Both null and empty URLs leave the label unclickable, with no hand cursor or listener.
		if (urlName != null && urlName.length() > 0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent event) {
					// Only a single left-button press opens the link, so a double click does not
					// open two browser windows.
					if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 1) {
						if (urlName != null && Desktop.isDesktopSupported()) {
							try {
								// Malformed URIs and browser failures are logged rather than
								// thrown into the event thread.
								Desktop.getDesktop().browse(new URI(urlName));
							} catch(Exception exception) {
								LogUtils.logException(exception);
							}
						}
					}				
				}
			});
		}
	}

}
