/*
 * Specialises a procedure bill item for consultations. Only consultation procedures are accepted
 * and the quantity is always 1. The rule, contract rule and default price come from the bill's
 * medical aid option, place of service and date.
 */
package za.co.galdafen.billing;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Represents a Consultation Bill Item
 */
public class ConsultationBillItem extends ProcedureBillItem {

	public ConsultationBillItem(Bill bill) {
		super(bill);
	}
	
	public Procedure getConsultation() {
		return super.getProcedure();
	}
	
	public void setConsultation(Procedure consultation) {
		// This calls super.setProcedure, because the overridden setProcedure would loop back here.
		// A null argument throws NullPointerException.
		if(!consultation.isConsultation()) throw new IllegalArgumentException(Strings.getString("ConsultationBillItem.ProcedureNotConsultation"));
		super.setProcedure(consultation);
	}

	@Override
	public double getQuantity() {
		return 1d;
	}
	
	@Override
	public MedicalAidRule getRule() {
		return this.bill.getMedicalAidOption().getConsultationRule(this.bill.getPlaceOfService()); 
	}
	
	@Override
	public void setProcedure(Procedure procedure) {
		setConsultation(procedure);
	}
	
	@Override
	public ContractRule getContractRule() {
		if(procedure != null) {
			return ContractRule.getContractRule(bill.getMedicalAidOption(), bill.getPlaceOfService().ordinal(), getProcGroup(), bill.getDateOfService(), Practice.getInstance().getType().getDiscipline());
		}
		else {
			return null;
		}
	}
	
	private short getProcGroup() {
		String sql = Strings.formatString("Consultations.GetProcGroup",
				SQLUtils.valueToParam(Practice.getInstance().getType().getDiscipline()),
				SQLUtils.valueToParam(procedure.getCode()), 
				SQLUtils.valueToParam(this.bill.getDateOfService()));
		try {
			return SQLUtils.fieldToShort(CacheManager.executeScalar(sql));
		}
		catch(CacheException e) {
			// On a query failure the error is logged and group 0 is used for the contract rule
			// lookup.
			LogUtils.logException(e);
			return 0;
		}
	}
	
	@Override
	public double getDefaultPrice() {
		// NaN marks the price as not yet computed. If the consultation rule yields NaN or 0, the
		// superclass price is used and cached instead. For example, a rule price of 0 and a
		// superclass price of 150 gives 150, which later calls return directly.
		if(Double.isNaN(defaultPrice)) {
			defaultPrice = ((ConsultationRule)getRule()).getDefaultPrice(this);
		}
		if(Double.isNaN(defaultPrice) || defaultPrice == 0) {
			defaultPrice = super.getDefaultPrice();
		}
		return defaultPrice;
	}
	
	@Override
	public int getType() {
		return TYPE_CONSULTATION;
	}
}
