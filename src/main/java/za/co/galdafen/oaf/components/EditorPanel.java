/*
 * A panel that puts a JTextPane inside a scroll pane under a fixed tool bar of copy, cut, paste
 * and select-all buttons, with the same four actions offered on a right-click popup over the text.
 * All components are built once by initialize, which the constructor runs. Nearly every public
 * method forwards straight to the inner text pane, so callers can treat the panel much like a text
 * component. Only the tool bar visibility methods act on the panel's own parts.
 */
package za.co.galdafen.oaf.components;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

import za.co.galdafen.oaf.actions.EditCopyAction;
import za.co.galdafen.oaf.actions.EditCutAction;
import za.co.galdafen.oaf.actions.EditPasteAction;
import za.co.galdafen.oaf.actions.EditSelectAllAction;
import za.co.galdafen.oaf.events.PopupAdaptor;
import za.co.galdafen.utils.Copyright;

/**
 * A simple text editor panel with a tool bar.
 * 
 */
@Copyright ("2008 Sample Systems Ltd. All rights reserved")
public class EditorPanel extends JPanel {
    // Holds the four buttons; its visible flag is what setShowToolBar writes and isShowToolBar
    // reads.
    private JToolBar toolBar;
    private JButton copyButton;
    private JButton cutButton;
    private JButton pasteButton;
    private JButton selectAllButton;
    private JScrollPane scrollPane;
    // The component that every forwarding method targets; it is created once and never replaced,
    // only its document or editor kit change.
    private JTextPane textPane;
    private JPopupMenu popupMenu;
    // Each of these four action objects backs both a tool bar button and a popup menu item, so a
    // change to an action's enabled state or icon shows in both places.
    private EditCopyAction copyAction;
    private EditCutAction cutAction;
    private EditPasteAction pasteAction;
    private EditSelectAllAction selectAllAction;

    /**
     * The default constructor.
     */
    public EditorPanel() {
        // All fields stay null until initialize runs, and every public method relies on them being
        // set.
        initialize();
    }

