/*
 * Converts the text of leaf elements in an HTML text pane so that newline characters become HTML
 * line breaks. A first pass walks the element tree and records start and end Position objects for
 * each leaf from the body element onward whose text holds a newline. A second pass removes each
 * recorded span and inserts it back as escaped HTML. Positions are stored instead of plain offsets
 * because each removal and insertion shifts every later offset, and a Position moves with those
 * edits. Any exception, including the casts to HTML types, is logged and ends the pass.
 */
package za.co.galdafen.practice.ui;

import java.util.ArrayList;

import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import za.co.galdafen.utils.logging.LogUtils;

public class FixNewLinesInJTextPane {
    public static void fix(JTextPane pane) {
        try {
            HTMLDocument doc = (HTMLDocument) pane.getDocument(); 
            HTMLEditorKit kit = (HTMLEditorKit) pane.getEditorKit(); 

            ElementIterator iterator = new ElementIterator(doc);
            Element elem = null;
            Object attr = null;
            boolean inBody = false;
            ArrayList<Position> begins = new ArrayList<Position>();
            ArrayList<Position> ends = new ArrayList<Position>();

            while ( (elem = iterator.next()) != null ) {
                attr = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
                // inBody is never set back to false, so once the body element appears, every later
                // leaf in the iteration is checked.
                if (attr instanceof HTML.Tag && elem.getName().equalsIgnoreCase("body")) {
                    inBody = true;
                }

                if (inBody && elem.isLeaf()) {
                    String tmp = null;
                    int offset = elem.getStartOffset();
                    int span = elem.getEndOffset() - offset;

                    tmp = doc.getText(offset, span);
                    if (tmp.contains("\n")) {
                        begins.add(doc.createPosition(elem.getStartOffset()));
                        ends.add(doc.createPosition(elem.getEndOffset()));
                    }
                }
            }

            for (int i = 0; i < begins.size(); i++) {
                int offset = begins.get(i).getOffset();
                int span = ends.get(i).getOffset() - offset;

                // A recorded span is skipped if its end now lies past the document length.
                if ((offset + span) <= doc.getLength()) {
                    String tmp = doc.getText(offset, span);

                    doc.remove(offset, span);

                    // Offsets are read again after the removal because the Positions have moved
                    // with it. Only the new offset is used by the insert.
                    offset = begins.get(i).getOffset();
                    span = ends.get(i).getOffset() - offset;

                    // The ampersand is escaped first so that the entities made for angle brackets
                    // are not escaped a second time. "\r?\n" turns both CRLF and LF endings into
                    // <br>.
                    kit.insertHTML(doc, offset, tmp.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("\r?\n", "<br>"), 0, 0, null);
                }
            }
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }
}
