/*
 * Supplies one data row per account to the age analysis sub report. The first call to next runs
 * build, so the last-payment date and amount are loaded from the database before JasperReports
 * reads any fields. getFieldValue answers display flags from the shared AgeAnalysisSettings,
 * follows the account node's contactDetails and postalAddress edges for address and phone data,
 * and reads account notes from RTF files in the application's notes folder. buildParams passes the
 * connection and practice node on as report parameters.
 */
package za.co.galdafen.reports.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.reports.ReportDataSource;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.pelvito.INode;

/**
 * Object data source for the Age Analysis sub report of one account
 *
 * Takes a sql connection and builds data set to be returned to report
 *
 * When next is called return one row from the data set
 *
 */

public class AgeAnalysisSubReport extends ReportDataSource{

	private AgeAnalysisSettings ageAnalysisSettings;
	/**
	 * Set on the first call to next, so build runs once and only one row is produced.
	 */
	private boolean isBuilt = false;
	private Double lastPaidAmt;
	private Date lastPaidDate;
	private boolean shade;
	private INode account;
	private INode practice;
	private Connection connection;
	
	public AgeAnalysisSubReport(Connection connection, INode account, INode practice, AgeAnalysisSettings ageAnalysisSettings, Boolean shade){
		this.connection = connection;
		this.shade = shade;
		this.practice = practice;
		this.account = account;
		this.ageAnalysisSettings = ageAnalysisSettings;
	}
	
	@Override
	protected String getQueryString() {
		return null;
	}


	@Override
	public Object getFieldValue(JRField field) throws JRException {
		
		if (field.getName().equals("shade")){			
			return shade;
		}

		if (field.getName().equals("showAddress")){			
			return ageAnalysisSettings.isShowAddress();
		}

		if (field.getName().equals("showPhone")){			
			return ageAnalysisSettings.isShowPhone();
		}
		if (field.getName().equals("showLastPayment")){	
			return ageAnalysisSettings.isPrintPaymentDetails();
		}
		if (field.getName().equals("showAccountNotes")){	
			return ageAnalysisSettings.isShowAccountNotes();
		}
		
		if (field.getName().equals("showMedicalAid")){
			return ageAnalysisSettings.isShowMedAidDetails();
		}
		
		if (field.getName().equals("showOutstanding")){
			return false;
		}
						
		if (field.getName().equals("showFileRef")){	
			return ageAnalysisSettings.isShowFileRef();
		}

		// When the address column is switched off this branch is skipped and the method falls
		// through to its final null; the accountNotes field works the same way. Each address part
		// goes through Utils.coallesce with an empty-string fallback, then Utils.join with a
		// comma.
		if (field.getName().equals("address") && ageAnalysisSettings.isShowAddress()){
			INode address = account == null ? null : getAddress();
			String data = null;
			if (address != null){
				data = Utils.join(new String[] {
						Utils.coallesce((String) address.getValue("line1"), ""),
						Utils.coallesce((String) address.getValue("line2"), ""),
						Utils.coallesce((String) address.getValue("city"), ""),
						Utils.coallesce((String) address.getValue("postCode"), "")
				}, ",");							
			}
			return data;
		}

		if (field.getName().equals("account")){
			return account;
		}
		
		if (field.getName().equals("accountNotes") && ageAnalysisSettings.isShowAccountNotes()){
			return getNotes();
		}

		if (field.getName().equals("cell")){
			return getContactValue("cellNumber");
		}

		if (field.getName().equals("lastPaymentDate")){
			return lastPaidDate;
		}

		if (field.getName().equals("lastPaymentAmount")){
			return lastPaidAmt;
		}

		if (field.getName().equals("tel")){
			return getContactValue("tel1");
		}
		
		if (field.getName().equals("fileRef")){
			return account == null ? null : account.getValue("filingReference"); 
		}									

		return null;
	}

	/**
	 * Unchecked cast to the type the caller expects; returns null when there is no account or no
	 * contact-details edge.
	 */
	private <T> T getContactValue(String field){
		INode details = getContactDetails();
		return details == null ? null : (T) details.getValue(field);
	}

	private INode getContactDetails(){
		INode contactEdge = account == null ? null : account.getEdge("contactDetails");
		return contactEdge == null ? null : contactEdge.getEnd();
	}

