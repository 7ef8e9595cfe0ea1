/*
 * Builds an alert panel with three parts: a header row (expand toggle, title link, settings and
 * close buttons), a details area, and a note line. The details area shows either HTML text in
 * detailsLabel or a component handed in by the caller. HyperlinkHandler keeps the text range of
 * the last hovered link. Hyperlink events, mouse entry, mouse exit and focus loss all go through
 * it to switch that range between the "a" and "hover" stylesheet styles. Toggling the expand
 * button shows or hides the details and fires a "collapsed" property change.
 */
package za.co.galdafen.oaf.components.alert;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.plaf.ImageUtils;

public class AlertPanel extends JPanel {

	/**
	 * Kept so setAction can put the title text back after the action has changed the header link's
	 * text.
	 */
	private String title;
	/**
	 * Component currently in the centre of detailsPane. It stays null until the first
	 * setDescription call, so that call removes nothing first.
	 */
	private JComponent descriptionComponent;

	/**
	 * Holds the offset and length of the most recently hovered link. Both are 0 until a hover is
	 * recorded.
	 */
	private final static class HyperlinkHandler {

		private int start;
		private int len;

		/**
		 * Restores the "a" style on the last recorded range. If nothing was ever hovered, start
		 * and len are 0, so the range is empty.
		 */
		public void updateHyperlink(HTMLDocument doc) {
			removeHoverStyle(doc, start, len);
		}

		/**
		 * Takes the range from the event's source element. ENTERED applies and records the hover
		 * style, EXITED restores the link style, and other event types change nothing here.
		 */
		public void updateHyperlink(HyperlinkEvent evt) {
			if (evt != null) {
				int start = evt.getSourceElement().getStartOffset();
				int len = evt.getSourceElement().getEndOffset() - start;
				HTMLDocument doc = (HTMLDocument)evt.getSourceElement().getDocument();
				if (evt.getEventType() == HyperlinkEvent.EventType.ENTERED) {
					addHoverStyle(doc, start, len);
				} else if (evt.getEventType() == HyperlinkEvent.EventType.EXITED) {
					removeHoverStyle(doc, start, len);
				}
			}
		}

		private void removeHoverStyle(HTMLDocument doc, int start, int len) {
			// With replace set to false, the style's attributes are merged into the existing ones
			// rather than replacing them.
			doc.setCharacterAttributes(start, len, doc.getStyle("a"), false);
		}

		private void addHoverStyle(HTMLDocument doc, int start, int len) {
			doc.setCharacterAttributes(start, len, doc.getStyle("hover"), false);
			// Only this method records a range, so the document-only overload always resets the
			// link hovered most recently.
			this.start = start;
			this.len = len;
		}
	}
	private HyperlinkHandler linkHandler = new HyperlinkHandler();

	/** Creates new form AlertPanel */
	public AlertPanel() {
		initComponents();
	}

	/**
	 * Intentionally empty; the focus listener only needs focusLost.
	 */
	private void detailsLabelFocusGained(FocusEvent evt) {
	}

	private void detailsLabelMouseExited(MouseEvent evt) {
		linkHandler.updateHyperlink((HTMLDocument)detailsLabel.getDocument());
	}

	/**
	 * If the pointer enters the pane already over a link, that link gets the hover style at once.
	 * Otherwise the last recorded link is reset. A position of 0 is never treated as a link.
	 */
	private void detailsLabelMouseEntered(MouseEvent evt) {
		Point point = evt.getPoint();
		HTMLDocument doc = (HTMLDocument)detailsLabel.getDocument();
		int pos = getDocumentPositionAtPoint(point);
		if (pos > 0) {
			Element el = getHyperlinkElement(doc.getCharacterElement(pos));
			if (el != null) {
				int start = el.getStartOffset();
				int len = el.getEndOffset() - start;
				linkHandler.addHoverStyle(doc, start, len);
				return;
			}
		}
		linkHandler.updateHyperlink(doc);
	}

	/**
	 * An element counts as a link when it carries an A-tag attribute set that has an HREF. The
	 * method walks up the parents and returns the highest element in that unbroken chain of links.
	 * Example: a leaf inside a link whose paragraph parent has no A tag returns the leaf.
	 */
	private Element getHyperlinkElement(Element element) {
		if (element != null) {
			AttributeSet attrs = (AttributeSet)element.getAttributes().getAttribute(HTML.Tag.A);
			if (attrs != null) {
				if (attrs.getAttribute(HTML.Attribute.HREF) != null) {
					Element arg = getHyperlinkElement(element.getParentElement());
					return arg != null ? arg : element;
				}
			}
		}
		return null;
	}

	/**
	 * Calculates the position of the character that the mouse is hovering over.
	 */
	private int getDocumentPositionAtPoint(Point pt) {
		// One-slot array that viewToModel fills with the bias of the position it returns.
		Position.Bias[] biasRet = new Position.Bias[1];
		int npos = detailsLabel.getUI().viewToModel(detailsLabel, pt, biasRet);
		// A Backward bias means the point lies on the trailing side of the previous character, so
		// the index steps back one. Example: 5 with Backward becomes 4, while 0 stays 0.
		if (biasRet[0] == Position.Bias.Backward && npos > 0) {
			--npos;
		}
		return npos;
	}

