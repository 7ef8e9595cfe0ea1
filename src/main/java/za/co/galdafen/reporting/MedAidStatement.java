package za.co.galdafen.reporting;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JRException;

import za.co.galdafen.account.Account;
import za.co.galdafen.common.Address;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.reports.JasperDocument;

/**
 * MedAidStatement extends JasperDocument and 
 * encapsulates the report object and the MedAidStatementDataSource.
 * It will accept account references if reprinting an invoice.
 */
 public class MedAidStatement extends JasperDocument
 {
    private Scheme scheme;
    private Account account;
    private boolean outstanding, onlyUnsupported;

	 /**
     * Builds the report
     */
    public void buildReport() throws JRException, FileNotFoundException 
    {
        if (dataSource == null) {
        	dataSource = new MedAidStatementDataSource(scheme, account, outstanding, onlyUnsupported);
        	((MedAidStatementDataSource)dataSource).build();
        }
        super.buildReport();
    }	
	
	/**
	 * Constructor builds from scheme, account, outstanding and onlyUnsupported
	 * @param scheme Scheme for which the statement is built.
	 * @param account Account identifies which patient for reprint or null.
	 * @param outstanding must an invoice number be found.
	 * @param onlyUnsupported print only unsupported bills(claims)
	 */
	public MedAidStatement(Scheme scheme, Account account, 
		boolean outstanding, boolean onlyUnsupported)
	{
		super("Medical Aid Statement", "reports/MedAidStatement.jasper");
		this.scheme = scheme;
		this.account = account;
		this.outstanding = outstanding;
		this.onlyUnsupported = onlyUnsupported;
		parms = new HashMap();
		Practice prac = Practice.getInstance();
		Address pracAddr = prac.getAddress();
		parms.put("schemeName", scheme.getName());
		parms.put("reportDate", (new Date()));
		parms.put("pracNo", prac.getNumber());
		parms.put("pracName", prac.getName());
		parms.put("practiceAddr1", pracAddr.getLine1());
		parms.put("practiceAddr2", pracAddr.getLine2());
		parms.put("practiceCity", pracAddr.getCity());
		parms.put("practicePCode", pracAddr.getPostCode());
		parms.put("practiceTel", prac.getTelNumber());
		parms.put("practiceFax", prac.getFax());
		parms.put("practiceVatReg", prac.getVatNumber());
		parms.put("adminTel", prac.getAdminTelNumber());
		parms.put("bankDetails", prac.getBankDetails());
		parms.put("practiceEmail", prac.getEmail());
		String accNo = null;
		// This account number is shown as SUSPENSE instead of the number.
		if (account != null && account.getNumber() == -9999999L) {
			accNo = "SUSPENSE";
		} else {
			accNo = (account==null?null:(account.getNumber()+""));
		}
		parms.put("accNo", accNo);
		parms.put("accName", (account==null?null:account.getName()));
		parms.put("fileRef", (account==null?null:account.getFilingReference()));
		Address accAddress = (account==null?null:account.getAddress());
		// Without an account or address the four address parameters are left out rather than set
		// to null.
		if (accAddress != null) {
			parms.put("accAddr1", accAddress.getLine1());
			parms.put("accAddr2", accAddress.getLine2());
			parms.put("accCity", accAddress.getCity());
			parms.put("accPCode", accAddress.getPostCode());
		}
		parms.put("accTel", (account==null?null:account.getTelNumber()));
		parms.put("accFax", (account==null?null:account.getFaxNumber()));
	}
	
	/**
	 * @return the number of rows in the underlying data source.
	 * This value is not cumulative i.e. call this after the invoices
	 * have been printed.
	 */
	public int getRowCount()
	{
		return ((MedAidStatementDataSource)dataSource).getRowCount();
	}
}
