/*
 * Supplies the rows and field values that JasperReports pulls when it fills a WCA invoice for one
 * bill. The constructor collects each bill item's VAT from the bill's transaction allocations and
 * chooses the injury address. next() moves a two-level cursor over the bill items: each item gets
 * one row of its own, and each script entry or fee sub-item gets a further row. getFieldValue
 * reads the current item from that cursor, so it is valid only after next() has returned true.
 * Sub-rows of an item get a share of the item's VAT in proportion to their price, and the
 * description field is returned as HTML carrying diagnosis and authorisation text.
 */
package za.co.galdafen.billing.ui;

import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.Bill;
import za.co.galdafen.billing.BillItem;
import za.co.galdafen.billing.Diagnosis;
import za.co.galdafen.billing.FeeBillItem;
import za.co.galdafen.billing.FeeSubItem;
import za.co.galdafen.billing.MaterialBillItem;
import za.co.galdafen.billing.ModifierBillItem;
import za.co.galdafen.billing.ProcedureBillItem;
import za.co.galdafen.claims.Claim;
import za.co.galdafen.common.Address;
import za.co.galdafen.data.Allocation;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.Transaction;
import za.co.galdafen.dispensing.ScriptBillItem;
import za.co.galdafen.dispensing.ScriptItem;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.practice.Doctor;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;

/**
 * Datasource for submitting invoice to WCA.
 * 
 */
public class WCAInvoiceDataSource implements JRDataSource
{
    /**
     * The bill being invoiced; every field not tied to a line is read from it.
     */
    private Bill bill;
    /**
     * Claim whose amount is reported as claimamt; may be null, which makes claimamt null.
     */
    private Claim claim;
    /**
     * Current bill item, set by next() and again by getFieldValue; getAuth reads it, so its result
     * depends on the current row.
     */
    private BillItem item;
    /**
     * Position in billItems; -1 until the first next() call.
     */
    private int itemIndx = -1;
    /**
     * Sub-row position within the current item: -1 is the item's own row, and 0 to subCount-1 are
     * its script entries or fee sub-items.
     */
    private int subIndx = -1;
    /**
     * Number of sub-rows for the current item; 0 for items other than script and fee items.
     */
    private int subCount = 0;
    /**
     * All items of the bill, walked in list order.
     */
    private List<?> billItems;
    /**
     * Sub-items of the current fee item, indexed by subIndx; next() sets it to null for every
     * other item.
     */
    private FeeSubItem[] fees;
	/**
	 * Postal address of the patient, or else the account address; used for the injAddr, injCity
	 * and injPostCode fields.
	 */
	private Address injAddress;
	/**
	 * VAT per bill item number, taken from allocations; if two allocations share an item number,
	 * the later one replaces the earlier.
	 */
	private HashMap<Integer,Double> billItemVatMap = new HashMap<Integer,Double>();
	
    /**
     * Create a new instance.
     */
    public WCAInvoiceDataSource(Bill bill, Claim claim)
    {
        this.bill = bill;
        this.claim = claim;
        this.billItems = bill.getAllBillItems();
		// Process vat allocations and add to map
        for (Allocation alloc : Transaction
        		.getBillTransaction(bill)
        		.getAllocationsForBill(bill
        				.getBillNumber()))
        {
        	// Keyed by item number so that getFieldValue can find a line's VAT from
        	// item.getItemNo().
        	billItemVatMap.put(alloc
        			.getBillItem()
        			.getItemNo(), alloc
        			.getVat());
        }
        
        Patient patient = bill.getPatient();
        // Both the contact details and the postal address must be present before the patient
        // address is used; otherwise the account address is the fallback.
        if (patient.getContactDetails() != null
        		&& patient
        			.getContactDetails()
        			.getPostalAddress() != null)
        {
            injAddress = patient
            		.getContactDetails()
            		.getPostalAddress();
        }
        else
        {
        	injAddress = bill
        			.getAccount()
        			.getAddress();
        }
    }

