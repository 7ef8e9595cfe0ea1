package za.co.galdafen.oaf.lookup;

import javax.swing.UIManager;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;

import za.co.galdafen.utils.Utils;

/**
 * Document used to implement complex selection. The document contains the text
 * 'visible' to the user, i.e. the text the user has entered and the remainder 
 * of the value possible matching the text; the latter is selected. We use this 
 * approach instead of changing the selection, i.e. using 
 * <code>JTextComponent.setSelection/select()</code> because changing the 
 * document performs better. 
 * The actual value that is to be used, i.e. as returned by methods like
 * <code>getSelectedItem()</code>, is thus implicitly stored in the document as
 * well - i.e. it is stored once the user types a character or deletes a 
 * character.
 *   
 */
public class LookupDocument implements Document {

  /**
   * The delegate document.
   */
  private Document delegate;

  /**
   * The lookup adaptor for this document.
   */
  private LookupAdaptor adaptor;

  /**
   * Whether strict matching is applied.
   */
  private boolean strictMatching;

  /**
   * If <code>true</code> we are being notified by the adaptor and don't have 
   * to forward the value to it.
   */
  private boolean selecting = false;

  private volatile boolean replacing;

  
  /**
   * Creates a new lookup document delegating method calls to the specified 
   * document.
   * 
   * @param delegate the document to delegate method calls to.
   * @param adaptor the lookup adaptor to which this document is bound.
   * @param strictMatching whether strict matching must be applied. Note: Strict
   *        matching may not be enabled if the lookup list contains duplicate
   *        values. 
   */
  public LookupDocument(Document delegate, LookupAdaptor adaptor, boolean strictMatching) {

    this.delegate = delegate;
    this.strictMatching = strictMatching;
    this.adaptor = adaptor;
    
    // populate text component and select currently selected value
    Object item = adaptor.getSelectedItem();
    if (item != null) {
      setText(item.toString());
    }
    adaptor.markEntireText();
  }

  /**
   * The document this one delegates to.
   */
  Document getDelegate() {
    return delegate;
  }

  public void addDocumentListener(DocumentListener listener) {
    delegate.addDocumentListener(listener);
  }

  public void addUndoableEditListener(UndoableEditListener listener) {
    delegate.addUndoableEditListener(listener);
  }

  public Position createPosition(int offset) throws BadLocationException {
    return delegate.createPosition(offset);
  }

  public Element getDefaultRootElement() {
    return delegate.getDefaultRootElement();
  }

  public Position getEndPosition() {
    return delegate.getEndPosition();
  }

  public int getLength() {
    return delegate.getLength();
  }

  public Object getProperty(Object key) {
    return delegate.getProperty(key);
  }

  public Element[] getRootElements() {
    return delegate.getRootElements();
  }

  public Position getStartPosition() {
    return delegate.getStartPosition();
  }

  public void getText(int offset, int length, Segment txt) throws BadLocationException {
    delegate.getText(offset, length, txt);
  }

  public String getText(int offset, int length) throws BadLocationException {
    return delegate.getText(offset, length);
  }

  public void insertString(int offset, String str, AttributeSet attributes) throws BadLocationException {
    
    // Edits caused by the adaptor while setSelectedItem() runs are dropped so they do not feed
    // back into the lookup.
    if (selecting) {
      // ignore calls caused by selecting an item on the adaptor
      return;
    }
    
    delegate.insertString(offset, str, attributes);
    
    // look for the first item matching the entered text
    Object value = lookupItem(getText(0, getLength()));
    
    if (value != null) {
      // found a match, select the value
      setSelectedItem(value);
    } else {
      if (strictMatching) {
        // strict matching, revert to original selection
        value = adaptor.getSelectedItem();
        // In strict mode the value stays the same and the rejected character is not counted. For
        // example, with "Apple" selected, typing "z" at offset 2 of "Ap" restores "Apple" and
        // highlights from 2, leaving "ple" selected.
        offset -= str.length();
        // The error sound plays only when the document still holds text.
        if (getLength() > 0) /*favour deletion*/ {
          // play error sound
          UIManager.getLookAndFeel().provideErrorFeedback(adaptor.getTextComponent());
        }
      } else {
        // non-strict matching, set selected item to entered data
        value = getText(0, getLength());
        setSelectedItem(value);
      }
    }
    
    // this will actually perform the auto completion
    setText(value == null ? "" : getItemText(value));
    
    // selects the text that was added by auto completion
    if (str != null) {
      // The highlight starts right after the typed text. For example, typing "p" at offset 1 of
      // "A" completes to "Apple" and highlights "ple" from offset 2.
      adaptor.markText(offset + str.length());
    }
  }

