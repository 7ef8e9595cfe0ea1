/*
 * Builds the template parameters for a workmen's compensation bill: employee number, accident
 * date, employer name and case number, taken from the bill's WCA details. When the bill has no
 * such details the returned map is empty rather than null.
 */
package za.co.galdafen.claims;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.WCABillDetails;
import za.co.galdafen.billing.WorkmansCompAClaim;
import za.co.galdafen.utils.Utils;

public class WcaClaimExtras implements ClaimExtras {

	@Override
	public Map<String, String> getParams(Bill bill) throws IOException {
		Map<String, String> params = new HashMap<String, String>();

		WCABillDetails billDetails = WCABillDetails.getWCABillDetails(bill);
		if (billDetails != null) {
			WorkmansCompAClaim wcaClaim = billDetails.getClaim();
			params.put("employee.number", wcaClaim.getEmployeeNumber());
			params.put("wca.accident.date",
					Utils.dateToString(wcaClaim.getDateOfAccident()));
			params.put("employer.name", wcaClaim.getEmployer()
				.getEmployerName());
			params.put("wca.casenumber", wcaClaim.getClaimRef());
		}

		return params;
	}

}