	/**
	 * Selected means the details are visible; the button starts out selected.
	 */
	private void expandButtonItemStateChanged(ItemEvent evt) {
		boolean oldCollapsed = detailsPane.isVisible();
		boolean newCollapsed = expandButton.isSelected();
		detailsPane.setVisible(expandButton.isSelected());
		// Marks the layout as invalid so the panel's size is recalculated without the hidden
		// details.
		invalidate();
		// The property change carries the pane's visibility before the toggle and the button state
		// after it.
		firePropertyChange("collapsed", oldCollapsed, newCollapsed);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		// Creates and configures every widget field the handlers use, so the constructor calls it
		// before anything else.
		headerPanel = new javax.swing.JPanel();
		expandButton = new javax.swing.JToggleButton();
		headerLabel = new org.jdesktop.swingx.JXHyperlink();
		settingsButton = new javax.swing.JButton();
		closeButton = new javax.swing.JButton();
		detailsPane = new javax.swing.JPanel();
		detailsLabel = new javax.swing.JEditorPane();
		noteLabel = new javax.swing.JLabel();

		CellConstraints cc = new CellConstraints();

		setOpaque(false);
		setFocusable(false);
		setLayout(new java.awt.BorderLayout());

		headerPanel.setOpaque(false);
		headerPanel.setFocusable(false);
		// Components sit in columns 1, 3, 5 and 7, with gaps in between. Column 3 grows, so the
		// title takes the spare width and the two buttons stay on the right.
		headerPanel.setLayout(new FormLayout(
				"default, 1dlu, default:grow, $lcgap, pref, 1px, pref",
				"fill:default"));

		expandButton.setBorderPainted(false);
		expandButton.setContentAreaFilled(false);
		expandButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"images/collapse.png")));
		expandButton.setSelectedIcon(new javax.swing.ImageIcon(getClass()
				.getResource("images/expand.png")));
		expandButton.setBorder(null);
		// Starting selected means the details are shown at first, using the expand.png icon.
		expandButton.setSelected(true);
		expandButton.setFocusable(false);
		expandButton
				.addItemListener(new java.awt.event.ItemListener() {

					public void itemStateChanged(java.awt.event.ItemEvent evt) {
						expandButtonItemStateChanged(evt);
					}
				});
		headerPanel.add(expandButton, cc.xy(1, 1));

		headerLabel.setText("text");
		headerLabel.setForeground(Color.black);
		headerLabel.setClickedColor(null);
		headerLabel.setFocusable(false);
		headerLabel.setUnclickedColor(null);
		// Makes the title bold and two points larger than the link's default font.
		headerLabel.setFont(headerLabel.
				getFont().
				deriveFont(headerLabel.getFont().getStyle() | Font.BOLD, (float)headerLabel.getFont().getSize() + 2));
        headerPanel.add(headerLabel, cc.xy(3, 1));
		
		settingsButton.setBorderPainted(false);
		settingsButton.setContentAreaFilled(false);
		settingsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"images/tool.png")));
		settingsButton.setBorder(null);
		settingsButton.setMargin(null);
		settingsButton
				.setRolloverIcon(new javax.swing.ImageIcon(getClass()
				.getResource("images/tool.png")));
		settingsButton.setFocusable(false);
		settingsButton
				.addActionListener(new java.awt.event.ActionListener() {

					public void actionPerformed(
							java.awt.event.ActionEvent evt) {
						settingsButtonActionPerformed(evt);
					}
				});
		headerPanel.add(settingsButton, cc.xy(5, 1));

		closeButton.setBorderPainted(false);
		closeButton.setContentAreaFilled(false);
		closeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"images/close.png")));
		closeButton.setBorder(null);
		closeButton
				.setRolloverIcon(new javax.swing.ImageIcon(getClass()
				.getResource("images/close.png")));
		closeButton.setFocusable(false);
		closeButton
				.addActionListener(new java.awt.event.ActionListener() {

					public void actionPerformed(
							java.awt.event.ActionEvent evt) {
						closeButtonActionPerformed(evt);
					}
				});
		headerPanel.add(closeButton, cc.xy(7, 1));

		add(headerPanel, java.awt.BorderLayout.NORTH);

		detailsPane.setOpaque(false);
		detailsPane.setFocusable(false);
		detailsPane.setLayout(new java.awt.BorderLayout());

		detailsLabel.setText("text");
		detailsLabel.setBorder(new javax.swing.border.EmptyBorder(0, 20, 0, 0));
		detailsLabel.setEditable(false);
		detailsLabel.setOpaque(false);
		// The text/html content type gives the pane an HTMLDocument, which every HTMLDocument cast
		// in this class depends on.
		detailsLabel.setContentType("text/html");
		detailsLabel.setRequestFocusEnabled(false);
		detailsLabel.setVerifyInputWhenFocusTarget(false);
		detailsLabel.setFocusable(false);
		detailsLabel.setFocusCycleRoot(false);
		detailsLabel
				.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {

					public void hyperlinkUpdate(
							javax.swing.event.HyperlinkEvent evt) {
						detailsLabelHyperlinkUpdate(evt);
					}
				});
		detailsLabel.addFocusListener(new java.awt.event.FocusAdapter() {

			public void focusGained(java.awt.event.FocusEvent evt) {
				detailsLabelFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt) {
				detailsLabelFocusLost(evt);
			}
		});
		detailsLabel.addMouseListener(new java.awt.event.MouseAdapter() {

			public void mouseEntered(java.awt.event.MouseEvent evt) {
				detailsLabelMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				detailsLabelMouseExited(evt);
			}
		});
		detailsPane.add(detailsLabel, java.awt.BorderLayout.CENTER);

		add(detailsPane, java.awt.BorderLayout.CENTER);

		noteLabel.setForeground(new java.awt.Color(155, 32, 32));
		noteLabel.setIcon(null);
		noteLabel.setBorder(new javax.swing.border.EmptyBorder(0, 20, 0, 0));
		noteLabel.setFocusable(false);
		add(noteLabel, java.awt.BorderLayout.SOUTH);

		// The body rule matches the label font. The "a" and "hover" rules define the named styles
		// that HyperlinkHandler looks up with getStyle.
		Font f = UIManager.getFont("Label.font");
		String rule = "body { font-family: " + f.getFamily() + "; " +
				"font-size: " + f.getSize() + "pt; }";
		String aLinks = "a { color:#008000; text-decoration: none; }";
		String aHovers = "hover { text-decoration: underline; }";
		StyleSheet styleSheet = ((HTMLDocument)detailsLabel.getDocument()).getStyleSheet();
		styleSheet.addRule(rule);
		styleSheet.addRule(aLinks);
		styleSheet.addRule(aHovers);
		
		headerLabel.setForeground(UIManager.getColor("primaryText"));
		// Swaps in translucent normal icons, while the rollover icons keep the plain images set
		// above.
		settingsButton.setIcon(ImageUtils.createTranslucentIcon(settingsButton, settingsButton.getIcon()));
		closeButton.setIcon(ImageUtils.createTranslucentIcon(closeButton, closeButton.getIcon()));
	}

	public void setTitle(String title) {
		this.title = title;
		headerLabel.setText(title);
	}

	/**
	 * Restores the stored title after the action is set, so the action does not decide the header
	 * text. If setTitle was never called, the text becomes null.
	 */
	public void setAction(Action action) {
		headerLabel.setAction(action);
		headerLabel.setText(title);
	}

	public void setDescription(String description) {
		setDescription((Object)description);
	}

	/**
	 * A JComponent is shown as it is. Any other value is shown as HTML text through toString, and
	 * null shows an empty label. The previous component is removed first, and validate lays the
	 * pane out again right away.
	 */
	public void setDescription(Object o) {
		if (descriptionComponent!= null) {
			detailsPane.remove(descriptionComponent);
		}
		if (o instanceof JComponent) {
			descriptionComponent = (JComponent)o;
		} else {
			descriptionComponent = detailsLabel;
			detailsLabel.setText(o == null ? "" : o.toString());
		}
		detailsPane.add(descriptionComponent, BorderLayout.CENTER);
		detailsPane.invalidate();
		detailsPane.validate();
	}

	public void setNotes(String notes) {
		noteLabel.setText(notes);
	}

	/**
	 * Only hides the panel; it is not removed from its parent.
	 */
	private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
		setVisible(false);
	}

	/**
	 * The modal dialog is owned by the window that contains the button and blocks until it is
	 * closed.
	 */
	private void settingsButtonActionPerformed(java.awt.event.ActionEvent evt) {
		Window owner = Application.getWindowForComponent((Component)evt.getSource());
		UserAlertConfigDialog dialog = new UserAlertConfigDialog(owner);
		dialog.setModal(true);
		dialog.setVisible(true);
	}

	/**
	 * ACTIVATED passes the link's description to browseTo and reports any exception without a
	 * parent component. Every other event type goes to the hover handling.
	 */
	private void detailsLabelHyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			try {
				Application.getInstance().browseTo(evt.getDescription());
			} catch (Exception ex) {
				Application.showException(null, "Failed to load Hyperlink", ex, false);
			}
		} else {
			linkHandler.updateHyperlink(evt);
		}
	}

	/**
	 * Clears the hover style when focus leaves the pane.
	 */
	private void detailsLabelFocusLost(FocusEvent evt) {
		linkHandler.updateHyperlink((HTMLDocument)detailsLabel.getDocument());
	}

	private javax.swing.JButton closeButton;
	private org.jdesktop.swingx.JXHyperlink headerLabel;
	private javax.swing.JToggleButton expandButton;
	private javax.swing.JEditorPane detailsLabel;
	private javax.swing.JLabel noteLabel;
	private javax.swing.JPanel detailsPane;
	private javax.swing.JPanel headerPanel;
	private javax.swing.JButton settingsButton;

}
