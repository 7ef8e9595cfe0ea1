/*
 * Edits table cells through a single text field that is shared across cells. The editor value is
 * always the field's text, and editing is committed when focus leaves for another component in the
 * same window.
 */
package za.co.galdafen.oaf.components.table;

import com.jgoodies.validation.view.ValidationComponentUtils;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.text.Document;

public class TextCellEditor extends AbstractCellEditor implements TableCellEditor {

  /**
   * The same field is returned for every cell, so settings made on it, such as the document or
   * input hint, apply to all cells this editor handles.
   */
  protected JTextField editor = new JTextField();
  /**
   * Remembered from the latest getTableCellEditorComponent call and used by the focus listener. It
   * is null until the first edit.
   */
  protected JTable table;

  public TextCellEditor() {
    editor.addFocusListener(new FocusAdapter() {
      @Override public void focusLost(FocusEvent event) {
        // Editing is committed only when focus moves for good to a component other than the table,
        // inside the same root pane, while the table is still editing. A temporary loss of focus
        // or a move to another window leaves the edit open.
        if (table != null && event.getOppositeComponent() != table) {
          if (!event.isTemporary()) {
            if (table.getRootPane() != null && table.getRootPane().isAncestorOf(event.getOppositeComponent())) {
              if (table.isEditing()) {
                // ensure editing stops
                if (editor != null) {
                  stopCellEditing();
                }
              }
            }
          }
        }
      }
    });
  }

  public TextCellEditor(Document document) {
    this();
    editor.setDocument(document);
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    this.table = table;
    // Skips resetting the text when it already equals the value. Only a String value can be equal
    // here, so other types are always rewritten.
    if (!(editor.getText().equals(value))) {
      setCellEditorValue(value == null ? "" : value);
    }
    return editor;
  }

  public Object getCellEditorValue() {
    // Always returns a String, whatever type the cell held originally.
    return editor.getText();
  }

  public void setCellEditorValue(Object value) {
    editor.setText(value == null ? "" : value.toString());
  }

  public Document getDocument() {
    return editor.getDocument();
  }

  public void setDocument(Document document) {
    editor.setDocument(document);
  }

  public JTextField getEditor() {
    return editor;
  }

  public void setInputHint(String hintPattern) {
    ValidationComponentUtils.setInputHint(editor, hintPattern);
  }

}