	private INode getAddress(){
		INode details = getContactDetails();
		INode address = null;		
		if (details != null){
			INode addressEdge = details.getEdge("postalAddress");
			address = addressEdge == null ? null : addressEdge.getEnd();
		}
		return address;
	}

	/**
	 * Tries the file named by account number and practice id first, then the name based on
	 * accountId. A missing folder or file gives null. RTF content is parsed to plain text;
	 * whitespace-only text gives null and anything else is trimmed. Read errors other than a
	 * missing file are rethrown as JRException.
	 */
	private String getNotes() throws JRException{
		
		String contents = null;		
		final File notesDir = new File(Utils.getApplicationFolder(), "notes");
		if (notesDir.exists()){
			
			File f = new File(notesDir, getFileName());
			if (!f.exists()){
				f = new File(notesDir, getOldFileName());
			}

			try{
				if (f.exists()){
					try (final FileInputStream inputStream = new FileInputStream(f)) {

						final RTFEditorKit rtf = new RTFEditorKit();
						final Document styledDoc = rtf.createDefaultDocument();
					
						rtf.read(inputStream, styledDoc, 0);
						contents = styledDoc.getText(0, styledDoc.getLength());
					}
				}
			}catch(FileNotFoundException e){
				// Ignore				
			}catch(Exception e){
				throw new JRException(e);
			}
		}
		if (contents != null && contents.trim().length()==0) {
			return null;
		}
		return contents == null ? null : contents.trim();
	}

	private String getFileName(){
		// With no account the base name is "general"; practice must be non-null because its
		// practiceId is dereferenced.
		String fileBase = account == null ? ("general") : Utils.toString(account.getValue("number"));
		return fileBase + "."+practice.getValue("practiceId").toString() + ".notes";		
	}

	private String getOldFileName(){
		String fileBase = account == null ? ("general") : Long.toString(((Long)account.getValue("accountId")));
		return fileBase + ".notes";
	}
	
	@Override
	public boolean next() throws JRException {		
		boolean hasNext = false;

		if (!isBuilt){			
			hasNext = true;
			isBuilt = true;
			build();
		}

		return hasNext;
	}


	public void build() {
		checkParams();
				
		// The last-payment lookup runs only when payment details are requested and an account is
		// present; otherwise both fields stay null.
		if (ageAnalysisSettings.isPrintPaymentDetails() && account != null){
			
			Calendar cal = Calendar.getInstance();
			
			cal.setTime(ageAnalysisSettings.getSelectedPeriod());			

			// The query keeps trandate strictly before this value, so moving one day past the
			// selected period also counts payments dated on the selected day itself. The newest
			// match wins through the descending order and limit 1.
			cal.add(Calendar.DAY_OF_MONTH, 1);

			try (
				PreparedStatement lstPay = connection.prepareStatement(
					  "select t.trandate, t.amount"
					+ " from public.tran t"
					+ " where t.accountId = ?  and t.practiceId = ? and t.trantype = 2 and t.subtype = 4 and t.cancelled = false"
					+ " and trandate < ? order by trandate desc limit 1")) {
				lstPay.setLong(1, ((Long)account.getValue("accountId")).longValue());
				lstPay.setLong(2, ((Long)practice.getValue("practiceId")));
				lstPay.setDate(3, new java.sql.Date(cal.getTimeInMillis()));

				Object[][] res;
				try (ResultSet rs = lstPay.executeQuery()) {
					res = SQLUtils.resultToArray(rs);
				}
				if (res.length>0){
					lastPaidDate = SQLUtils.fieldToDate(res[0][0]);
					lastPaidAmt = SQLUtils.fieldToDecimal(res[0][1]);
				}

			} catch (Exception e) {
				// Failures are logged rather than rethrown, leaving the last-payment fields null
				// while the row is still produced.
				LogUtils.logException(e);
			}
		}
	}

	/**
	 * Creates the parameter map only if absent, then sets the two entries on every call.
	 */
	protected void buildParams(){
		if (parameters == null){
			parameters = new HashMap<String, Object>();
		}
		parameters.put("REPORT_CONNECTION", connection);
		parameters.put("practice", practice);
	}
	
}