    /**
     * Get the value of the named field.
     * @param field the field
     * @return the value
     */
    @Override
    public Object getFieldValue(JRField field) throws JRException
    {
        // Reloads the item at the cursor; itemIndx must hold a valid index, so next() has to have
        // returned true first.
        item = (BillItem)billItems.get(itemIndx);
        ScriptItem scriptItem = null;
        Medicine medicine = null;
        FeeSubItem feeItem = null;

        Doctor doctor = bill.getDoctor();
        
        // Set for script lines
        int scriptType = 0;
        
        // Item types: 1 procedure, 3 material, 4/5 script, 6 modifier, 7 fee
        switch ( item.getType() )
        {
            case BillItem.TYPE_MATERIAL:
                medicine = ((MaterialBillItem)item).getMaterial();
                break;

            case BillItem.TYPE_ACUTE_SCRIPT:
            case BillItem.TYPE_CHRONIC_SCRIPT:
            	scriptType = 1;
                // A negative subIndx marks the script item's own row, which has no script entry,
                // so medicine stays null on that row.
                scriptItem = ( subIndx < 0 ) ? null : ((ScriptBillItem)item).getScriptItem( subIndx );
                break;
            case BillItem.TYPE_FEE:
                // Same rule for fee items: only sub-rows get a fee sub-item.
                feeItem = ( subIndx < 0 ) ? null : fees[ subIndx ];
                break;
        }
        
        if ( scriptItem != null )
        {
            // On script sub-rows the medicine comes from the script entry, which feeds the
            // description, nappi and qty fields.
            medicine = scriptItem.getMedicine();
        }
        
        if ( field.getName().equals( "lineTotal" ) )
        {
            if ( item.getType() == BillItem.TYPE_FEE && feeItem != null )
            {
            	// Fee sub-row: the sub-item's own price.
            	return feeItem.getPrice();
            }
            else if ( scriptType != 0 )
            {
            	if (scriptItem != null)
            	{
            		return scriptItem.getPrice();
            	}
            	else if (medicine == null)
            	{
                    // Script item's own row: no amount is shown, because its entries carry the
                    // prices.
                    return null;
            	}
            }

            // Get item total price by irrespective of price type
            if ( item instanceof FeeBillItem )
                return ((FeeBillItem)item).getBasePrice();
            else
            	return item.getPrice();
        }
        else if ( field.getName().equals( "vat" ) )
        {
        	// The VAT share is the sub-item price over the line amount, times the line VAT; the
        	// fee's own row uses the base price instead.
        	if (item.getType() == BillItem.TYPE_FEE)
        	{
        		if (feeItem != null)
        		{
        			return calculateVat(item
        					.getAmount(), feeItem.getPrice(), billItemVatMap.get(item.getItemNo()));
        		}
        		else
        		{
        			return calculateVat(item
        					.getAmount(), ((FeeBillItem) item)
        							.getBasePrice(), billItemVatMap.get(item.getItemNo()));
        		}
        	}
        	else if ( scriptType != 0 )
            {
        		if (scriptItem != null)
        		{
        			return calculateVat(item
        					.getAmount(), scriptItem
        						.getPrice(), billItemVatMap.get(item.getItemNo()));
        		}
        		else
        		{
                    // No VAT on a script item's own row, matching its empty lineTotal.
                    return null;
        		}
            }
        	// Take the vat for the line regardless of price type
        	return billItemVatMap.get(item.getItemNo());
        }
        else if ( field.getName().equals( "price" ) )
        {
            // The price field is net of VAT: the VAT share found as in the vat field is subtracted
            // from the gross price.
            if ( item.getType() == BillItem.TYPE_FEE )
            {
            	if (feeItem != null)
            	{
            		// E.g. line amount 200, sub-item price 50, line VAT 26: the share is 50/200*26
            		// = 6.5, so the price is 43.5.
            		Double feeVat = calculateVat(item
        					.getAmount(), feeItem
        						.getPrice(), billItemVatMap.get(item.getItemNo()));
            		if (feeVat != null)
            		{
            			return feeItem.getPrice() - feeVat;
            		}
            		else
            		{
            			return feeItem.getPrice();
            		}
            	}
            	else
            	{
            		Double feeVat = calculateVat(item
        					.getAmount(), ((FeeBillItem) item)
							.getBasePrice(), billItemVatMap.get(item.getItemNo()));            		
            		if (feeVat != null)
            		{
            			return ((FeeBillItem) item).getBasePrice() - feeVat;
            		}
            		else
            		{
            			return ((FeeBillItem) item).getBasePrice();
            		}
            	}
            }
            else if ( scriptType != 0 )
            {
            	if (scriptItem != null)
            	{
            		Double scriptVat = calculateVat(item
        					.getAmount(), scriptItem
        						.getPrice(), billItemVatMap.get(item.getItemNo()));
            		if (scriptVat != null)
            		{
            			return scriptItem.getPrice() - scriptVat;
            		}
            		else
            		{
            			return scriptItem.getPrice();
            		}
            	}
            	else
            	{
                    return null;
            	}
            }
            // The line's VAT allocation, which is subtracted from the line amount.
            Double lineVat = billItemVatMap.get(item.getItemNo());
            Double lineTotal = item.getAmount();
            if (lineTotal == null)
        	{
        		return null;
        	}
            else if (lineVat != null)
            {
                return lineTotal - lineVat;
            }
            return lineTotal;
        }
        else if ( field.getName().equals( "code" ) )
        {
            // Fee sub-rows show their code under modifier, so code is null for them; script
            // sub-rows get an empty string; item rows get the item code.
            if ( item.getType() == BillItem.TYPE_FEE && feeItem != null )
                return null;
            else
                return ( scriptItem == null ) ? item.getCode() : "";
        }
        else if ( field.getName().equals( "modifier" ) )
        {
        	// Procedure lines list their price modifier codes; fee sub-rows put the sub-item code
        	// here.
        	if ( item instanceof ProcedureBillItem  )         
                return ((ProcedureBillItem)item).getPriceModifierCodes();
        	else if (item.getType() == BillItem.TYPE_FEE && feeItem != null)
                return feeItem.getCode();
            else    
                return null;
        }
        else if ( field.getName().equals( "description" ) )
        {
        	// Only the first matching branch sets desc; a fee item's own row and a procedure with
        	// no procedure keep the empty string.
        	String desc = "";
			// Check for a medicine line
        	if (medicine != null)
        	{
                // Material lines and script sub-rows take the medicine name, ahead of any type
                // check.
                desc = medicine.getFullName();
        	}
			// Or a modifier line
        	else if (item.getType() == BillItem.TYPE_MODIFIER)
        	{
        		desc = item.getDescription();
				ModifierBillItem modifierBillItem = (ModifierBillItem)item;
				// The modifiers has additional information like Start Time, End Time, Duration for Time Based Service
				if (modifierBillItem.getDuration() > 0)
				{
					String moddesc = "";
	           		if (modifierBillItem.getStartTime() != null)
	           		{
	           			// Utils.dateToTimeString formats the start time; a missing start or end
	           			// time is left out.
	           			moddesc += " Start: " + Utils.dateToTimeString(modifierBillItem.getStartTime());
	           		}
	           		if (modifierBillItem.getEndTime() != null)
	           		{
	           			moddesc += " End: " + Utils.dateToTimeString(modifierBillItem.getEndTime());
	           		}
	           		// Add the start and end time to the description
	           		desc = moddesc += " " + modifierBillItem.getDuration() + " min. " + item.getDescription();
				}
				if (modifierBillItem.getBMI() > 0)
				{
					// A positive BMI puts the BMI, height and weight in front of whatever
					// description was built above.
					desc = "BMI " + Utils.doubleToDecimalString(modifierBillItem.getBMI()) + " Height " + Utils.doubleToDecimalString(modifierBillItem.getHeight()) + " Weight " + Utils.doubleToDecimalString(modifierBillItem.getWeight()) +" Kg " + desc;		
				}
        	}
			// Or Procedures and they in turn could be time based.
        	else if (item.getType() == BillItem.TYPE_PROCEDURE)
        	{
        		ProcedureBillItem procItem = (ProcedureBillItem)item;
        		if (procItem.getProcedure() != null)
        		{
        			// Time-based procedures add start and end times after the description.
        			if (procItem.getProcedure().isTimeBased())
        			{
        				desc = item.getDescription()
        					+ " Start: " + Utils.dateToTimeString(procItem.getStartTime())
        					+ " End: " + Utils.dateToTimeString(procItem.getEndTime());
        			}
        			else
        			{
        				desc = item.getDescription(); 
        			}
        		}
        	}
            else if (item.getType() == BillItem.TYPE_FEE)
            {
                if (feeItem != null)
                {
                    desc = feeItem.getDescription();
                }
            }
            else
            {
            	// Other types, including a script item's own row, use the item description.
            	desc = item.getDescription();
            }
        	// The line diagnosis falls back to all bill diagnoses when the item has none, so a
        	// second line appears whenever the bill or item carries a diagnosis or an
        	// authorisation.
        	if (getLineDiagnosis(item.getDiagnosis()) != null || getAuth() != null)
        	{
        		if (getLineDiagnosis(item.getDiagnosis()) == null)
        		{
        			// Only an authorisation is known: the h2 line holds Auth alone.
        			return "<HTML><font size=0><h1><b>" + desc + "</b></h1><h2>Auth:&nbsp;" + getAuth() + "</h2></HTML>";
        		}
        		else if (getAuth() == null)
        		{
        			return "<HTML><font size=0><h1><b>" + desc + "</b></h1><h2>" + "Diag:&nbsp;" + getLineDiagnosis(item.getDiagnosis()) + "</h2></HTML>";
        		}
        		else
        		{
        			return "<HTML><font size=0><h1><b>" + desc  + "</b></h1><h2>" + "Diag:&nbsp;" + getLineDiagnosis(item.getDiagnosis()) + "<br>Auth:&nbsp;" + getAuth() + "</h2></HTML>";
        		} 
        	}
        	// Neither a diagnosis nor an authorisation: only the bold description.
        	return "<HTML><font size=0><h1><b>" + desc + "</b></h1></HTML>";
        }
        // WCA will use the primary diagnosis
        else if ( field.getName().equals( "icd10" ) )
        {
        	// Primary diagnosis description; null when the bill has none.
        	Diagnosis diag = bill.getPrimaryDiagnosis();
        	return diag == null ? null : diag.getDescription();
        }
        else if ( field.getName().equals( "icdCode10" ) )
        {
        	Diagnosis diag = bill.getPrimaryDiagnosis();
        	return diag == null ? null : diag.getFullCode();	
        }
        // Secondary diagnoses
        else if ( field.getName().equals( "icd101" ) )
        {
            // Indexes 0 to 2 of the secondary diagnoses map to the suffixes 1 to 3.
            return getDiagnosisDescription(0);        	
        }
        else if ( field.getName().equals( "icd102" ) )
        {
            return getDiagnosisDescription(1);
        }
        else if ( field.getName().equals( "icd103" ) )
        {
            return getDiagnosisDescription(2);
        }
        
        else if ( field.getName().equals( "icdCode101" ) )
        {
            return getDiagnosisCode(0);
        }
        else if ( field.getName().equals( "icdCode102" ) )
        {
            return getDiagnosisCode(1);
        }
        else if ( field.getName().equals( "icdCode103" ) )
        {
            return getDiagnosisCode(2);
        }
        else if ( field.getName().equals( "nappi" ) )
        {
            // Empty string rather than null when the line has no medicine.
            return ( medicine == null ) ? "" : medicine.getNappiCode();
        }
        else if ( field.getName().equals( "qty" ) )
        {
            // Quantity 1 is left blank on lines without a medicine; script sub-rows report the
            // script entry's quantity.
            if (medicine == null && item.getQuantity() == 1)
            {
                return null;
            }
            else
            {
            	return new Double ( ( scriptItem == null ) ? item.getQuantity() : scriptItem.getQuantity() );
            }
        }
        else if ( field.getName().equals( "claimamt" ) )
        {
            // Reported only when a claim exists and the medical aid option allows patient
            // liability.
            return ( claim == null || !(bill.getMedicalAidOption()).allowPatientLiable() ) ? null : Double.valueOf( claim.getAmount() );
        }
        else if ( field.getName().equals( "billNo" ) )
        {
            return bill.getBillNumber();
        }
        else if ( field.getName().equals( "dateofservice" ) )
        {
            return bill.getDateOfService();
        }
        else if ( field.getName().equals( "schemeName" ) )
        {
            Option medicalAidOption = bill.getMedicalAidOption();
            // With no option the chain is left, and the method ends by returning null for this
            // field.
            if (medicalAidOption != null)
            {
                return medicalAidOption.getPlan().getScheme().getName();
            }
        }
        else if ( field.getName().equals( "injAddr1" ) )
        {
            return injAddress.getLine1();
        }
        else if ( field.getName().equals( "injAddr2" ) )
        {
            return injAddress.getLine2();
        }
        else if ( field.getName().equals( "injCity" ) )
        {
	         return injAddress.getCity();   
        }
        else if ( field.getName().equals( "injPostCode" ) )
        {
            return injAddress.getPostCode();	                	
    	}
        // Patient ID number
        else if ( field.getName().equals( "id" ) )
        {
            return bill.getPatient().getIdNumber();	                	
    	}
        // Include WCA contact no
        else if ( field.getName().equals( "injTel" ) )
        {
            // Patient home number first; the account number when the patient has no contact
            // details or no home number.
            if (bill.getPatient().getContactDetails() != null 
            		&& bill.getPatient().getContactDetails().getHomeTel() != null)
            {
                return bill.getPatient().getContactDetails().getHomeTel(); 
            }
            return bill.getAccount().getTelNumber();
    	}
        // Include WCA fax no
        else if ( field.getName().equals( "injFax" ) )
        {
            // Same fallback order as injTel, for the fax number.
            if (bill.getPatient().getContactDetails() != null 
            		&& bill.getPatient().getContactDetails().getFaxNumber() != null)
            {
                return bill.getPatient().getContactDetails().getFaxNumber(); 
            }
            return bill.getAccount().getFaxNumber();
    	}
        else if ( field.getName().equals( "comments" ) )
        {
            return bill.getComments();
        }

        // These fields are only available when we have a doctor
        if ( doctor != null )
        {
	        // Doctor fields are checked only after all other names; any unmatched name returns
	        // null.
	        if ( field.getName().equals( "trtDrName" ) )
				return doctor.getName();
	        else if ( field.getName().equals( "trtDrMPNo" ) )
				return doctor.getMpNumber();
	        else if ( field.getName().equals( "trtDrPrNo" ) )
	        {
	        	String drPracticeNO = doctor.getPracticeNo();
	        	// A null or empty doctor practice number falls back to the practice's number.
	        	if (drPracticeNO == null || drPracticeNO.length() == 0)
	        	{
	        		drPracticeNO = Practice.getInstance().getNumber();
	        	}
	        	return drPracticeNO;
	        }
        }

        return null;
    }