    // Every component and action is created before any of them is configured or added, so the
    // wiring steps below can refer to any of them.
    private void initialize() {
        toolBar = new JToolBar();
        copyButton = new JButton();
        cutButton = new JButton();
        pasteButton = new JButton();
        selectAllButton = new JButton();
        scrollPane = new JScrollPane();
        textPane = new JTextPane();
        popupMenu = new JPopupMenu();
        copyAction = new EditCopyAction();
        cutAction = new EditCutAction();
        pasteAction = new EditPasteAction();
        selectAllAction = new EditSelectAllAction();

        // The tool bar goes NORTH and the scroll pane CENTER, so the text area takes whatever
        // space the tool bar leaves.
        setLayout(new BorderLayout());

        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        copyButton.setAction(copyAction);
        // The button shows only the action's icon; the same action still shows its name as text in
        // the popup menu.
        copyButton.setHideActionText(true);
        // A non-focusable button leaves keyboard focus, and with it the text pane's caret and
        // selection, where they were when it is clicked.
        copyButton.setFocusable(false);
        toolBar.add(copyButton);

        cutButton.setAction(cutAction);
        cutButton.setHideActionText(true);
        cutButton.setFocusable(false);
        toolBar.add(cutButton);

        pasteButton.setAction(pasteAction);
        pasteButton.setHideActionText(true);
        pasteButton.setFocusable(false);
        toolBar.add(pasteButton);

        // Separates the three clipboard buttons from select all; the popup menu uses the same
        // grouping.
        toolBar.addSeparator();

        selectAllButton.setAction(selectAllAction);
        selectAllButton.setHideActionText(true);
        selectAllButton.setFocusable(false);
        toolBar.add(selectAllButton);

        add(toolBar, BorderLayout.NORTH);

        // With no border on the text pane, only the scroll pane's border frames the text.
        textPane.setBorder(null);
        scrollPane.setViewportView(textPane);
        add(scrollPane, BorderLayout.CENTER);

        // The popup reuses the tool bar's action objects rather than creating new ones.
        popupMenu.add(copyAction);
        popupMenu.add(cutAction);
        popupMenu.add(pasteAction);
        popupMenu.addSeparator();
        popupMenu.add(selectAllAction);

        // The popup is wired only to mouse events on the text pane, so clicks on the tool bar or
        // scroll bars do not reach it.
        textPane.addMouseListener(new PopupAdaptor(popupMenu));
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#copy()
     */
    public void copy() {
        textPane.copy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#cut()
     */
    public void cut() {
        textPane.cut();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getActions()
     */
    public Action[] getActions() {
        // Returns the editor kit actions of the text pane, not the four clipboard actions held by
        // this panel.
        return textPane.getActions();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getCaret()
     */
    public Caret getCaret() {
        return textPane.getCaret();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getCaretListeners()
     */
    public CaretListener[] getCaretListeners() {
        return textPane.getCaretListeners();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getCaretPosition()
     */
    public int getCaretPosition() {
        return textPane.getCaretPosition();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JTextPane#getCharacterAttributes()
     */
    public AttributeSet getCharacterAttributes() {
        return textPane.getCharacterAttributes();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JEditorPane#getContentType()
     */
    public final String getContentType() {
        return textPane.getContentType();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getDocument()
     */
    public Document getDocument() {
        // The returned document belongs to the text pane, so edits made through it appear in the
        // panel at once.
        return textPane.getDocument();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JEditorPane#getEditorKit()
     */
    public EditorKit getEditorKit() {
        return textPane.getEditorKit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.JEditorPane#getEditorKitForContentType(java.lang.String)
     */
    public EditorKit getEditorKitForContentType(String type) {
        return textPane.getEditorKitForContentType(type);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getMargin()
     */
    public Insets getMargin() {
        return textPane.getMargin();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JTextPane#getParagraphAttributes()
     */
    public AttributeSet getParagraphAttributes() {
        return textPane.getParagraphAttributes();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getSelectedText()
     */
    public String getSelectedText() {
        return textPane.getSelectedText();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getSelectionEnd()
     */
    public int getSelectionEnd() {
        return textPane.getSelectionEnd();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getSelectionStart()
     */
    public int getSelectionStart() {
        return textPane.getSelectionStart();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JTextPane#getStyle(java.lang.String)
     */
    public Style getStyle(String styleName) {
        return textPane.getStyle(styleName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JTextPane#getStyledDocument()
     */
    public StyledDocument getStyledDocument() {
        return textPane.getStyledDocument();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getText()
     */
    public String getText() {
        return textPane.getText();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#getText(int, int)
     */
    public String getText(int offs, int len) throws BadLocationException {
        // Throws BadLocationException when the range falls outside the document, for example offs
        // 5 and len 10 on an 8-character document.
        return textPane.getText(offs, len);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JTextPane#insertIcon(javax.swing.Icon)
     */
    public void insertIcon(Icon g) {
        textPane.insertIcon(g);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#isEditable()
     */
    public boolean isEditable() {
        return textPane.isEditable();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#isFocusable()
     */
    public boolean isFocusable() {
        // Reports the text pane's focusable flag, not the panel's own; the panel's own flag is
        // never changed by this class.
        return textPane.isFocusable();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#paste()
     */
    public void paste() {
        textPane.paste();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#print()
     */
    public boolean print() throws PrinterException {
        // Prints the text pane's contents only; the tool bar is not part of the output.
        return textPane.print();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JComponent#print(java.awt.Graphics)
     */
    public void print(Graphics g) {
        // Because this overrides the panel's own print(Graphics), printing the panel renders only
        // the text pane and leaves out the tool bar.
        textPane.print(g);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#print(java.text.MessageFormat,
     * java.text.MessageFormat, boolean, javax.print.PrintService,
     * javax.print.attribute.PrintRequestAttributeSet, boolean)
     */
    public boolean print(MessageFormat headerFormat, MessageFormat footerFormat,
            boolean showPrintDialog, PrintService service,
            PrintRequestAttributeSet attributes, boolean interactive)
            throws PrinterException {
        return textPane.print(headerFormat, footerFormat, showPrintDialog,
                service, attributes, interactive);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#print(java.text.MessageFormat,
     * java.text.MessageFormat)
     */
    public boolean print(MessageFormat header, MessageFormat footer)
            throws PrinterException {
        return textPane.print(header, footer);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JTextPane#removeStyle(java.lang.String)
     */
    public void removeStyle(String styleName) {
        textPane.removeStyle(styleName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#replaceSelection(java.lang.String)
     */
    public void replaceSelection(String content) {
        textPane.replaceSelection(content);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#requestFocus()
     */
    public void requestFocus() {
        // Focus requests on the panel are redirected so that the caret ends up in the text pane.
        textPane.requestFocus();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#requestFocus(boolean)
     */
    public boolean requestFocus(boolean temporary) {
        return textPane.requestFocus(temporary);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#requestFocusInWindow()
     */
    public boolean requestFocusInWindow() {
        return textPane.requestFocusInWindow();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#select(int, int)
     */
    public void select(int start, int end) {
        textPane.select(start, end);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#selectAll()
     */
    public void selectAll() {
        textPane.selectAll();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#setCaretPosition(int)
     */
    public void setCaretPosition(int position) {
        textPane.setCaretPosition(position);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.JTextPane#setCharacterAttributes(javax.swing.text
     * .AttributeSet, boolean)
     */
    public void setCharacterAttributes(AttributeSet attr, boolean replace) {
        textPane.setCharacterAttributes(attr, replace);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JEditorPane#setContentType(java.lang.String)
     */
    public final void setContentType(String type) {
        // Switching to a type served by a different editor kit makes the text pane install that
        // kit, which replaces its document and so drops the current text.
        textPane.setContentType(type);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#setDocument(javax.swing.text.Document
     * )
     */
    public void setDocument(Document doc) {
        // Caret listeners and styles stay on the text pane; only the model under it changes.
        textPane.setDocument(doc);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#setEditable(boolean)
     */
    public void setEditable(boolean b) {
        textPane.setEditable(b);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JTextPane#setEditorKit(javax.swing.text.EditorKit)
     */
    public final void setEditorKit(EditorKit kit) {
        // JEditorPane installs a fresh default document created by the new kit, so text already in
        // the pane is lost.
        textPane.setEditorKit(kit);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.JEditorPane#setEditorKitForContentType(java.lang.String
     * , javax.swing.text.EditorKit)
     */
    public void setEditorKitForContentType(String type, EditorKit k) {
        textPane.setEditorKitForContentType(type, k);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#setFocusable(boolean)
     */
    public void setFocusable(boolean focusable) {
        // Only the text pane's flag changes; the panel's own focusable state stays as it was.
        textPane.setFocusable(focusable);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#setMargin(java.awt.Insets)
     */
    public void setMargin(Insets m) {
        textPane.setMargin(m);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#setSelectionEnd(int)
     */
    public void setSelectionEnd(int selectionEnd) {
        textPane.setSelectionEnd(selectionEnd);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#setSelectionStart(int)
     */
    public void setSelectionStart(int selectionStart) {
        textPane.setSelectionStart(selectionStart);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.text.JTextComponent#setText(java.lang.String)
     */
    public void setText(String t) {
        // The string is read through the current editor kit, so under a styled or HTML kit it is
        // taken in that format, not as raw characters.
        textPane.setText(t);
    }

    /**
     * Make the tool bar visible or not.
     * 
     * @param visible
     *            Whether to make the tool bar visible.
     */
    public void setShowToolBar(boolean visible) {
        // BorderLayout skips invisible components, so hiding the tool bar lets the scroll pane
        // fill the whole panel.
        toolBar.setVisible(visible);
    }

    /**
     * Is the tool bar showing?
     * 
     * @return Whether the tool bar is showing or not.
     */
    public boolean isShowToolBar() {
        // Gives the tool bar's own visible flag, which can be true even while the panel itself is
        // not on screen.
        return toolBar.isVisible();
    }
}
