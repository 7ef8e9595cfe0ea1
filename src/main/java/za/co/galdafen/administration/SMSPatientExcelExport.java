/*
 * Exports patient query results to an .xls workbook with POI. Each sheet gets a seven-column
 * header, followed by one row per result whose first column parses as a phone number once spaces
 * are removed. The other columns are written with toString, and nulls become empty strings. When a
 * sheet reaches its row cap, a new sheet with its own header is started, so a large result spreads
 * over several sheets.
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

public class SMSPatientExcelExport {
	private Object[][] results;
	private String fileName;


	public SMSPatientExcelExport(Object[][] patientResults, String filename) {
		super();
		this.results = patientResults;
		this.fileName = filename;
	}

	public void export() throws IOException {

		// A null name is reported as an IOException before any file is created.
		if (this.fileName == null) {
			throw new IOException("Filename cannot be null");
		}

		String filenameforsave = fileName;
		FileOutputStream fileOut = new FileOutputStream(filenameforsave);

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = null;

		HSSFCellStyle cs = wb.createCellStyle();
		HSSFDataFormat df = wb.createDataFormat();
		HSSFFont font = wb.createFont();
		font.setFontHeightInPoints((short) 8);
		font.setColor((short) 39);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
		cs.setFont(font);
		cs.setDataFormat(df.getFormat("#,##0.0"));

		// Row cap per sheet, kept below the .xls limit of 65536 rows.
		final int maxRowCount = 65000;

		sheet = wb.createSheet();
		printColumnHeaders(sheet);

		int resultsRow = 1;
		for (int i = 0; i < results.length; i++) {
			if (validPhoneNumber(results[i][0])) {
				HSSFRow row = sheet.createRow(resultsRow);

				HSSFCell cell = row.createCell((short) 0);
				cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
				cell.setCellStyle(cs);
				String c = results[i][0].toString().replaceAll("\\ ", "");
				cell.setCellValue(c.replaceAll("\\,", ""));
				sheet.setColumnWidth((short) 0, (short) (5000));

				Object[] currentRow = results[i];
				// Result columns 1 to 6 fall under the headers Surname to Date of Birth; any
				// columns after that are written without a header.
				for (int cnt = 1; cnt < currentRow.length; cnt++) {
					cell = row.createCell((short) cnt);
					cell.setCellStyle(cs);
					cell.setCellType(HSSFCell.CELL_TYPE_STRING);
					if (currentRow[cnt] != null) {
						cell.setCellValue(currentRow[cnt].toString());
					} else {
						cell.setCellValue("");
					}
					sheet.setColumnWidth((short) cnt, (short) (5000));
				}

				resultsRow++;
				// start a new sheet when the current one is full
				if (resultsRow > 0 && resultsRow % maxRowCount == 0) {
					sheet = wb.createSheet();
					printColumnHeaders(sheet);
					resultsRow = 1;
				}
			}
		}

		wb.write(fileOut);
		fileOut.close();
	}

	private void printColumnHeaders(HSSFSheet sheet) {
		HSSFRow row = sheet.createRow((short) 0);
		HSSFCell cell = null;

		cell = row.createCell((short) 0);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue("Cell Number");
		cell = row.createCell((short) 1);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue("Surname");
		cell = row.createCell((short) 2);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue("First Name");
		cell = row.createCell((short) 3);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue("Initials");
		cell = row.createCell((short) 4);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue("Title");
		cell = row.createCell((short) 5);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue("Gender");
		cell = row.createCell((short) 6);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue("Date of Birth");

	}

	/**
	 * A null value, or one that does not parse as a long once spaces are removed, causes the row
	 * to be skipped.
	 */
	private boolean validPhoneNumber(Object o) {
		if (o == null) {
			return false;
		}
		try {
			Long.parseLong(o.toString().replaceAll("\\ ", ""));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