    /**
     * Splits a line's VAT by price: (itemAmt / totalAmt) * vat, e.g. 50 / 200 * 26 = 6.5. A null
     * or zero vat is returned unchanged.
     */
    private Double calculateVat(double totalAmt, double itemAmt, Double vat)
	{
    	if (vat != null && vat != 0)
    	{
        	double sc = itemAmt / totalAmt; 
        	return sc * vat;
    	}
    	return vat;
	}

	/**
	 * Returns the current item's authorisation number if it is non-empty, otherwise the bill's;
	 * null when neither is non-empty.
	 */
	private String getAuth()
    {
    	String mainAuth = null;
    	String subAuth = null;
    	
        if ( bill != null )
        {
	        mainAuth = bill.getAuthorisationNumber();
	        subAuth = item.getAuthorisationNumber();
	            	
	        if ( mainAuth != null || subAuth != null )
	        {
	        	String auth = ( subAuth != null && subAuth.length() != 0 ) ? subAuth : mainAuth;
        	   
	        	if (auth != null && auth.length() > 0)
	        	{
	                return auth;
	        	}
	        }
        }		
    	return null;
    }
    
    /**
     * Full code of the secondary diagnosis at modIndx, or null if that slot is empty.
     */
    private Object getDiagnosisCode(int modIndx)
    {
    	if (bill.getSecondaryDiagnosis(modIndx) == null)
    	{
    		return null;
    	}
    	return bill.getSecondaryDiagnosis(modIndx).getFullCode();
	}

