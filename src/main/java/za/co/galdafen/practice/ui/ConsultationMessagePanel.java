/*
 * Edits the practice message stored under "MedConsulRecord.Notes" as rich text. The constructor
 * builds the editor and its formatting toolbar, then loads the stored text. commitChanges turns
 * the editor contents back into an RTF string, saves it in Practice, and writes settings and
 * messages. setText and getText both go through a temporary RTF JTextPane so its RTF editor kit
 * does the conversion. Because setText swaps in a fresh document, the i18n and ZOOM_FACTOR
 * properties have to be set again each time it runs.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledDocument;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.FormatterToolsPanel;
import za.co.galdafen.oaf.components.ScaledEditorKit;
import za.co.galdafen.oaf.components.ScaledTextPane;
import za.co.galdafen.oaf.layout.VerticalLayout;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.VariableSelector;
import za.co.galdafen.utils.logging.LogUtils;

public class ConsultationMessagePanel extends JPanel {

    private JPanel messagePanel = null;
    private JTextPane messageEditor;
    private VariableSelector selector;
    private FormatterToolsPanel formatterToolsPanel;
    private JScrollPane messageEditorScroll = null;
    /**
     * Screen points per typographic point: a 96 dpi screen gives 96 / 72 = 1.333, and each editor
     * document carries this as ZOOM_FACTOR.
     */
    private static final double zoom = Toolkit.getDefaultToolkit().getScreenResolution() / 72.0D;

    /**
     * This is the default constructor
     */
    public ConsultationMessagePanel() {
        super();
        initialize();
        // Must follow initialize, because setText writes into messageEditor, which only exists
        // once getMessagePanel has run.
        refresh();
    }

    /**
     * This method initializes this panel
     *
     */
    private void initialize() {
        this.setLayout(new BorderLayout(3, 3));
        this.add(getMessagePanel(), BorderLayout.CENTER);
        // getToolBar must run after getMessagePanel: FormatterToolsPanel is handed messageEditor,
        // which would still be null if the order were swapped.
        this.add(getToolBar(), BorderLayout.NORTH);
    }

    private void refresh() {
        setText(messageEditor, Practice.getInstance().getMessage("MedConsulRecord.Notes"));
    }

    private JPanel getMessagePanel() {
        // Unlike getMessageEditorScroll, there is no null guard here, so each call makes a new
        // panel and reassigns the field.
        messagePanel = new JPanel(new VerticalLayout(false));
        messagePanel.add(new JLabel("Message"));
        messagePanel.add(getMessageEditorScroll());
        return messagePanel;
    }

    private JScrollPane getMessageEditorScroll() {
        if (messageEditorScroll == null) {
            messageEditorScroll = new JScrollPane();
            messageEditorScroll.setViewportView(getMessageEditorPanel());
            messageEditorScroll.setPreferredSize(new Dimension(150, 80));
        }
        return messageEditorScroll;
    }

    private JTextPane getMessageEditorPanel() {
        messageEditor = new ScaledTextPane();
        messageEditor.putClientProperty("selectOnFocus", Boolean.FALSE);
        messageEditor.setContentType("text/rtf");
        messageEditor.setEditorKit(new ScaledEditorKit());
        // These document properties are lost whenever setText replaces the document, which is why
        // setText sets them again.
        messageEditor.getDocument().putProperty("i18n", Boolean.FALSE);
        messageEditor.getDocument().putProperty("ZOOM_FACTOR", zoom);
        return messageEditor;
    }

    private JEditorPane getWork() {
        final JTextPane tmpEditor = new JTextPane();
        tmpEditor.putClientProperty("selectOnFocus", Boolean.FALSE);
        tmpEditor.setContentType("text/rtf");
        return tmpEditor;
    }

    private JPanel getToolBar() {
        formatterToolsPanel = new FormatterToolsPanel(new JTextPane[]{messageEditor});
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        formatterToolsPanel.add(toolBar);
        return formatterToolsPanel;
    }


    /**
     * Returns true after settings and messages are written, and false with an error dialog when
     * storeMessages reports failure. An IOException is passed to showFatalException and then falls
     * through to return true.
     */
    public boolean commitChanges() {
        Practice practice = Practice.getInstance();
        // getText returns null if RTF writing fails, and that null is what gets passed to
        // setMessage.
        practice.setMessage("MedConsulRecord.Notes", getText(messageEditor));

        try {
            practice.writeSettings();
            if (practice.storeMessages()) {
                return true;
            }
            GaldaFen.showError("Failed to store Messages.");
            return false;
        } catch (IOException e) {
            Application.showFatalException("Failed to store Messages.", e);
        }
        return true;
    }

    private String getText(JTextPane editor) {
        StyledDocument doc = null;

        JTextPane tmpEditor = new JTextPane();
        tmpEditor.setContentType("text/rtf");
        // The temporary pane shares the editor's document so that its plain RTF kit, not the
        // editor's ScaledEditorKit, does the serialising.
        tmpEditor.setDocument(editor.getStyledDocument());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EditorKit kit = tmpEditor.getEditorKit();
        doc = (StyledDocument) tmpEditor.getDocument();
        try {
            // Writes from offset 0 for getLength() - 1 characters, so a 10-character document
            // yields 9 characters. This matches setText, which removes the last character after
            // reading RTF.
            kit.write(out, doc, 0, doc.getLength() - 1);
        } catch (Exception ex) {
            LogUtils.logException(ex);
            GaldaFen.showError("Failed to write to Notes");
            return null;
        }

        // Decoded with the platform default charset, the same one setText uses through getBytes().
        return new String(out.toByteArray());
    }

    private void setText(JTextPane editor, String text) {
        StyledDocument doc;
        // A missing message leaves the editor's current document untouched.
        if (text == null) {
            return;
        }

        JTextPane tmpEditor = new JTextPane();
        tmpEditor.setContentType("text/rtf");

        EditorKit kit = tmpEditor.getEditorKit();
        doc = (StyledDocument) tmpEditor.getDocument();
        tmpEditor.setCaretPosition(doc.getEndPosition().getOffset() - 1);
        // Forces "\n" line endings in the document the RTF kit reads into.
        doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");

        try {
            // Text that does not start with "{\rtf" is inserted literally as plain text. Only
            // RTF-marked text is parsed by the kit.
            if (!text.startsWith("{\\rtf")) {
                doc.insertString(0, text, null);
            } else {
                kit.read(new ByteArrayInputStream(text.getBytes()), doc, doc.getLength());
                // Drops the last character produced by the RTF read. The length check stops an
                // empty result from calling remove(-1, 1).
                if (doc.getLength() > 0) {
                    doc.remove(doc.getLength() - 1, 1);
                }
            }
        } catch (Exception ex) {
            LogUtils.logException(ex);
            GaldaFen.showError("Failed to refresh to Notes");
        }
        // Runs even after a read failure, so the editor then shows whatever the temporary document
        // holds at that point.
        editor.setDocument(tmpEditor.getDocument());
        editor.getDocument().putProperty("i18n", Boolean.FALSE);
        editor.getDocument().putProperty("ZOOM_FACTOR", zoom);
    }



}
