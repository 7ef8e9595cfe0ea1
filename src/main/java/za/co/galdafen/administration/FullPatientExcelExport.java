/*
 * Writes patient rows into an .xls workbook with Apache POI HSSF, one string cell per value, under
 * a fixed 29-column header. setResults must be called before export, since export reads the rows
 * from that field. export opens the output file, builds every sheet in memory, and only then
 * writes the workbook and closes the stream; getColumnHeaders puts the header in row 0 of each new
 * sheet. Long result sets spill onto further sheets so no sheet grows past the HSSF row limit.
 */
package za.co.galdafen.administration;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class FullPatientExcelExport {

  private Object[][] results;
  private String fileName;

  /**
   * One width per header column, in the same order as getColumnHeaders; POI measures widths in
   * 1/256ths of a character, so 7000 is about 27 characters. Each row must hold at most 29 values,
   * or the width lookup indexes past this array.
   */
  final short[] colWidths = new short[] { 7000, // surname
      7000, // first name
      2000, // initials
      2000, // title
      2000, // gender
      3500, // id no.
      3000, // dob
      3000, // acc no.
      7000, // acc name
      3000, // file ref
      6000, // res add 1
      6000, // res add 2
      5000, // res city
      1400, // code
      3000, // hometel
      3000, // worktel
      3000, // cell
      3000, // fax
      7000, // email
      6000, // post add 1
      6000, // post add 2
      5000, // post city
      1400, // postcode
      5000, // scheme
      5000, // plan
      5000, // opt
      2000, // depno
      4000, // memno
      3000 }; // ptnt key

  public FullPatientExcelExport(String file) {
    this.fileName = file;
  }

  public void setResults(Object[][] results) {
    this.results = results;
  }

  public void export() throws IOException {
    // The file is created or truncated here, before any rows are built.
    FileOutputStream out = new FileOutputStream(fileName);

    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet sheet = null;
    // One shared style for every data cell; the "#,##0.0" format does not change what is shown,
    // because every value is stored as a string.
    HSSFCellStyle cellStyle = wb.createCellStyle();
    HSSFDataFormat format = wb.createDataFormat();
    // HSSF fonts
    HSSFFont font = wb.createFont();
    font.setFontHeightInPoints((short) 8);
    font.setColor((short) 39);
    font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);

    cellStyle.setFont(font);
    cellStyle.setDataFormat(format.getFormat("#,##0.0"));

    sheet = wb.createSheet();

    getColumnHeaders(sheet);

    int maxRows = 65000; // Used to generate multiple sheets for large data sets.
    // Row 0 holds the header on every sheet, so data starts at row 1.
    int rowCount = 1; // We've already added headers so start from 1

    for (int i = 0; i < results.length; i++) {
      Object[] rowObj = results[i];
      HSSFRow row = sheet.createRow(rowCount);

      for (int j = 0; j < rowObj.length; j++) {
        HSSFCell cell = row.createCell(j);
        cell.setCellStyle(cellStyle);
        cell.setCellType(HSSFCell.CELL_TYPE_STRING);
        // Nulls become empty cells and everything else is stored via toString, so numbers and
        // dates appear as text.
        cell.setCellValue(rowObj[j] == null ? "" : rowObj[j].toString());

        // set the width for each column
        sheet.setColumnWidth(j, colWidths[j]);
      }
      rowCount++;
      // With maxRows at 65000 the counter reaches 65000 right after data row 64999 is written, so
      // each sheet holds 64999 data rows plus its header before a new sheet starts again at row 1,
      // below the 65536-row limit of the .xls format.
      if (rowCount > 0 && (rowCount % maxRows) == 0) {

        // create new worksheet
        sheet = wb.createSheet();

        // set variables back to begining
        rowCount = 1;

        getColumnHeaders(sheet);
      }
    }

    wb.write(out);
    out.close();
  }

  private void getColumnHeaders(HSSFSheet sheet) {
    // "Code" appears twice, once after the residential city and once after the postal city.
    final String[] colNames = new String[] { "Surname",
                                             "First Name",
                                             "Initials",
                                             "Title",
                                             "Gender",
                                             "ID Number",
                                             "Date of Birth",
                                             "Account No",
                                             "Account Name",
                                             "File Ref",
                                             "Res Street 1",
                                             "Res Street 2",
                                             "Res City",
                                             "Code",
                                             "Home Tel",
                                             "Work Tel",
                                             "Cell",
                                             "Fax",
                                             "Email",
                                             "Postal Addr 1",
                                             "Postal Addr 2",
                                             "Postal City",
                                             "Code",
                                             "Scheme",
                                             "Plan",
                                             "Option",
                                             "Dep No",
                                             "Membership No",
                                             "Patient Key" };

    // write the header row
    HSSFRow headerRow = sheet.createRow(0);

    for (int j = 0; j < colNames.length; j++) {
      HSSFCell cell = headerRow.createCell(j);
      cell.setCellType(HSSFCell.CELL_TYPE_STRING);
      cell.setCellValue(colNames[j]);
    }
  }
}
