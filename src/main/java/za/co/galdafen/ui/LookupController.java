/*
 * Drives a Lookup popup from a text editor for type-ahead selection. The constructor registers
 * this object as a focus, key and document listener on the editor and as a selection and mouse
 * listener on the lookup. Focus and every document change pass the editor text to lookup.find and
 * show the popup just below the editor. Inserts that match the start of the selected entry
 * complete the text and leave the untyped tail selected. Arrow and page keys move the lookup
 * selection, Enter and double-click accept it, and Escape or lost focus hide the popup.
 */
package za.co.galdafen.ui;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class LookupController extends KeyAdapter implements FocusListener, DocumentListener, ListSelectionListener,
      MouseListener
{
   private static final Logger LOG = Logger.getLogger(LookupController.class.getName());
   
   protected JTextComponent editor;
   protected Lookup lookup;
   /**
    * Current popup window, null after killPopup. It is set whenever showPopup creates one, even
    * when the lookup is empty and the popup is not shown.
    */
   private Popup popup;
   private boolean fixedList;
   private MouseAdapter mouseAdapter;
   /**
    * Offsets from the editor's bottom-left corner at which the popup is placed.
    */
   protected int x;
   protected int y;

   /**
    * Completes typed text after an insert. The editor is set to the selected entry, the caret goes
    * to the end, and the selection extends back to the typed length. Typing "SM" with "SMITH"
    * selected gives "SMITH" with "ITH" selected, so the next keystroke replaces the suggested
    * tail.
    */
   private final class TextReplacer implements Runnable
   {
      private String newText;

      public TextReplacer(String newText)
      {
         this.newText = newText;
      }

      public void run()
      {
         synchronized (editor)
         {
            int selectionLength = newText.length();
            String text = Utils.toNonNullString(lookup.getSelectedText());
            setEditorText(text);

            int length = editor.getText().length();
            editor.setCaretPosition(length);
            editor.moveCaretPosition(Math.min(length, selectionLength));
         }
      }
   }

   /**
    * Shows a newly selected lookup entry in the editor while keeping unselected the prefix that
    * valueChanged worked out. An empty prefix selects the whole text, because the caret moves back
    * to 0.
    */
   private final class EditorUpdater implements Runnable
   {
      private String oldText;

      public EditorUpdater(String oldText)
      {
         this.oldText = oldText;
      }

      public void run()
      {
         synchronized (editor)
         {
            String text = Utils.toNonNullString(lookup.getSelectedText());
            int oldLength = oldText.length();
            setEditorText(text);

            int length = editor.getText().length();
            editor.setCaretPosition(length);
            editor.moveCaretPosition(Math.min(oldLength, length));
         }
      }
   }

   /**
    * Of the listeners added here, only the document listener is ever removed, and only briefly in
    * setEditorText.
    */
   public LookupController(JTextComponent editor, Lookup lookup, int x, int y)
   {
      this.editor = editor;
      this.lookup = lookup;
      this.x = x;
      this.y = y;
      fixedList = false;
      mouseAdapter = new MouseAdapter()
      {};

      this.editor.addFocusListener(this);
      this.editor.addKeyListener(this);
      this.editor.getDocument().addDocumentListener(this);
      this.lookup.addListSelectionListener(this);
      this.lookup.addMouseListener(this);
   }

   /**
    * The popup's top-left corner is x to the right of the editor's left edge and y below its
    * bottom edge, in screen coordinates; with x = 0 and y = 0 it sits flush under the editor.
    */
   public void focusGained(FocusEvent e)
   {
      Point point = new Point(x, y + editor.getSize().height);
      SwingUtilities.convertPointToScreen(point, editor);

      showPopup(point);

      lookup.find(getDocumentText(editor.getDocument()));
   }

   /**
    * Does nothing while the lookup reports its popup showing. The new popup is shown only when the
    * lookup has at least one item, and a failure to show it is logged as a warning.
    */
   protected void showPopup(Point point)
   {
      if (lookup.isPopupShowing())
      {
         return;
      }

      popup = PopupFactory.getSharedInstance().getPopup(editor, lookup.getComponent(), point.x, point.y);
      if (lookup.getItemCount() > 0)
      {
         try
         {
            popup.show();
            lookup.getComponent().invalidate();
            lookup.getComponent().repaint();
         }
         catch (Exception e)
         {
            LogUtils.logThrowable(Level.WARNING, e);
         }
      }
   }

   public void focusLost(FocusEvent e)
   {
      killPopup();
   }

   protected void killPopup()
   {
      if (popup != null)
      {
         popup.hide();
         popup = null;
      }
   }

   /**
    * Changes made while the editor lacks focus are ignored. Only this insert path completes text;
    * removeUpdate just searches again, so deleting characters narrows the list without refilling
    * the editor.
    */
   public void insertUpdate(DocumentEvent e)
   {
      if (editor.hasFocus())
      {
         Point point = new Point(x, y + editor.getSize().height);
         SwingUtilities.convertPointToScreen(point, editor);

         String text = "";
         try
         {
            text = e.getDocument().getText(0, e.getDocument().getLength());
         }
         catch (BadLocationException e1)
         {
            LogUtils.logException(LOG, Level.WARNING, e1);
         }

         lookup.find(text);

         // Completion applies only when the selected entry begins with the whole document text;
         // otherwise the typed text is left as it is.
         if (lookup.getSelectedText() != null && lookup.getSelectedText().startsWith(text))
         {
            // The document may not be modified from within its own listener on the event thread
            Runnable replacer = new TextReplacer(text);
            if (EventQueue.isDispatchThread())
            {
               EventQueue.invokeLater(replacer);
            }
            else
            {
               replacer.run();
            }
         }

         showPopup(point);
      }
   }

   public void removeUpdate(DocumentEvent e)
   {
      synchronized (editor)
      {
         if (editor.hasFocus())
         {
            Point point = new Point(x, y + editor.getSize().height);
            SwingUtilities.convertPointToScreen(point, editor);

            lookup.find(getDocumentText(e.getDocument()));

            showPopup(point);
         }
      }
   }

   public void changedUpdate(DocumentEvent e)
   {
      if (editor.hasFocus())
      {
         Point point = new Point(x, y + editor.getSize().height);
         SwingUtilities.convertPointToScreen(point, editor);

         synchronized (editor)
         {
            lookup.find(getDocumentText(e.getDocument()));

            showPopup(point);
         }
      }
   }

   /**
    * Returns null, after logging, when the text cannot be read.
    */
   private String getDocumentText(Document document)
   {
      try
      {
         return document.getText(document.getStartPosition().getOffset(), document.getLength());
      }
      catch (BadLocationException e)
      {
         LogUtils.logException(LOG, Level.WARNING, e);
         return null;
      }
   }

   /**
    * Enter is consumed only when the popup is showing and selectEntry returns false; as written
    * selectEntry returns true, so Enter otherwise passes on to the editor's other listeners. The
    * navigation keys are always consumed, and when the popup is hidden the first press just opens
    * it without moving the selection.
    */
   public void keyPressed(KeyEvent e)
   {
      switch (e.getKeyCode())
      {
      case KeyEvent.VK_ENTER:
      {
         if (lookup.isPopupShowing())
         {
            if (!selectEntry())
            {
               e.consume();
            }
         }
         break;
      }
      case KeyEvent.VK_ESCAPE:
      {
         if (!lookup.isPopupShowing())
         {
            return;
         }

         if (popup != null)
         {
            killPopup();
            e.consume();
         }
         break;
      }
      case KeyEvent.VK_PAGE_UP:
      {
         if (showPopup())
         {
            lookup.pageUp();
         }
         e.consume();
         break;
      }
      case KeyEvent.VK_PAGE_DOWN:
      {
         if (showPopup())
         {
            lookup.pageDown();
         }
         e.consume();
         break;
      }
      case KeyEvent.VK_DOWN:
      {
         if (showPopup())
         {
            lookup.selectNext();
         }
         e.consume();
         break;
      }
      case KeyEvent.VK_UP:
      {
         if (showPopup())
         {
            lookup.selectPrevious();
         }
         e.consume();
         break;
      }
      default:
      {
         break;
      }
      }
   }

   /**
    * Returns true only when the popup was already showing, so callers move the selection only on
    * presses made after it has opened.
    */
   private boolean showPopup()
   {
      if (!lookup.isPopupShowing())
      {
         Point point = new Point(x, y + editor.getSize().height);
         SwingUtilities.convertPointToScreen(point, editor);
         showPopup(point);
         return false;
      }
      return true;
   }

   /**
    * The controller detaches itself while setting the text, so the replacement fires no
    * insertUpdate or removeUpdate that would search and complete again.
    */
   protected void setEditorText(String newText)
   {
      editor.getDocument().removeDocumentListener(this);
      editor.setText(newText);
      editor.getDocument().addDocumentListener(this);
   }

   /**
    * Ignores intermediate adjusting events. The prefix is the editor text minus its selected part,
    * so a completed tail is dropped: "SMITH" with "ITH" selected gives "SM". When the new entry
    * does not begin with that prefix, the prefix becomes empty. Empty selected text leaves the
    * editor unchanged; otherwise the update is queued with invokeLater.
    */
   public void valueChanged(ListSelectionEvent e)
   {
      if (e.getValueIsAdjusting())
      {
         return;
      }

      String text = Utils.toNonNullString(lookup.getSelectedText());
      int start = editor.getSelectionStart();
      int end = Math.min(editor.getText().length(), editor.getSelectionEnd());
      String currentText = null;

      synchronized (editor)
      {
         if (start < 0 || end < 0 || start >= end)
         {
            currentText = editor.getText();
         }
         else
         {
            currentText = editor.getText().substring(0, start) + editor.getText().substring(end);
         }
      }

      if (text != null && text.length() != 0)
      {
         if (!text.startsWith(currentText))
         {
            currentText = "";
         }

         EventQueue.invokeLater(new EditorUpdater(currentText));
      }
   }

   public boolean isFixedList()
   {
      return fixedList;
   }

   public void setFixedList(boolean fixedList)
   {
      this.fixedList = fixedList;
   }

   /**
    * A double-click copies the selected entry into the editor without triggering a new search,
    * selects all of it and accepts it.
    */
   public void mouseClicked(MouseEvent e)
   {
      if (e.getClickCount() > 1)
      {
         setEditorText(lookup.getSelectedText());
         editor.selectAll();
         
         selectEntry();
      }
   }
   
   /**
    * Accepting an entry here only hides the popup; the returned boolean tells keyPressed whether
    * Enter may continue to other listeners.
    */
   protected boolean selectEntry()
   {
      killPopup();
      
      return true;
   }

   public void mouseEntered(MouseEvent e)
   {
      mouseAdapter.mouseEntered(e);
   }

   public void mouseExited(MouseEvent e)
   {
      mouseAdapter.mouseExited(e);
   }

   public void mousePressed(MouseEvent e)
   {
      mouseAdapter.mousePressed(e);
   }

   public void mouseReleased(MouseEvent e)
   {
      mouseAdapter.mouseReleased(e);
   }

   public JTextComponent getEditor()
   {
      return editor;
   }
}