    /**
     * Description of the secondary diagnosis at modIndx, or null if that slot is empty.
     */
    private Object getDiagnosisDescription(int modIndx)
    {
    	if (bill.getSecondaryDiagnosis(modIndx) == null)
    	{
    		return null;
    	}
    	return bill.getSecondaryDiagnosis(modIndx).getDescription();
    }
        
    /**
     * Return the amount for the current line.
     */
    private Double getItemAmount(ScriptItem scriptItem, Medicine medicine, boolean scriptLine )
    {
        if ( scriptLine )
        {
            if ( scriptItem != null )
                return new Double(scriptItem.getPrice());
            else if ( medicine == null )
                return null;
        }

        // Get item total price by irrespective of price type
        if ( item instanceof FeeBillItem )
            return ((FeeBillItem)item).getBasePrice();
        else
            return new Double(item.getPrice());
    }

    /**
     * Return the diagnosis for the line
     */
    private String getLineDiagnosis(Diagnosis diag)
    {
        // Builds the diagnosis text for one line, pairing the code with a related secondary
        // diagnosis when one matches.
        String code;
        
        if ( diag == null )
        {
        	// Without a line diagnosis, all bill diagnoses are listed instead.
        	return getAllDiagnosis();
        }
        
        // Return the diagnosis, and add the associated diagnosis if possible
        code = diag.getFullCode();
        // A code ending in '+' is paired with the first secondary code ending in '*', with the '+'
        // code first.
        if ( code.endsWith( "+" ) )
        {
            for ( int i = 0; i < 3; ++i )
            {
                if ( bill.getSecondaryDiagnosis(i) != null && bill.getSecondaryDiagnosis(i).getFullCode().endsWith( "*" ) )
                    return code + " / " + bill.getSecondaryDiagnosis(i).getFullCode();
            }
            
            // Not the right format ('+' code but no '*' found)
            return code;
        }
        else if ( code.endsWith( "*" ) )
        {
            // A code ending in '*' is paired with the first secondary ending in '+', which is
            // placed first.
            for ( int i = 0; i < 3; ++i )
            {
                if ( bill.getSecondaryDiagnosis(i) != null && bill.getSecondaryDiagnosis(i).getFullCode().endsWith( "+" ) )
                    return bill.getSecondaryDiagnosis(i).getFullCode() + " / " + code;
            }
            
            // Not the right format ('*' code but no '+' found)
            return code;
        }
        else if ( code.startsWith( "S" ) || code.startsWith( "T" ) )
        {       	
            // S or T codes are paired with the first secondary whose code starts with V, W, X or
            // Y, e.g. "S12" and "W01" give "S12 / W01". The prefix is tested on getCode, but the
            // full code is output.
            for ( int i = 0; i < 3; ++i )
            {
                if ( bill.getSecondaryDiagnosis(i) != null 
                	&& (bill.getSecondaryDiagnosis(i).getCode().startsWith( "V" )
                	|| bill.getSecondaryDiagnosis(i).getCode().startsWith( "W" )
                	|| bill.getSecondaryDiagnosis(i).getCode().startsWith( "X" )
                	|| bill.getSecondaryDiagnosis(i).getCode().startsWith( "Y" )) )
                	return code + " / " + bill.getSecondaryDiagnosis(i).getFullCode();
            }
            
            // Not the right format (no S/T classified code found)
            return code;
        }
        
        return code;
    }

