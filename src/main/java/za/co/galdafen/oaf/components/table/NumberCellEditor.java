package za.co.galdafen.oaf.components.table;

import za.co.galdafen.oaf.components.text.NumberDocument;

/**
 * A TextCellEditor that only accepts numeric input.
 */
public class NumberCellEditor extends TextCellEditor {

  public NumberCellEditor() {
    // Each call replaces the editor's document, so any text already in the editor is dropped.
    editor.setDocument(new NumberDocument());
  }

  /**
   * Sets the maximum number of digits allowed.
   * @param maxLength an integer specifying the number of digits allowed.
   */
  public void setMaxLength(int maxLength) {
    // Swaps in a new document rather than changing the limit on the current one, so this is best
    // called before editing starts.
    editor.setDocument(new NumberDocument(maxLength));
  }

}
