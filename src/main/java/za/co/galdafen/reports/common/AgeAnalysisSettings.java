/*
 * Holds the option set for an age analysis report: scheme codes, many boolean switches for
 * filtering, grouping and which columns to show, a selected period date, a run date and a practice
 * id. setFromSettings fills most of these from a Settings store of control values. It turns the
 * three-way flagged-account choice into separate flags and turns a period radio choice into a date
 * counted back from today. Report code then reads the switches through the getters, isSubReport
 * decides whether per-account detail is needed, and getSettingsDescription turns the active
 * switches into header text.
 */
package za.co.galdafen.reports.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

public class AgeAnalysisSettings {

	/**
	 * Scheme codes from the "schemes" setting, each made by SQLUtils.fieldToString; stays null if
	 * that setting was never present.
	 */
	private String[] schemeCodes;
	private boolean isDetailed;
	private boolean isPrintFlaggedAccounts;
	private boolean isPrintCompanyAccounts;
	private boolean isPrintPaymentDetails;
	private boolean isAccountNoOrder;
	private boolean isCreditBalancesOnly;
	private boolean isByDoctor;
	private boolean isShowAddress;
	private boolean isShowPhone;
	private boolean isShowMedAidDetails;
	private boolean isShowFileRef;
	private boolean isByScheme;
	private boolean isByPlan;
	private boolean isByOption;
	private boolean isByStatus;
	private boolean isMedAid;
	private boolean isAccount;
	private boolean isIncludeWCA;
	/**
	 * Cut-off date of the chosen ageing period, read and written through getSelectedPeriod and
	 * setSelectedPeriod.
	 */
	private Date firstPeriodTo;
	private boolean cancelled;
	private boolean isByAccount;
	private boolean isWCAReport;
	private Date runDate;
	/**
	 * Together with isOnlyFlaggedAccounts and isPrintFlaggedAccounts this encodes one three-way
	 * choice; setFromSettings sets at most one of the three to true.
	 */
	private boolean isExcludeFlaggedAccounts;
	private boolean isOnlyFlaggedAccounts;
	private boolean isExcludeCompanyAccounts;
	private boolean isOnlyCompanyAccounts;
	private boolean isShowAccountNotes;
	private boolean isOrderedByMedAid;
	private boolean groupByDoctorFirst;
	/**
	 * Boxed, so getPracticeId returns null until setPracticeId is called.
	 */
	private Long practiceId;
	