    /**
     * Joins the primary full code and each present secondary code with " / "; null when there is
     * no primary, even if secondaries exist.
     */
    private String getAllDiagnosis()
    {
        String diags = null;
        
        if (bill != null && bill.getPrimaryDiagnosis() != null)
        {
            diags = bill.getPrimaryDiagnosis().getFullCode();
            for ( int i = 0; i < 3; ++i )
            {
                if ( bill.getSecondaryDiagnosis(i) != null )
                    diags = diags + " / " + bill.getSecondaryDiagnosis(i).getFullCode();
            }
        }
        return diags;
    }
    
    /**
     * Move to the next item.
     * @return true if there are more items
     */
    @Override
    public boolean next() throws JRException
    {
        // Move to next item
        if ( ++subIndx >= subCount )
        {
            // The sub-rows are used up, so the cursor goes to the next item's own row. For
            // example, a script with 2 entries yields subIndx -1, 0 and 1 before the cursor moves
            // on.
            subIndx = -1;
            ++itemIndx;
            subCount = 0;
            // Past the end, item and fees keep their last values, and the method returns false.
            if ( itemIndx < billItems.size() )
            {
                item = (BillItem)billItems.get( itemIndx );
                // Cleared so that a fee array from an earlier item cannot be read.
                fees = null;
                
                switch ( item.getType() )
                {
                    // Script lines
                    case BillItem.TYPE_ACUTE_SCRIPT:
                    case BillItem.TYPE_CHRONIC_SCRIPT:
                        ScriptBillItem scriptItem;
                        
                        scriptItem = (ScriptBillItem)item;
                        // One sub-row per entry in the script.
                        subCount = scriptItem.getScript().getItemCount();
                        break;
                        
                    // Fee line
                    case BillItem.TYPE_FEE:
                        FeeBillItem feeItem;
                        
                        feeItem = (FeeBillItem)item;
                        fees = feeItem.getSubItems();
                        // The count comes from getSubItemCount, while getFieldValue indexes the
                        // array from getSubItems with it.
                        subCount = feeItem.getSubItemCount();
                        break;
                        
                    default:
                        subCount = 0;
                        break;
                }
            }
        }

        // Each call made after the end increments itemIndx again, and the result stays false.
        return itemIndx < billItems.size();
    }
}
