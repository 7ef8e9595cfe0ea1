/*
 * Read-only two-column table model over a Diagnosis array, showing each entry's code and
 * description; setDiagnosis swaps the array and notifies listeners so the table redraws.
 */
package za.co.galdafen.administration;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.utils.validation.ValidationUtils;

final class DiagnosisTableModel extends AbstractTableModel {
  public static final int COLUMN_CODE = 0;
  public static final int COLUMN_DESCRIPTION = 1;
  private static final int COLUMN_COUNT = 2;

  private Diagnosis[] codes;

  public DiagnosisTableModel(Diagnosis[] data) {
    super();
    this.codes = data;
  }

  public void setDiagnosis(Diagnosis[] diagnosis) {
    this.codes = diagnosis;
    Refresh();
  }

  private static String[] colNames = new String[] { "Code", "Diagnosis" };

  public int getRowCount() {
    // The row count is zero whenever ValidationUtils reports the array blank.
    return ValidationUtils.isBlank(codes) ? 0 : codes.length;
  }

  public int getColumnCount() {
    return COLUMN_COUNT;
  }

  public String getColumnName(int column) {
    return colNames[column];
  }

  public Object getValueAt(int row, int column) {
    // Rows past the end of the array yield null.
    if (row >= codes.length) {
      return null;
    }
    Diagnosis diagnosis = codes[row];
    switch (column) {
    case COLUMN_CODE:
      return diagnosis.getCode();
    case COLUMN_DESCRIPTION:
      return diagnosis.getDescription();
    default:
      return null;
    }
  }

  public boolean isCellEditable(int row, int column) {
    return false;
  }

  /**
   * Every column reports String, so a renderer registered for String covers both columns.
   */
  public Class<?> getColumnClass(int c) {
    return String.class;
  }

  public Diagnosis getDiagnosisAt(int row) {
    // Returns null for indexes outside the array, negative ones included.
    if (row < 0 || row >= codes.length)
      return null;
    else
      return codes[row];
  }

  public void Refresh() {
    fireTableDataChanged();
  }

}
