/*
 * Swing panel for editing the practice's invoice note as RTF, with a checkbox about printing
 * diagnosis descriptions, backed by the Practice singleton. The constructor builds the components
 * and then calls refresh, which loads the note stored for the current practice or else the shared
 * note. commitChanges writes the editor's RTF back and saves settings and messages. It returns
 * true when the messages are stored and false after showing an error. Build order matters:
 * getMessagePanel creates messageEditor, and getToolBar then hands that editor to the formatter
 * tools. The variable selector is filled from a meta node reached through the lazily resolved
 * reactor.
 */
package za.co.galdafen.practice.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledDocument;

import za.co.galdafen.common.ui.AddVariableAction;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.FormatterToolsPanel;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.TitledBorder;
import za.co.galdafen.ui.VariableSelector;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.IMeta;
import za.co.pelvito.IReactor;
import za.co.pelvito.imeta.IMetaNode;

public class InvoiceMessagePanel extends JPanel {
    private JPanel messagePanel = null;
    private JTextPane messageEditor;
    private VariableSelector selector;
    private AddVariableAction addVariableAction;
    private FormatterToolsPanel formatterToolsPanel;
    private JScrollPane messageEditorScroll = null;
    private JCheckBox invoiceShowDiagnosisDescBox;
    /**
     * Looked up from the Application once, when the panel is built. getReactor resolves from it.
     */
    final IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
    private IReactor reactor;
    private IMeta meta;

    public InvoiceMessagePanel() {
        super();
        // initialize must run first, because refresh writes into messageEditor and the checkbox
        // that initialize creates.
        initialize();
        refresh();
    }

    private void initialize() {
        setLayout(new BorderLayout(3, 3));
        add(getMessagePanel(), BorderLayout.CENTER);
        add(getToolBar(), BorderLayout.NORTH);
    }

    private void refresh() {
        // The practice-specific key is tried first. For a practice whose id is 7, the key is
        // "Invoice.Notes.7". The plain "Invoice.Notes" key is read only when that lookup returns
        // null.
        if (Practice.getInstance().getMessage("Invoice.Notes." + Practice.getInstance().getId()) != null) {
            setText(messageEditor, Practice.getInstance().getMessage("Invoice.Notes." + Practice.getInstance().getId()));
        } else {
            setText(messageEditor, Practice.getInstance().getMessage("Invoice.Notes"));
        }
        // The checkbox takes its value from Practice, replacing the default of true set when it
        // was built.
        invoiceShowDiagnosisDescBox.setSelected(Practice.getInstance().getInvoiceShowDiagnosisDescription());
    }

    private JPanel getMessagePanel() {
        // Unlike the checkbox and the scroll pane, this panel is rebuilt on every call. It is
        // called only once, from initialize.
        messagePanel = new JPanel(new BorderLayout());
        messagePanel.setBorder(new CompoundBorder(
            new TitledBorder("Options"), 
            BorderFactory.createEmptyBorder(3, 3, 3, 3) 
        ));
        messagePanel.add(getInvoiceShowDiagnosis(), BorderLayout.NORTH);
        messagePanel.add(getMessageEditorScroll(), BorderLayout.CENTER);
        return messagePanel;
    }

    private JScrollPane getMessageEditorScroll() {
        if (messageEditorScroll == null) {
            messageEditorScroll = new JScrollPane();
            messageEditorScroll.setViewportView(getMessageEditorPanel());
            messageEditorScroll.setPreferredSize(new Dimension(150,50));
        }
        return messageEditorScroll;
    }

    private JEditorPane getMessageEditorPanel() {
        // Assigning messageEditor here is a side effect that getToolBar relies on.
        messageEditor = new JTextPane();
        messageEditor.putClientProperty("selectOnFocus", Boolean.FALSE);
        // The RTF content type installs an RTF editor kit, and getText and setText serialize
        // through that kit.
        messageEditor.setContentType("text/rtf");
        return messageEditor;
    }

