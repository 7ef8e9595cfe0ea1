/*
 * A table model that shows an array of Diagnosis in Code and Description columns, optionally
 * followed by one blank row.
 */
package za.co.galdafen.treatment;

import java.beans.Beans;

import javax.swing.table.AbstractTableModel;

import za.co.galdafen.billing.Diagnosis;

/**
 * The standard table model for displaying the contents of an array of
 * Diagnosis
 *
 */

class DiagnosisTableModel extends AbstractTableModel

  {
  private Diagnosis[] diagnoses;

  /**
   * When true, getRowCount adds one row past the array, and every cell of that row is null.
   */
  private boolean emptyRowVisible;
  public static final int COLUMN_CODE    = 0;
  public static final int COLUMN_DESCRIPTION     = 1;
  public static final String[] colNames = {"Code", "Description"};



  public DiagnosisTableModel()
    {
    emptyRowVisible = true;
    }


  public DiagnosisTableModel(boolean emptyRowVisible)

    {
    this.emptyRowVisible = emptyRowVisible;
    }


  @Override
  public String getColumnName(int column)
    {
    return colNames[column];
    }


  public int getColumnCount()
    {
    return colNames.length;
    }


  public int getRowCount()

    {
    if (emptyRowVisible)
      return 1 + (diagnoses == null ? 0 : diagnoses.length);
    else
        return diagnoses == null ? 0 : diagnoses.length;
    }


  public Object getValueAt(int row, int column)

    {
    Object retval = null;
    // Rows at or beyond the array's end, such as the blank row, and any column other than the two
    // known ones give null.
    if (diagnoses != null && row < diagnoses.length)

      {
      Diagnosis diagnosis = diagnoses[row];
      switch (column)

        {
        case COLUMN_CODE:
          retval = diagnosis.getCode();
          break;
        case COLUMN_DESCRIPTION:
          retval = diagnosis.getDescription();
          break;
        }
      }
    return retval;
    }


  public void setDiagnosis(Diagnosis[] diagnoses)

    {
    // While the code runs inside a GUI builder at design time, the array is ignored and the model
    // stays empty.
    if (!Beans.isDesignTime())

      {
      this.diagnoses = diagnoses;
      fireTableDataChanged();
      }
    }


  public Diagnosis getDiagnosis(int row)

    {
    Diagnosis retval = null;
    // Returns null for -1 (no selection), for the blank row and when no array is set.
    if (diagnoses != null && row >= 0 && row < diagnoses.length)
      retval = diagnoses[row];
    return retval;
    }


  public boolean isEmptyRowVisible()

    {
    return emptyRowVisible;
    }


  public void setEmptyRowVisible(boolean emptyRowVisible)

    {
    this.emptyRowVisible = emptyRowVisible;
    // Fires a full data change so the table recounts its rows.
    fireTableDataChanged();
    }
  }
