/*
 * Supplies field values to a JasperReports stock adjustment report for a start and end date.
 * getQueryString formats a stored SQL template with both dates as SQL parameters. getFieldValue
 * reads the current row of the inherited records array and either returns a column directly or
 * derives a value from the Medicine looked up by that row's stock code. getDescription builds the
 * printed item name that both the stockItem and index fields use.
 */
package za.co.galdafen.stock.ui;

import java.util.Date;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.reporting.ReportDataSource;
import za.co.galdafen.utils.Utils;

class StockAdjustmentDataSource extends ReportDataSource {
	private Date startDate;
	private Date endDate;
	private static final String DISCONTINUED = " (Discontinued)";

	protected StockAdjustmentDataSource(Date startDate, Date endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	protected String getQueryString() {
		return za.co.galdafen.stock.Strings.formatString("StockAdjustmentReport.getQueryString",
				SQLUtils.valueToParam(startDate), SQLUtils
						.valueToParam(endDate));
	}

	@Override
	public Object getFieldValue(JRField field) throws JRException {

		// Row layout used below: 0 stock code, 1 description, 2 quantity, 3 date, 4 user.
		Object[] record = records[row];

		if (field.getName().equals("stockCode")) {
			return record[0];
		}

		if (field.getName().equals("qty")) {
			return record[2];
		}

		if (field.getName().equals("recDate")) {
			return record[3];
		}

		// Fields taken straight from the row return before this point, so the medicine lookup runs
		// only for fields that may need it; a CacheException is rethrown as JRException for the
		// report engine.
		try {
			Medicine medicine = Medicine.getMedicine((String) record[0]);

			if (field.getName().equals("stockItem")) {
				return getDescription((String) record[1], medicine);
			}

			if (field.getName().equals("index")) {
				String description = getDescription((String) record[1],
						medicine);
				if (description == null || description.length() == 0) {
					return null;
				}
				// The grouping index is the first character of the description, e.g. "ABC TABS"
				// gives "A"; an empty description gives null.
				return description.substring(0, 1);
			}

			if (field.getName().equals("user")) {
				return record[4];
			}

			// For an unknown stock code the code, quantity, date, description and user still
			// print, but value and any other field come out null.
			if (medicine == null) {
				return null;
			}

			if (field.getName().equals("value")) {
				// Value is quantity times cost per dispensing unit, with VAT then added by
				// Utils.addVAT; e.g. a cost of 100 for a pack size of 20 gives 5 per unit, so a
				// quantity of -4 gives -20 before VAT.
				double qty = SQLUtils.fieldToDouble(record[2]);
				double vatFactor = 0.0;
				double price = medicine.getCostPrice()
						/ medicine.getDispensingPackSize();
				return Utils.addVAT(qty * price);
			}

		} catch (CacheException ex) {
			throw new JRException(ex);
		}

		return null;
	}

	/**
	 * Uses the row's description, or the medicine's full name when that is empty, then appends a
	 * pack-size suffix and a discontinued marker.
	 */
	private String getDescription(String name, Medicine med) {
		String description = name;

		if (description == null || description.length() == 0) {
			if (med != null) {
				description = med.getFullName();
			}
		}

		// The pack suffix is added only for non-volume packs whose size is not 1, e.g. a size of
		// 30 adds its formatted value followed by PACK in brackets.
		if (med != null && med.getDispensingPackSize() != 1.0
				&& med.getVolumePackFlag() == 0) {
			description += " ("
					+ Utils.doubleToString(med.getDispensingPackSize())
					+ " PACK)";
		}

		if (med != null && med.isDiscontinued()) {
			description += DISCONTINUED;
		}

		return description;
	}
}