    private JPanel getToolBar() {
        // The formatter tools act on messageEditor, so this must run after getMessagePanel has
        // created it.
        formatterToolsPanel = new FormatterToolsPanel(new JTextPane[] { messageEditor });

        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bar.add(getVaraibleSelector());
        // The action works on the selector built in the line above. Making its button unfocusable
        // means a click does not take focus away from the editor.
        bar.add(addVariableAction = new AddVariableAction(selector, true)).setFocusable(false);
        
        formatterToolsPanel.add(bar);

        return formatterToolsPanel;
    }

    public boolean commitChanges() {
        Practice p = Practice.getInstance();
        // The note is always saved under the practice-specific key, even when it was loaded from
        // the shared key, so the shared note is left as it was.
        p.setMessage("Invoice.Notes." + Practice.getInstance().getId(), getText(messageEditor));
        p.setStatementShowDiagnosis(invoiceShowDiagnosisDescBox.isSelected());
        try {
            p.writeSettings();
            // writeSettings runs before storeMessages. An IOException from either call is shown as
            // a fatal error.
            if (p.storeMessages()) {
                return true;
            }
            GaldaFen.showError("Failed to store Messages.");
        } catch (IOException e) {
            Application.showFatalException("Failed to store Messages.", e);
            return true;
        }
        return false;
    }

    private JCheckBox getInvoiceShowDiagnosis() {
        if (invoiceShowDiagnosisDescBox == null) {
            invoiceShowDiagnosisDescBox = new JCheckBox("Print diagnosis descriptions on invoices");
            invoiceShowDiagnosisDescBox.setSelected(true);
        }
        return invoiceShowDiagnosisDescBox;
    }

    private String getText(JTextPane messageEditor) {
        String s = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        EditorKit editorKit = messageEditor.getEditorKit();
        StyledDocument doc = messageEditor.getStyledDocument();
        try {
            // The length passed is one less than the document length, so the last character of the
            // document is not written.
            editorKit.write(stream, doc, 0, doc.getLength() - 1);
        } catch (Exception e) {
            LogUtils.logException(e);
            GaldaFen.showError("Failed to write to Notes");
            // Returns null after showing an error, and commitChanges passes that null on to
            // setMessage.
            return null;
        }
        // The bytes are decoded with the platform default charset, the same charset that
        // s.getBytes() uses in setText.
        s = new String(stream.toByteArray());

        return s;
    }

    private void setText(JTextPane textPane, String s) {
        if (s != null) {
            EditorKit editorKit = textPane.getEditorKit();
            StyledDocument doc = textPane.getStyledDocument();
            int end = doc.getEndPosition().getOffset() - 1;
            textPane.setCaretPosition(end);
            // Sets "\n" as the document's end-of-line string before any text is read in.
            doc.putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");

            try {
                // Text that does not start with "{\rtf" is inserted as plain text at offset 0. RTF
                // text is parsed by the editor kit and appended at the end of the document.
                if (!s.startsWith("{\\rtf")) {
                    doc.insertString(0, s, null);
                } else {
                    editorKit.read(new ByteArrayInputStream(s.getBytes()), doc, doc.getLength());
                    if (doc.getLength() > 0) {
                        // Removes the last character of the document after reading, unless the
                        // document is empty.
                        doc.remove(doc.getLength() - 1, 1);
                    }
                }
            } catch (Exception e) {
                LogUtils.logException(e);
                GaldaFen.showError("Failed to refresh to Notes");
            }
        }
    }

    private VariableSelector getVaraibleSelector() {
        selector = new VariableSelector();
        selector.setOpaque(false);
        try {
            // The selector's variables come from the "za.co.galdafen.bill_view" meta node. On any
            // failure the error is logged and the selector is returned without a view node.
            IMetaNode node = getMeta().getMetaNode("za.co.galdafen.bill_view");
            selector.setViewNode(node);
            String name = selector.getSelectedVariableName();
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        return selector;
    }

    private IMeta getMeta() throws Exception {
        if (meta == null) {
            // Cached after the first call. getReactor may throw, which getVaraibleSelector
            // catches.
            meta = getReactor().meta();
        }
        return meta;
    }

    /**
     * Resolved lazily from the container under the name "galdafen" and cached after the first call.
     */
    private IReactor getReactor() throws Exception {
        if (reactor == null) {
            reactor = container.resolve(IReactor.class, "galdafen");
        }
        return reactor;
    }

}
