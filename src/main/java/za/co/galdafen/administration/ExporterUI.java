/*
 * Lets the user pick a CSV file, confirms overwriting, and hands a buffered writer on that file to
 * ExportManager, then reports success or failure in a dialog. Only the CSV filter is offered, and
 * a name lacking the extension gets it appended before the existence check.
 */
package za.co.galdafen.administration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.utils.logging.LogUtils;

public class ExporterUI {

  private static final String CSV_FILE_TYPE = ".csv";
  private Export export;

  public ExporterUI(Export export) {
    this.export = export;
  }

  public void choose() {
    JFileChooser fileChooser = new JFileChooser();
    FileFilter txtFilter;
    fileChooser.setAcceptAllFileFilterUsed(false); // eliminate 'All Files'
                                                   // extra filter
    fileChooser.setFileFilter(txtFilter = new FileFilter() {
      // Directories stay visible so the user can browse into them; files are matched
      // case-insensitively, so "DATA.CSV" is listed.
      public boolean accept(File f) {
        if (f.isDirectory())
          return true;

        if (f.getName().toLowerCase().endsWith(CSV_FILE_TYPE))
          return true;

        return false;
      }

      public String getDescription() {
        return "Comma Separated Text File (*" + CSV_FILE_TYPE + ")";
      }
    });

    int i = fileChooser.showDialog(Application.getInstance()
        .getApplicationFrame(), "Export");
    // Only an explicit cancel returns here; any other result falls through to the selected-file
    // check.
    if (i == JFileChooser.CANCEL_OPTION)
      return;
    if (fileChooser.getSelectedFile() != null) {
      String fn = fileChooser.getSelectedFile().getAbsoluteFile().getPath();
      // Typing "patients" while the CSV filter is active gives "patients.csv", and the overwrite
      // check below uses that final name.
      if (fileChooser.getFileFilter() == txtFilter
          && !fn.toLowerCase().endsWith(CSV_FILE_TYPE))
        fn += CSV_FILE_TYPE;

      if (new File(fn).exists()) {
        if (Application.showConfirmation("<b>" + fn
            + " </b> Already Exists<br> Do you want to overwrite this file?",
            "File Exists") != JOptionPane.OK_OPTION) {
          return;
        }
      }
      File exportFile = new File(fn);
      boolean exported = false;
      try {
        BufferedWriter writer = new BufferedWriter(new FileWriter(exportFile));
        ExportManager exportManager = new ExportManager(writer, export);

        // A false result marks a failed export and is reported below.
        exported = exportManager.export();

      } catch (IOException e) {
        LogUtils.logException(e);
      }
      if (!exported) {
        Application.showValidationError("Export failed for "
            + exportFile.getAbsolutePath());
        return;
      }
      // Checked after a successful export so that a file which was written but cannot be read is
      // still reported as a failure.
      if (!exportFile.canRead()) {
        Application.showValidationError("Unable to open "
            + exportFile.getAbsolutePath());
        return;
      }

      GaldaFen.showInformation("Finished. Created Export File "
          + exportFile.getAbsolutePath(), "Export Complete");
    }
  }
}
