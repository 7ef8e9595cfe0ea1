/*
 * Reads comma-delimited lines from a reader and drives an Importer through them, writing each
 * record to the database through CacheManager. The first line goes to checkValid to confirm the
 * file type. Each later line is split into fields and handed to formatFields, then either skipped
 * as a child record or looked up, inserted or updated, with updateChildren following each write.
 * done is called only after the last line, and any exception is logged and ends the import with
 * false; the reader is not closed here.
 */
package za.co.galdafen.administration;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.utils.DelimitedStringTokenizer;
import za.co.galdafen.utils.logging.LogUtils;

public class ImportManager {

  private BufferedReader reader;
  private Importer importer;

  public ImportManager(BufferedReader reader, Importer importer) {
    this.reader = reader;
    this.importer = importer;
  }

  public boolean importData() {
    try {
      boolean eof = false;
      String line = reader.readLine();
      // An empty file has no header to check, so the loop is skipped and done still runs, giving
      // true.
      if (line == null) {
        eof = true;
      } else {
        if (!importer.checkValid(line)) {
          Application.showValidationError("This is not a valid file for "
              + importer.getName());
          return false;
        }
      }
      while (!eof) {
        line = reader.readLine();
        if (line == null) {
          eof = true;
          break;
        }

        importer.formatFields(extractFields(line));
        // Child records get no lookup or write of their own here.
        if (importer.isChildRecord())
          continue;
        Object[][] exists = CacheManager.executeQuery(importer.getExistSQL());
        if (exists == null || exists.length <= 0) {
          // getInsertSQL is called twice, so it must return the same text each time; a null skips
          // the insert but updateChildren still runs.
          if (importer.getInsertSQL() != null)
            CacheManager.executeCommand(importer.getInsertSQL());
          importer.updateChildren();
        } else {
          // The importer decides from the existing rows whether to update; false leaves the record
          // and its children untouched.
          if (importer.getUpdate(exists)) {
            if (importer.getUpdateSQL() != null)
              CacheManager.executeCommand(importer.getUpdateSQL());
            importer.updateChildren();
          }
        }
      }
      importer.done();
      return true;
    } catch (FileNotFoundException e) {
      LogUtils.logException(e);
    } catch (CacheException ce) {
      LogUtils.logException(ce);
    } catch (IOException e) {
      LogUtils.logException(e);
    }
    return false;
  }

  private String[] extractFields(String line) {
    DelimitedStringTokenizer dst = new DelimitedStringTokenizer(line, ',');
    String nextToken = null;
    List<String> tokens = new ArrayList<String>();
    while ((nextToken = dst.getNextToken()) != null) {
      tokens.add(nextToken);
    }
    return tokens.toArray(new String[tokens.size()]);
  }

}
