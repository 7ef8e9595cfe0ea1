package za.co.galdafen.oaf.components;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

import za.co.galdafen.oaf.actions.EditCopyAction;
import za.co.galdafen.oaf.actions.EditCutAction;
import za.co.galdafen.oaf.actions.EditPasteAction;
import za.co.galdafen.oaf.actions.EditSelectAllAction;
import za.co.galdafen.oaf.actions.FormatBoldAction;
import za.co.galdafen.oaf.actions.FormatItalicAction;
import za.co.galdafen.oaf.actions.FormatUnderlineAction;
import za.co.galdafen.utils.Copyright;

/**
 * A small dialog containing a text editor with a tool bar.
 * <p>
 * This is useful for popping up on demand to the user.
 * <p>
 * 
 */
@Copyright("2007 Sample Systems Ltd. All rights reserved")
public final class EditorDialog extends MesDialog {

	private JPanel mainPanel = null;

	private JToolBar toolBar = null;

	private JScrollPane scrollPane = null;

	private JTextPane editor = null;

	/**
	 * This is the default constructor
	 */
	public EditorDialog() {
		super();
		initialize();
	}

	/**
	 * @param owner
	 * @param modal
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Dialog owner, boolean modal) {
		super(owner, modal);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modal
	 * @param gc
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Dialog owner, String title, boolean modal,
			GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modal
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Dialog owner, String title) {
		super(owner, title);
		initialize();
	}

	/**
	 * @param owner
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Dialog owner) {
		super(owner);
		initialize();
	}

	/**
	 * @param owner
	 * @param modal
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Frame owner, boolean modal) {
		super(owner, modal);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modal
	 * @param gc
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Frame owner, String title, boolean modal,
			GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modal
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Frame owner, String title) {
		super(owner, title);
		initialize();
	}

	/**
	 * @param owner
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Frame owner) {
		super(owner);
		initialize();
	}

	/**
	 * @param owner
	 * @param modalityType
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Window owner, Dialog.ModalityType modalityType) {
		super(owner, modalityType);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modalityType
	 * @param gc
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Window owner, String title, Dialog.ModalityType modalityType,
			GraphicsConfiguration gc) {
		super(owner, title, modalityType, gc);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @param modalityType
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Window owner, String title, Dialog.ModalityType modalityType) {
		super(owner, title, modalityType);
		initialize();
	}

	/**
	 * @param owner
	 * @param title
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Window owner, String title) {
		super(owner, title);
		initialize();
	}

	/**
	 * @param owner
	 * @throws java.awt.HeadlessException
	 */
	public EditorDialog(Window owner) {
		super(owner);
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// The panel is built before pack so that the size comes from the scroll pane's preferred
		// size of 350 by 200 plus the tool bar and borders.
		setContentPane(getMainPanel());
		pack();
		// Centred on the owner; with no owner the dialog is placed in the middle of the screen.
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Built once on first use; later calls return the same panel. Every constructor reaches this
	 * through initialize.
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BorderLayout(3, 3));
			mainPanel.add(getToolBar(), BorderLayout.NORTH);

			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			// The 5 pixel empty border keeps the scrolled editor away from the dialog edges.
			panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			panel.add(getScrollPane(), BorderLayout.CENTER);

			mainPanel.add(panel, BorderLayout.CENTER);
		}
		return mainPanel;
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getEditor());
			// A fixed preferred size gives the dialog a starting size, since an empty text pane
			// would pack very small.
			scrollPane.setPreferredSize(new Dimension(350, 200));
		}
		return scrollPane;
	}

	/**
	 * Created lazily so that the content getters and setters work through the same single editor
	 * instance.
	 */
	private JTextPane getEditor() {
		if (editor == null) {
			editor = new JTextPane();
			editor.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}
		return editor;
	}

	private JToolBar getToolBar() {
		if (toolBar == null) {
			toolBar = new JToolBar();
			// Fixed in place so the tool bar cannot be dragged out of the dialog.
			toolBar.setFloatable(false);

			toolBar.add(new EditCopyAction());
			toolBar.add(new EditCutAction());
			toolBar.add(new EditPasteAction());

			toolBar.addSeparator();

			toolBar.add(new EditSelectAllAction());

			toolBar.addSeparator();

			toolBar.add(new FormatBoldAction());
			toolBar.add(new FormatItalicAction());
			toolBar.add(new FormatUnderlineAction());

			toolBar.addSeparator();
		}
		return toolBar;
	}

	/**
	 * Gets the content type that will be used to create the appropriate editor
	 * kit in the editor.
	 * 
	 * @return The current content type
	 */
	public String getContentType() {
		return getEditor().getContentType();
	}

	/**
	 * Sets the content type that will be used to create the appropriate editor
	 * kit in the editor.
	 * 
	 * @param contentType
	 *            The new content type to use
	 */
	public final void setContentType(String contentType) {
		getEditor().setContentType(contentType);
	}

	/**
	 * Set the content of editor to display.
	 * 
	 * @param content
	 *            The new content.
	 */
	public void setContent(String content) {
		getEditor().setText(content);
	}

	/**
	 * Get the content of the editor.
	 * 
	 * @return The content of the editor.
	 */
	public String getContent() {
		return getEditor().getText();
	}

}
