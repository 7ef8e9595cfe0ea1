package za.co.galdafen.data;

import java.sql.Connection;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.utils.SQLUtils;

/**
 * Holds audit data for an event that affects allocations
 * 
 * Records all actions and holds audit data for allocation changes.
 * 
 */
class AllocationAudit {

	/**
	 * The single-character code, not the ordinal, is what gets written to the audit record.
	 */
	public static enum Action {
		INSERT('I'), UPDATE('U'), DELETE('D');

		private char code;

		public char getCode() {
			return code;
		}

		Action(char code) {
			this.code = code;
		}

	}

	/**
	 * The action that created the log
	 */
	private Action action;

	/**
	 * Id of allocation being affected
	 */
	private Long allocationId;

	/**
	 * Id of the source allocation.
	 */
	private Long srcid;

	/**
	 * allocation total amount
	 */
	private Double amount;

	/**
	 * allocated amount to medical aid
	 */
	private Double maAmount;

	/**
	 * allocated amount to patient
	 */
	private Double plAmount;

	/**
	 * amount before the action
	 */
	private Double oldAmount;

	/**
	 * medical aid amount before action
	 */
	private Double oldMaAmount;

	/**
	 * amount paid by patient before action
	 */
	private Double oldPlAmount;

	/**
	 * new amount after action
	 */
	private Double newAmount;

	/**
	 * new amount paid to medical aid
	 */
	private Double newMaAmount;

	/**
	 * amount paid by patient after action
	 */
	private Double newPlAmount;

	/**
	 * step in process calling an action.
	 */
	private Allocation.AllocationRefType refType;
	/**
	 * Identifies the record, of the kind given by refType, that triggered the action.
	 */
	private Long refId;

	/**
	 * userid of the user performing the action behind the event.
	 */
	private Long userid;

	public AllocationAudit() {

	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public Long getAllocationId() {
		return allocationId;
	}

	public void setAllocationId(Long allocationId) {
		this.allocationId = allocationId;
	}

	public Long getSrcid() {
		return srcid;
	}

	public void setSrcid(Long srcid) {
		this.srcid = srcid;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Double getMaAmount() {
		return maAmount;
	}

	public void setMaAmount(Double maAmount) {
		this.maAmount = maAmount;
	}

	public Double getPlAmount() {
		return plAmount;
	}

	public void setPlAmount(Double plAmount) {
		this.plAmount = plAmount;
	}

	public Double getOldAmount() {
		return oldAmount;
	}

	public void setOldAmount(Double oldAmount) {
		this.oldAmount = oldAmount;
	}

	public Double getOldMaAmount() {
		return oldMaAmount;
	}

	public void setOldMaAmount(Double oldMaAmount) {
		this.oldMaAmount = oldMaAmount;
	}

	public Double getOldPlAmount() {
		return oldPlAmount;
	}

	public void setOldPlAmount(Double oldPlAmount) {
		this.oldPlAmount = oldPlAmount;
	}

	public Double getNewAmount() {
		return newAmount;
	}

	public void setNewAmount(Double newAmount) {
		this.newAmount = newAmount;
	}

	public Double getNewMaAmount() {
		return newMaAmount;
	}

	public void setNewMaAmount(Double newMaAmount) {
		this.newMaAmount = newMaAmount;
	}

	public Double getNewPlAmount() {
		return newPlAmount;
	}

	public void setNewPlAmount(Double newPlAmount) {
		this.newPlAmount = newPlAmount;
	}

	public Allocation.AllocationRefType getRefType() {
		return refType;
	}

	public void setRefType(Allocation.AllocationRefType refType) {
		this.refType = refType;
	}
	
	public Long getRefId() {
		return refId;
	}
	public void setRefId(Long refId) {
		this.refId = refId;
	}
	public Long getUserid() {
		return userid;
	}

	public void setUserid(Long userid) {
		this.userid = userid;
	}

	/**
	 * Needs action and refType to be set, because both are dereferenced here. All the other fields
	 * are passed as they are and may be null.
	 */
	public void write(Connection connection) {
		CacheManager.executeCommand(connection, Strings.formatString("Allocation.Audit", SQLUtils.valueToParam(action.code), SQLUtils.valueToParam(allocationId), SQLUtils.valueToParam(srcid), SQLUtils.valueToParam(userid),
				SQLUtils.valueToParam(refType.ordinal()), SQLUtils.valueToParam(refId), SQLUtils.valueToParam(amount), SQLUtils.valueToParam(maAmount), SQLUtils.valueToParam(plAmount), SQLUtils.valueToParam(oldAmount), SQLUtils.valueToParam(oldMaAmount),
				SQLUtils.valueToParam(oldPlAmount), SQLUtils.valueToParam(newAmount), SQLUtils.valueToParam(newMaAmount), SQLUtils.valueToParam(newPlAmount)));
	}
}
