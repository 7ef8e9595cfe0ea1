/*
 * Lets the user search ICD10 diagnoses by keyword and browse the matches in a read-only table.
 * Leaving the keyword field runs its input verifier, which calls validateText to query
 * Diagnosis.getSearchResult and push the results into the DiagnosisTableModel, and the table
 * repaints through that model. DiagnosisCellRenderer styles each row by looking its Diagnosis up
 * in the same model. initialize builds the scroll pane, and with it tableModel, during
 * construction, so the model exists before validateText can run.
 */
package za.co.galdafen.administration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.regex.Matcher;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.cache.CacheException;
import za.co.galdafen.oaf.components.text.UppercaseDocument;
import za.co.galdafen.oaf.layout.ColumnLayout;
import za.co.galdafen.ui.FieldLabel;
import za.co.galdafen.ui.LogoLabel;
import za.co.galdafen.utils.logging.LogUtils;

public class ICD10Panel extends JPanel {

  // content areas
  private JPanel northPanel = null;
  private JPanel southPanel = null;
  private JTable diagnosisTable;
  private Diagnosis[] diagnosis;
  private DiagnosisTableModel tableModel;
  private JScrollPane scrollPane;
  // UI Components
  private JTextField diagnosisText = null;

  /**
   * This is the default constructor
   */

  public ICD10Panel() {
    super();
    initialize();
  }

  /**
   * This method initializes this
   * 
   */
  private void initialize() {
    this.setLayout(new BorderLayout(3, 3));
    // The table model starts from this empty array, so the panel opens with no rows.
    diagnosis = new Diagnosis[0];
    add(getNorthPanel(), BorderLayout.NORTH);
    add(getScrollPane(), BorderLayout.CENTER);
    add(getSouthPanel(), BorderLayout.SOUTH);
  }

  private JPanel getNorthPanel() {
    if (northPanel == null) {
      northPanel = new JPanel();
      northPanel.setLayout(new ColumnLayout(2, 3, 3));
      northPanel.add(new FieldLabel("Keywords"));
      northPanel.add(getDiagnosisText());
    }
    return northPanel;
  }

  private JTextField getDiagnosisText() {
    if (diagnosisText == null) {
      diagnosisText = new JTextField();
      diagnosisText.setColumns(80);
      diagnosisText.setDocument(new UppercaseDocument());
      diagnosisText.setInputVerifier(new InputVerifier() {
        public boolean verify(JComponent ui) {
          return validateText();
        }
      });
    }
    return diagnosisText;
  }

  /**
   * Always returns true, so focus is never held in the field; search failures are only logged.
   */
  private boolean validateText() {
    try {
      // Searches run only for text longer than one character after trimming; shorter text skips
      // the query and the model is handed whatever diagsFound last held.
      if (diagnosisText.getText().trim().length() > 1)
        diagsFound = Diagnosis.getSearchResult(diagnosisText.getText());
      tableModel.setDiagnosis(diagsFound);
    } catch (CacheException ce) {
      LogUtils.logException(ce);
    }
    return true;
  }

  /**
   * Keeps the latest search result between calls, so a skipped search redisplays it.
   */
  Diagnosis[] diagsFound;

  /**
   * Joins the odd-numbered groups of the matcher from group 1 up to the smaller of length and
   * groupCount minus one; with five groups and length 10 it returns group 1 followed by group 3.
   */
  private String buildCode(Matcher m, int length) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < m.groupCount() && i <= length; i++) {
      if (i % 2 == 1) {
        sb.append(m.group(i));
      }
    }
    return sb.toString();
  }

  /**
   * Shared by all instances and filled lazily on the first render, from the look and feel's table
   * font and its italic form.
   */
  private static Font normalFont, italicFont;

  private final class DiagnosisCellRenderer implements TableCellRenderer {
    private final Color darkGray = new Color(85, 85, 85);
    private TableCellRenderer delegate;

    private DiagnosisCellRenderer(TableCellRenderer delegate) {
      super();
      this.delegate = delegate;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      Component dc = delegate.getTableCellRendererComponent(table, value,
          isSelected, hasFocus, row, column);
      if (normalFont == null)
        normalFont = UIManager.getFont("Table.font");
      if (italicFont == null)
        italicFont = normalFont.deriveFont(Font.ITALIC);

      // Codes containing a dot are drawn in the normal font and table colours; codes without one
      // are drawn italic in dark grey, with a dark grey background when selected. Each rendered
      // row must have a Diagnosis in the model.
      if (tableModel.getDiagnosisAt(row).getCode().contains(".".subSequence(0, 1))) {
        dc.setFont(normalFont);
        dc.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        dc.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
      } else {
        dc.setFont(italicFont);
        dc.setForeground(isSelected ? table.getSelectionForeground() : darkGray);
        dc.setBackground(isSelected ? darkGray : table.getBackground());
      }
      return dc;
    }
  }

  private JTable getDiagnosisTable() {
    if (diagnosisTable == null) {
      // The model is assigned to the field here, and validateText and the renderer both work
      // through that field.
      diagnosisTable = new JTable(tableModel = new DiagnosisTableModel(
          diagnosis));
      diagnosisTable.setPreferredScrollableViewportSize(new Dimension(300, 345));
      diagnosisTable.setCellSelectionEnabled(false);
      diagnosisTable.setColumnSelectionAllowed(false);
      diagnosisTable.setRowSelectionAllowed(false);
      diagnosisTable.getTableHeader().setReorderingAllowed(false);
      // Registered for String because the model reports String for every column, so both code and
      // description go through this renderer.
      diagnosisTable.setDefaultRenderer(String.class, new DiagnosisCellRenderer(
          new DefaultTableCellRenderer()));
      setColumnWidth(DiagnosisTableModel.COLUMN_CODE, 20);
      setColumnWidth(DiagnosisTableModel.COLUMN_DESCRIPTION, 550);
    }
    return diagnosisTable;
  }

  /**
   * Setting the minimum as well as the preferred width keeps the column from shrinking below w
   * when the table is resized.
   */
  private void setColumnWidth(int i, int w) {
    TableColumn col = diagnosisTable.getColumnModel().getColumn(i);
    col.setMinWidth(w);
    col.setPreferredWidth(w);
  }

  private JScrollPane getScrollPane() {
    if (scrollPane == null) {
      scrollPane = new JScrollPane(getDiagnosisTable());
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setEnabled(false);
    }
    return scrollPane;
  }

  private JPanel getSouthPanel() {
    if (southPanel == null) {
      southPanel = new JPanel();
      southPanel.add(new LogoLabel("mesdim.gif"));
    }
    return southPanel;
  }

}
