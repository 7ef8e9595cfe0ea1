/*
 * Writes query results to an .xls workbook with POI: one sheet named Sheet1 with a four-column
 * header, then one row per result whose first column parses as a phone number. Results with an
 * unparsable first column are dropped without leaving gaps, and the remaining columns are written
 * as text.
 */
package za.co.galdafen.administration;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import za.co.galdafen.utils.SQLUtils;

public class SMSAccountExcelExport {
	private Object[][] results;
	private String fileName;


	public SMSAccountExcelExport(Object[][] results, String fileName) {
		super();
		this.results = results;
		this.fileName = fileName;
	}

	public void export() throws IOException {

		String filenameforsave = fileName;
		// The output file is opened, which creates or truncates it, before any workbook content is
		// built.
		FileOutputStream fileOut = new FileOutputStream(filenameforsave);

		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = null;
		HSSFRow row = null;

		HSSFCellStyle cs = wb.createCellStyle();
		HSSFDataFormat df = wb.createDataFormat();
		HSSFFont font = wb.createFont();
		font.setFontHeightInPoints((short) 8);
		font.setColor((short) 39);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
		cs.setFont(font);
		cs.setDataFormat(df.getFormat("#,##0.0"));
		int sheetnum = 0;

		sheet = wb.createSheet();
		wb.setSheetName(sheetnum, "Sheet" + 1);

		// Print Column Headers

		row = sheet.createRow(0);
		HSSFCell cell = null;

		cell = row.createCell(0);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(new HSSFRichTextString("Cell Number"));
		cell = row.createCell(1);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(new HSSFRichTextString("Account No."));
		cell = row.createCell(2);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(new HSSFRichTextString("Account Name"));
		cell = row.createCell(3);
		cell.setCellType(HSSFCell.CELL_TYPE_STRING);
		cell.setCellValue(new HSSFRichTextString("Filing Ref"));
	
		// Data starts below the header row at index 0.
		int resultsRow = 1;
		for (int i = 0; i < results.length; i++) {
			// A null first column is skipped like any other invalid number.
			if (validPhoneNumber(results[i][0])) {
			row = sheet.createRow(resultsRow);

			cell = row.createCell(0);
			cell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
			cell.setCellStyle(cs);
			// Spaces are removed, so "082 555 1234" is stored as "0825551234".
			String c = results[i][0].toString().replaceAll("\\ ", "");
			cell.setCellValue(new HSSFRichTextString(c.replaceAll("\\,", "")));
			sheet.setColumnWidth(0, 5000);

			Object[] currentRow = results[i];
			// Every further column of the result is copied through SQLUtils.fieldToString, however
			// many there are, although only four columns have headers.
			for (int cnt = 1; cnt < currentRow.length; cnt++) {
				cell = row.createCell(cnt);
				cell.setCellStyle(cs);
				cell.setCellType(HSSFCell.CELL_TYPE_STRING);
				cell.setCellValue(new HSSFRichTextString(SQLUtils
						.fieldToString(currentRow[cnt])));
				sheet.setColumnWidth(cnt, 5000);
			}

			resultsRow++;
			}

		}

		wb.write(fileOut);
		fileOut.close();
	}

	private boolean validPhoneNumber(Object o) {
		if (o == null) {
			return false;
		}
		try {
			// Only spaces are stripped before parsing. Long.parseLong also accepts a leading + or
			// -, while letters, commas or dashes make the row invalid.
			Long.parseLong(o.toString().replaceAll("\\ ", ""));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