  public void putProperty(Object key, Object value) {
    delegate.putProperty(key, value);
  }

  public void remove(int offset, int length) throws BadLocationException {
    
    if (selecting) {
      // ignore calls caused by selecting an item on the adaptor
      return;
    }
    
    delegate.remove(offset, length);
    
    // update the filter
    if (!replacing) {
      adaptor.setFilter(getText(0, getLength()));
    }
    
    // in non-strict we have to update the selection
    if (!strictMatching) {
      // set selected item to text component value; must not be done
      // during a replacement update as the content component is in
      // an inconsistent state (filtered)
      if (!replacing) {
        setSelectedItem(getText(0, getLength()));
      }
      // In non-strict mode the caret stays where the removal happened and is not moved to the end.
      adaptor.getTextComponent().setCaretPosition(offset);
    }
  }

  public void removeDocumentListener(DocumentListener listener) {
    delegate.removeDocumentListener(listener);
  }

  public void removeUndoableEditListener(UndoableEditListener listener) {
    delegate.removeUndoableEditListener(listener);
  }

  public void render(Runnable r) {
    delegate.render(r);
  }

  
  private void setText(String text) {
    try {
      // This flag stays set only during the removal; the insert goes straight to the delegate, so
      // it passes neither the lookup logic nor the filter.
      replacing = true;
      remove(0, getLength());
      replacing = false;
      // insert after removal else listeners like spellcheckers get upset
      delegate.insertString(0, text, null);
    } catch (BadLocationException e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * Sets the selected item on the adaptor while ignoring the resulting 
   * document changes. 
   * 
   * @param value the item to select
   */
  protected void setSelectedItem(Object value) {
    // While this flag is set, insertString() and remove() ignore changes the adaptor makes to this
    // document.
    selecting = true;
    adaptor.setSelectedItem(value);
    selecting = false;
  }

  
  /**
   * Gets the textual representation of the specified item.
   * 
   * @param item the item for which to get the text value.
   * @return the text value of the item.
   */
  private String getItemText(Object item) {
    
    // Linear search over the currently filtered items; an item not in the list falls back to
    // toString().
    for (int i = 0, size = adaptor.getItemCount(); i < size; i++) {
      if (Utils.equals(item, adaptor.getItem(i))) {
        return adaptor.getItemText(i);
      }
    }
    
    return item == null ? null : item.toString();
  }

  /**
   * Look for the first item whose text starts with the specified text.
   * 
   * @param text the text to look for.
   * @return found item or <code>null</code> if no such item is found.
   */
  private Object lookupItem(String text) {

    // Empty text never matches, so clearing the field in strict mode restores the previous
    // selection.
    if (text.length() == 0) {
      return null;
    }
    
    String currentText = adaptor.getSelectedText();
    Object currentItem = adaptor.getSelectedItem();

    // get the selected item and perform a quick check to determine
    // whether we match the currently selected text;
    if (currentText != null && startsWithIgnoreCase(currentText, text)) {
      return currentItem;  // the current item can only get better or remain the same
    }

    // no quick match, so filter the items and search them from the beginning  
    adaptor.setFilter(text);
    for (int i = 0, size = adaptor.getItemCount(); i < size; i++) {
      String currentItemText = adaptor.getItemText(i);
      if (currentItemText == null) {
        continue;
      } else if (startsWithIgnoreCase(currentItemText, text)) {
        return adaptor.getItem(i);
      }
    }
    
    return null;
  }


  /**
   * Helper method for determining whether the specified string starts with the 
   * specified prefix; this comparison is done in a case-insensitive manner. This 
   * call returns <code>true</code> if the strings are identical.
   * 
   * @param string the string to check for the prefix.
   * @param prefix the prefix to check.
   * @return <code>true</code> if <code>string</code> starts with 
   *         <code>prefix</code>; <code>false</code> otherwise.
   */
  private boolean startsWithIgnoreCase(String string, String prefix) {

    // A string shorter than the prefix cannot start with it. For example, ("Apple", "ap") gives
    // true and ("Ap", "apple") gives false.
    if (string.length() < prefix.length()) {
      return false;
    }
    return string.regionMatches(true, 0, prefix, 0, prefix.length());
  }

}
