/*
 * Writes one account workbook and one patient workbook for bulk SMS, then reads both back with
 * POI. In each, the row with a null number must be left out and the other row kept, with its
 * number's spaces removed.
 */
package za.co.galdafen.administration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * Bulk SMS exports: a row without a cell number is skipped, the others are written.
 */
public class SMSExcelExportTest {

	@Test
	public void rowsWithoutANumberAreSkipped() throws Exception {
		File accounts = File.createTempFile("accounts", ".xls");
		File patients = File.createTempFile("patients", ".xls");
		// The first column holds the cell number; the null in the first row is what makes that row
		// skipped.
		new SMSAccountExcelExport(new Object[][] { { null, "A1", "NONE", "R1" },
				{ "082 123 4567", "A2", "SMITH", "R2" } }, accounts.getPath()).export();
		new SMSPatientExcelExport(new Object[][] { { null, "NONE", "N", "N", "MR", "M", "" },
				{ "082 123 4567", "SMITH", "JOHN", "J", "MR", "M", "" } }, patients.getPath()).export();
		for (File f : new File[] { accounts, patients }) {
			FileInputStream in = new FileInputStream(f);
			HSSFSheet sheet = new HSSFWorkbook(in).getSheetAt(0);
			in.close();
			// The last row index is 1, so only rows 0 and 1 exist and the single data row sits at
			// index 1.
			assertEquals(1, sheet.getLastRowNum());
			// "082 123 4567" is written without its spaces.
			assertEquals("0821234567", sheet.getRow(1).getCell(0).getStringCellValue());
			// The surname keeps its input column: index 2 in the account rows, index 1 in the
			// patient rows.
			assertEquals("SMITH", sheet.getRow(1).getCell(f == accounts ? 2 : 1).getStringCellValue());
			f.delete();
		}
	}
}
