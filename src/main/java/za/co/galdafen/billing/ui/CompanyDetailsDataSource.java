/*
 * Supplies one bill's employee number and employee ID number to a JasperReports report as a
 * single-record data source. next flips a flag, so the first call returns true and the second
 * returns false, which ends the report after one record.
 */
package za.co.galdafen.billing.ui;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.CompanyBillDetails;

public final class CompanyDetailsDataSource implements JRDataSource
{
	private CompanyBillDetails companyDetails;
	
	private boolean printed = false;
	
	
	public CompanyDetailsDataSource(CompanyBillDetails companyDetails)
	{
		this.companyDetails = companyDetails;
	}
	public boolean next() throws JRException
	{
		printed = !printed;
		
		return printed;
	}

	/**
	 * Field names other than the two matched here give null.
	 */
	public Object getFieldValue(JRField field) throws JRException
	{
		if(field.getName().equals("employeeNo"))
		{
			return companyDetails.getEmployeeNumber();
		}
		else if(field.getName().equals("employeeIdNo"))
		{
			return companyDetails.getEmployeeIdNumber();
		}
		
		return null;
	}
}
