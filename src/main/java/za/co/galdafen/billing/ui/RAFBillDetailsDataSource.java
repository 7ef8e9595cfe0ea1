/*
 * Feeds one RoadAccidentFundBillDetails to a JasperReports report as a data source with a single
 * record. next alternates true and false, so the report reads one row. getFieldValue maps each
 * field name to a value from the claim, its legal representative or the representative's address.
 * It returns null when any of these is absent or when the field name is not known.
 */
package za.co.galdafen.billing.ui;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.LegalRepresentative;
import za.co.galdafen.billing.RoadAccidentFundBillDetails;
import za.co.galdafen.billing.RoadAccidentFundClaim;
import za.co.galdafen.common.Address;

public class RAFBillDetailsDataSource implements JRDataSource {

	private RoadAccidentFundBillDetails details;
	/**
	 * Starts false, so the first next returns true and the second returns false. The flag is then
	 * back at false, so a later reading pass would see one record again.
	 */
	private boolean printed = false;

	public RAFBillDetailsDataSource(RoadAccidentFundBillDetails details) {
		this.details = details;
	}

	// Alternates on each call, so the report sees exactly one record
	public boolean next() throws JRException {
		return printed = !printed;
	}

	/**
	 * The claim and the representative are looked up again on every call. A missing claim makes
	 * every field null.
	 */
	public Object getFieldValue(JRField jrField) throws JRException {
		RoadAccidentFundClaim claim = details.getClaim();
		LegalRepresentative representative = claim == null ? null : claim.getLegalRepresentative();

		if (jrField.getName().equals("claimRef")) {
			return claim == null ? null : claim.getClaimRef();
		} else if (jrField.getName().equals("accidentDate")) {
			return claim == null ? null : claim.getDateOfAccident();
		} else if (jrField.getName().equals("name")) {
			return representative == null ? null : representative.getName();
		} else if (jrField.getName().equals("docketNo")) {
			return claim == null ? null : claim.getDocketNo();
		}

		// The address is only looked up for names that none of the claim or representative fields
		// above matched.
		Address address = representative == null ? null : representative.getAddress();

		if (jrField.getName().equals("addr1")) {
			return address == null ? null : address.getLine1();
		} else if (jrField.getName().equals("addr2")) {
			return address == null ? null : address.getLine2();
		} else if (jrField.getName().equals("city")) {
			return address == null ? null : address.getCity();
		} else if (jrField.getName().equals("postCode")) {
			return address == null ? null : address.getPostCode();
		} else if (jrField.getName().equals("email")) {
			return representative == null ? null : representative.getEmail();
		} else if (jrField.getName().equals("tel")) {
			return representative == null ? null : representative.getTelNumber();
		} else if (jrField.getName().equals("cell")) {
			return representative == null ? null : representative.getCellNumber();
		} else if (jrField.getName().equals("fax")) {
			return representative == null ? null : representative.getFaxNumber();
		}

		if (jrField.getName().equals("injuryDetails")) {
			return claim == null ? null : claim.getDetailsOfInjury();
		} else if (jrField.getName().equals("station")) {
			return claim == null ? null : claim.getPoliceStation();
		}

		// Unknown field names return null rather than raising a JRException.
		return null;
	}

}
