/*
 * Writes an Export as comma-separated text: the export name on the first line, then one line per
 * data row, each value converted by SQLUtils.fieldToString.
 */
package za.co.galdafen.administration;

import java.io.BufferedWriter;
import java.io.IOException;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

public class ExportManager {

  private static final String COMMER = ",";

  private Export export;
  private BufferedWriter writer;

  public ExportManager(BufferedWriter writer, Export export) {
    this.export = export;
    this.writer = writer;
  }

  public boolean export() {
    try {
      writer.write(export.getName());
      writer.newLine();
      // Reset after each row so the separator goes only between values; a row of a, b and c
      // becomes "a,b,c".
      boolean first = true;
      for (int i = 0; i < export.getData().length; i++) {
        for (Object value : export.getData()[i]) {
          if (first) {
            first = false;
          } else {
            writer.write(COMMER);
          }
          writer.write(SQLUtils.fieldToString(value));
        }
        writer.newLine();
        first = true;
      }
      // The writer is closed only on success; after an exception it stays open and false is
      // returned.
      writer.close();
      return true;
    } catch (CacheException ce) {
      LogUtils.logException(ce);
    } catch (IOException e) {
      LogUtils.logException(e);
    }
    return false;
  }

}
