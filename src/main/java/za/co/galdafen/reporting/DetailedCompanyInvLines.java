/*
 * Supplies the line items of one bill as report rows. Bill-wide fields, such as the diagnosis, the
 * treating doctor and a count given by the caller, repeat on every row. The items are taken from
 * the bill on the first call to next rather than from a query.
 */
package za.co.galdafen.reporting;

import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;

public class DetailedCompanyInvLines extends ReportDataSource {
	
	List<BillItem> billItems;
	Bill bill;
	int count;

	public DetailedCompanyInvLines(Bill bill, int count) {
		this.bill = bill;
		this.count = count;
	}

	public boolean next() throws JRException {
		// build runs only once, the first time rows are requested.
		if (billItems == null) {
			build();
		}
		/* Proceed to next row. */
		row++;
		/* Ensure there are more rows like this. */
		if (row < billItems.size()) {
			return true;
		}
		return false;
	}

	public Object getFieldValue(JRField field) throws JRException {
		if (field.getName().equals("diagnosis")) {
			return  (bill.getPrimaryDiagnosis() == null) ? 
					"" : bill.getPrimaryDiagnosis().getFullCode();
		}
		if (field.getName().equals("trtDr")) {
			if (bill.getDoctor() != null) {
				return bill.getDoctor().getName();
			} else {
				// A bill without a doctor shows Practice as the treating doctor.
				return "Practice";
			}
		}
		if (field.getName().equals("count")) {
			// count is the value passed to the constructor and is the same for every row.
			return count;
		}
		if (field.getName().equals("code")) {
			return billItems.get(row).getCode();
		}
		if (field.getName().equals("description")) {
			return billItems.get(row).getDescription();
		}
		if (field.getName().equals("qty")) {
			return billItems.get(row).getQuantity();
		}
		if (field.getName().equals("amt")) {
			return billItems.get(row).getPrice();
		}
		return null;
	}

	@Override
	protected String getQueryString() {
		// No query is used; the rows come from the bill itself through build.
		return null;
	}

	@Override
	public void build() {
		billItems = bill.getAllBillItems();
	}

}