	public boolean isExcludeFlaggedAccounts() {
		return isExcludeFlaggedAccounts;
	}
	public void setExcludeFlaggedAccounts(boolean isExcludeFlaggedAccounts) {
		this.isExcludeFlaggedAccounts = isExcludeFlaggedAccounts;
	}
	public boolean isOnlyFlaggedAccounts() {
		return isOnlyFlaggedAccounts;
	}
	public void setOnlyFlaggedAccounts(boolean isOnlyFlaggedAccounts) {
		this.isOnlyFlaggedAccounts = isOnlyFlaggedAccounts;
	}
	public void setPrintFlaggedAccounts(boolean isPrintFlaggedAccounts) {
		this.isPrintFlaggedAccounts = isPrintFlaggedAccounts;
	}
	public boolean isExcludeCompanyAccounts() {
		return isExcludeCompanyAccounts;
	}
	public void setExcludeCompanyAccounts(boolean isExcludeCompanyAccounts) {
		this.isExcludeCompanyAccounts = isExcludeCompanyAccounts;
	}
	public boolean isOnlyCompanyAccounts() {
		return isOnlyCompanyAccounts;
	}
	public void setOnlyCompanyAccounts(boolean isOnlyCompanyAccounts) {
		this.isOnlyCompanyAccounts = isOnlyCompanyAccounts;
	}
	public void setPrintCompanyAccounts(boolean isPrintCompanyAccounts) {
		this.isPrintCompanyAccounts = isPrintCompanyAccounts;
	}
	public void setPrintPaymentDetails(boolean isPrintPaymentDetails) {
		this.isPrintPaymentDetails = isPrintPaymentDetails;
	}
	public void setAccountNoOrder(boolean isAccountNoOrder) {
		this.isAccountNoOrder = isAccountNoOrder;
	}
	public void setCreditBalancesOnly(boolean isCreditBalancesOnly) {
		this.isCreditBalancesOnly = isCreditBalancesOnly;
	}
	public void setByDoctor(boolean isByDoctor) {
		this.isByDoctor = isByDoctor;
	}
	public void setShowAddress(boolean isShowAddress) {
		this.isShowAddress = isShowAddress;
	}
	public void setShowPhone(boolean isShowPhone) {
		this.isShowPhone = isShowPhone;
	}
	public void setShowMedAidDetails(boolean isShowMedAidDetails) {
		this.isShowMedAidDetails = isShowMedAidDetails;
	}
	public void setShowFileRef(boolean isShowFileRef) {
		this.isShowFileRef = isShowFileRef;
	}
	public void setByScheme(boolean isByScheme) {
		this.isByScheme = isByScheme;
	}
	public void setByPlan(boolean isByPlan) {
		this.isByPlan = isByPlan;
	}
	public void setByOption(boolean isByOption) {
		this.isByOption = isByOption;
	}
	public void setByStatus(boolean isByStatus) {
		this.isByStatus = isByStatus;
	}
	public void setMedAid(boolean isMedAid) {
		this.isMedAid = isMedAid;
	}
	public void setAccount(boolean isAccount) {
		this.isAccount = isAccount;
	}
	public void setIncludeWCA(boolean isIncludeWCA) {
		this.isIncludeWCA = isIncludeWCA;
	}
	public void setSelectedPeriod(Date selectedPeriod) {
		this.firstPeriodTo = selectedPeriod;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	public void setByAccount(boolean isByAccount) {
		this.isByAccount = isByAccount;
	}
	public void setWCAReport(boolean isWCAReport) {
		this.isWCAReport = isWCAReport;
	}
	public void setRunDate(Date runDate) {
		this.runDate = runDate;
	}
	public String[] getSchemes() {
		return schemeCodes;
	}
	public void setSchemes(String[] schemes) {
		this.schemeCodes = schemes;
	}
	public void setGroupByDoctorFirst(boolean groupByDoctorFirst) {
		this.groupByDoctorFirst = groupByDoctorFirst;
	}

	public boolean isDetailed() {
		return isDetailed;
	}

	public void setDetailed(boolean isDetailed) {
		this.isDetailed = isDetailed;
	}

	public void setOrderByMedAid(boolean isOrderedByMedAid) {
		this.isOrderedByMedAid = isOrderedByMedAid;
	}

	public boolean isOrderByMedAid() {
		return isOrderedByMedAid;
	}

	public boolean isPrintFlaggedAccounts() {
		return isPrintFlaggedAccounts;
	}

	public boolean isPrintPaymentDetails() {
		return isPrintPaymentDetails;
	}

	public boolean isAccountNoOrder() {
		return isAccountNoOrder;
	}

	public boolean isCreditBalancesOnly() {
		return isCreditBalancesOnly;
	}

	public boolean isByDoctor() {
		return isByDoctor;
	}

	public boolean isShowAddress() {
		return isShowAddress;
	}

	public boolean isShowPhone() {
		return isShowPhone;
	}
	
	public boolean isShowAccountNotes() {
		return isShowAccountNotes;
	}

	public void setShowAccountNotes(boolean isShowAccountNotes) {
		this.isShowAccountNotes = isShowAccountNotes;		
	}
	

	public boolean isShowMedAidDetails() {
		return isShowMedAidDetails;
	}

	public boolean isShowFileRef() {
		return isShowFileRef;
	}

	public boolean isByScheme() {
		return isByScheme;
	}

	public boolean isByPlan() {
		return isByPlan;
	}

	public boolean isByOption() {
		return isByOption;
	}

	public boolean isByStatus() {
		return isByStatus;
	}

	public boolean isMedAid() {
		return isMedAid;
	}

	public boolean isAccount() {
		return isAccount;
	}

	public boolean isIncludeWCA() {
		return isIncludeWCA;
	}

	public boolean isPrintCompanyAccounts() {
		return isPrintCompanyAccounts;
	}

	/**
	 * Returns firstPeriodTo passed through Utils.cloneDate; AgeAnalysisSubReport adds one day to
	 * this value to get its last-payment cut-off.
	 */
	public Date getSelectedPeriod() {
		return Utils.cloneDate(firstPeriodTo);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isByAccount() {
		return isByAccount;
	}

	public boolean isWCAReport() {
		return isWCAReport;
	}
	
	public boolean isGroupByDoctorFirst() {
		return groupByDoctorFirst;
	}	

	public Date getRunDate() {
		return runDate;
	}
	
	/**
	 * True when at least one per-account detail is switched on: address, account notes, phone,
	 * file reference or last-payment details. Medical aid details alone do not make this true.
	 */
	public Boolean isSubReport(){		
		return isShowAddress || isShowAccountNotes || isShowPhone || isShowAddress || isShowFileRef || isPrintPaymentDetails; 
	}

	public Long getPracticeId() {
		return practiceId;
	}

	/**
	 * Takes a primitive, so once a practice id is set it cannot be put back to null through this
	 * method.
	 */
	public void setPracticeId(long practiceId) {
		this.practiceId = practiceId;
	}

	/**
	 * A null settings leaves every field untouched, and the loop body runs at most once because it
	 * ends in break. Fields not read here, such as isDetailed, the company-account flags,
	 * cancelled, the run date and the practice id, keep whatever they held before.
	 */
	public void setFromSettings(Settings settings){

		while (settings != null){

			// Three-way flagged-account choice: 0 excludes flagged accounts, 1 prints them, 2
			// prints only flagged accounts; any other value leaves all three flags false.
			int flaggedStatus = settings.getInt("printFlaggedCheck");
			
			setPrintFlaggedAccounts(flaggedStatus == 1);
			setPrintPaymentDetails(settings.getBoolean("paymentDetailsCheck"));
			setAccountNoOrder(settings.getBoolean("accNoRadio"));
			setCreditBalancesOnly(settings.getBoolean("creditBalancesCheck"));
			setShowAddress(settings.getBoolean("addressCheck"));
			setShowPhone(settings.getBoolean("phoneCheck"));
			setShowFileRef(settings.getBoolean("fileRefCheck"));
			setIncludeWCA(settings.getBoolean("includeWCACheck"));
			setExcludeFlaggedAccounts(flaggedStatus == 0);
			setOnlyFlaggedAccounts(flaggedStatus == 2);
			setShowAccountNotes(settings.getBoolean("accountNotesCheck"));
			setOrderByMedAid(settings.getBoolean("isOrderedByMedAidCheckBox"));
			// Patient-liable and on-claim amounts are switched on whatever the settings say, so
			// getSettingsDescription lists both of those lines after this call.
			setAccount(true);
			setMedAid(true);
			setByDoctor(settings.getBoolean("byDoctorCheck"));
			setByScheme(settings.getBoolean("schemeRadio"));
			setByPlan(settings.getBoolean("planRadio"));
			setByOption(settings.getBoolean("optionRadio"));
			setByStatus(settings.getBoolean("byStatusCheck"));
			
			// Only replaces the scheme list when the setting is present; a missing list keeps the
			// previous codes. Elements are converted in list order, and an empty list gives an
			// empty array.
			ArrayList<Object> schemes = settings.getArrayList("schemes");
			if (schemes != null){
				String[] schemeCodes = new String[schemes.size()];
				int pos = 0;
				for (Object schemeCode : schemes){
					schemeCodes[pos] = SQLUtils.fieldToString(schemeCode);
					pos++;
				}
				setSchemes(schemeCodes);
			}

			setGroupByDoctorFirst(settings.getBoolean("groupingByDoctorFirst"));

			setOrderByMedAid(settings.getBoolean("isOrderedByMedAidCheckBox"));

			// Starts from today with the time cut off by Utils.getDatePortion, then steps back by
			// the chosen period; the first checked radio in the order 30, 60, 90, 120 wins. With
			// the 90-day radio the stored period is the start of today minus 90 days; with no
			// period radio checked it is the start of today.
			Calendar startDateCal = Calendar.getInstance();
			startDateCal.setTime(Utils.getDatePortion(startDateCal.getTime()));
			if (settings.getBoolean("period30Radio")){
				startDateCal.add(Calendar.DAY_OF_MONTH, -30);
			}else if (settings.getBoolean("period60Radio")){
				startDateCal.add(Calendar.DAY_OF_MONTH, -60);
			}else if (settings.getBoolean("period90Radio")){
				startDateCal.add(Calendar.DAY_OF_MONTH, -90);
			}else if (settings.getBoolean("period120Radio")){
				startDateCal.add(Calendar.DAY_OF_MONTH, -120);
			}

			setSelectedPeriod(startDateCal.getTime());
			break;
		}
	}
	
	/**
	 * Builds newline-ended lines, reporting period first, then one line per active switch in a
	 * fixed order, and concatenates them. The date shown comes from the startDate argument, not
	 * from the stored selected period. The workman's compensation line always appears, as either
	 * included or excluded.
	 */
	public String getSettingsDescription(Date startDate) {
		
		// Pattern gives a two-digit day, the abbreviated month name in the default locale and a
		// four-digit year, joined by hyphens.
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
		String desc = "";
		ArrayList<String> descs = new ArrayList<String>();
		
		synchronized(df){
			descs.add("Reporting Period " + df.format(startDate)+"\n");
		}
		
		if (isAccountNoOrder()){
			descs.add("Account Number Order\n");
		}
		
		if (isOnlyFlaggedAccounts()){
			descs.add("Only Flagged Accounts\n");
		}
		
		if (isExcludeFlaggedAccounts()){
			descs.add("Flagged Accounts Excluded\n");
		}
		
		if (isOnlyCompanyAccounts()){
			descs.add("Only Company Accounts\n");
		}
		
		if (isExcludeCompanyAccounts()){
			descs.add("Company Accounts Excluded\n");
		}										
		
		if (isIncludeWCA()){
			descs.add("Workmans Compensation Included\n");
		}else{
			descs.add("Workmans Compensation Excluded\n");
		}
								
		if (isByScheme()){
			descs.add("By Scheme\n");
		}
		
		if (isByPlan()){
			descs.add("By Plan\n");
		}
		
		if (isByOption()){
			descs.add("By Option\n");
		}

		if (isCreditBalancesOnly()){
			descs.add("Credit Balances Only\n");
		}													

		if (isAccount()){
			descs.add("Show Patient Liable Amounts\n");
		}
		if (isMedAid()){
			descs.add("Show On Claim Amounts\n");
		}
		
		for (String d : descs){
			desc += d;
		}
		
		return desc;
	}	
		
	/**
	 * Lists the fields as name-value pairs; the selected period is printed as the raw Date, and
	 * isSubReport is computed at the time of the call.
	 */
	@Override
	public String toString() {
		return "isDetailed "+isDetailed  + " isSubReport "+isSubReport() + " isPrintFlaggedAccounts " + isPrintFlaggedAccounts + " isPrintCompanyAccounts " + isPrintCompanyAccounts
				+ " isPrintPaymentDetails " + isPrintPaymentDetails + " isAccountNoOrder " + isAccountNoOrder + " isCreditBalancesOnly " + isCreditBalancesOnly + " isByDoctor " + isByDoctor
				+ " isShowAddress " + isShowAddress + " isShowPhone " + isShowPhone + " isShowMedAidDetails " + isShowMedAidDetails + " isShowFileRef " + isShowFileRef + " isByScheme "
				+ isByScheme + " isByPlan " + isByPlan + " isByOption " + isByOption + " isByStatus " + isByStatus + " isMedAid " + isMedAid + " isAccount " + isAccount + " isIncludeWCA "
				+ isIncludeWCA + " selectedPeriod " + firstPeriodTo + " cancelled " + cancelled + " isByAccount " + isByAccount + " isWCAReport " + isWCAReport + " runDate " + runDate
				+ " isExcludeFlaggedAccounts " + isExcludeFlaggedAccounts + " isOnlyFlaggedAccounts " + isOnlyFlaggedAccounts + " isExcludeCompanyAccounts " + isExcludeCompanyAccounts
				+ " isOnlyCompanyAccounts " + isOnlyCompanyAccounts + " isShowAccountNotes "+isShowAccountNotes + " isOrderedByMedAid "+isOrderedByMedAid+ " groupByDoctorFirst "+groupByDoctorFirst;
	}
	
}
