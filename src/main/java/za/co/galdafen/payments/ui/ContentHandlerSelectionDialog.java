/*
 * A modal dialog that lists content handlers as clickable icon labels and records which one the
 * user picks. Pressing a label stores that handler, clears the cancelled flag and disposes the
 * dialog. The Cancel button and the window close both dispose it with the flag still set. Because
 * the dialog is modal, a caller that shows it waits until it closes and can then read isCancelled
 * and getSelectedContentHandler.
 */
package za.co.galdafen.payments.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import za.co.galdafen.oaf.layout.ButtonAreaLayout;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.plaf.MesBorders;
import za.co.galdafen.ui.ContentHandler;

public class ContentHandlerSelectionDialog extends JDialog {

	/**
	 * Starts true, so any way of closing other than picking a handler reports cancellation, and
	 * getSelectedContentHandler stays null in that case.
	 */
	private boolean cancelled = true;

	private ArrayList<ContentHandler> contentHandlerList;

	private ContentHandler selectedContentHandler;

	private JButton cancellButton;

	private JPanel contentPanel;

	private JPanel mainPanel;

	private JPanel buttonPanel;

	public ContentHandlerSelectionDialog(JFrame parent, ArrayList<ContentHandler> contentHandlerList) {
		super(parent, true);
		this.contentHandlerList = contentHandlerList;
		// The dialog is built and packed before it is positioned, so setLocationRelativeTo centres
		// it at its final size.
		init();
		this.setLocationRelativeTo(parent);
		this.setResizable(false);
	}

	private void init() {
		BorderLayout layout = new BorderLayout(0, 0);
		this.setLayout(layout);
		setContentPane(getContentPanel());
		this.pack();
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout(0, 0));
			contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			contentPanel.add(getMainPanel(), BorderLayout.CENTER);
			contentPanel.add(getButtonPanel(), BorderLayout.SOUTH);
		}
		return contentPanel;
	}

	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			VerticalLayout layout = new VerticalLayout(false);
			layout.setGap(5);
			mainPanel.setLayout(layout);
			// Builds one label per handler in list order; an empty list leaves only the Cancel
			// button, and the list must not be null because the loop iterates it directly.
			for (final ContentHandler contentHandler : contentHandlerList) {
				JLabel contentButton = new JLabel(contentHandler.getDescription());
				contentButton.setIcon(contentHandler.getIcon());
				contentButton.setHorizontalTextPosition(SwingConstants.CENTER);
				contentButton.setVerticalTextPosition(SwingConstants.TOP);
				contentButton.setBorder(MesBorders.getStandardBorder());
				// The selection fires on mouse press, not on a full click, so releasing the button
				// elsewhere still selects the handler.
				contentButton.addMouseListener(new MouseAdapter() {

					@Override
					public void mousePressed(MouseEvent mouseEvent) {
						super.mousePressed(mouseEvent);
						// This setCursor belongs to the dialog, since MouseAdapter has none; it is
						// reset before closing so the hand cursor does not remain.
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						selectedContentHandler = contentHandler;
						cancelled = false;
						ContentHandlerSelectionDialog.this.dispose();
					}

					@Override
					public void mouseEntered(MouseEvent mouseEvent) {
						super.mouseEntered(mouseEvent);
						// A hand cursor over a label shows that it can be clicked.
						setCursor(new Cursor(Cursor.HAND_CURSOR));
					}

					@Override
					public void mouseExited(MouseEvent mouseEvent) {
						super.mouseEntered(mouseEvent);
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				});
				mainPanel.add(contentButton);
			}
		}
		return mainPanel;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new ButtonAreaLayout());
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			buttonPanel.add(getCancellButton());
		}
		return buttonPanel;
	}

	private JButton getCancellButton() {
		if (cancellButton == null) {
			cancellButton = new JButton("Cancel");
			// Alt+C triggers Cancel from the keyboard.
			cancellButton.setMnemonic('c');
			cancellButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only disposes the dialog; cancelled keeps its initial true value and no
					// handler is selected.
					ContentHandlerSelectionDialog.this.dispose();
				}
			});
		}
		return cancellButton;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public ContentHandler getSelectedContentHandler() {
		return selectedContentHandler;
	}

}
