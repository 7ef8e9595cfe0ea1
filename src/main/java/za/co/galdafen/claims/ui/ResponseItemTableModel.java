package za.co.galdafen.claims.ui;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.view.ValidationResultViewFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import za.co.galdafen.billing.BillItem;
import za.co.galdafen.claims.ClaimResponseDetails;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.InfoComponent;
import za.co.galdafen.oaf.components.ValueLabel;
import za.co.galdafen.oaf.components.table.TotallingTableModel;
import za.co.galdafen.oaf.components.table.ValidatingTableModel;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.validation.EntityValidationSupport;

@Copyright("2008 Medical EDI Services. All rights reserved")
class ResponseItemTableModel extends ValidatingTableModel implements TotallingTableModel
{
	public final static String[] colNames = {" ", "Code", 
		"Description", "Charged", "Outstanding",
			"Benefit", "Med Aid", "Pat Due"};
	
	private static final Icon infoIcon = ValidationResultViewFactory.getInfoIcon();
	
	public final static int COLUMN_INFO = 0;
	public final static int COLUMN_CODE = 1;
	public final static int COLUMN_DESCRIPTION = 2;
	public final static int COLUMN_CHARGED = 3;
	public final static int COLUMN_OUTSTANDING = 4;
	public final static int COLUMN_AMOUNT = 5;	
	public final static int COLUMN_MED_AID = 6;
	public final static int COLUMN_PAT_DUE = 7;
	
	//One entry per claimable Bill Item
	private ResponseItemValues[] entries = null;
	private ClaimResponseDetails claimResponse = null;
	
	private ValueLabel remainingField;
		
	/**
	 * Running sum of the amounts allocated across all entries. It must be kept in step with each
	 * entry's amount through setAmount, or the remaining amount and validation go wrong.
	 */
	private double totalAllocated; //Total allocated for Claim	
	private double benefitAmount;
	
	private InteractionNode node = Application.getInstance().getCurrentNode().getNode("claimResponseInfo");
	private ArrayList<InfoComponent> infoComps = new ArrayList<InfoComponent>();
	
	public ResponseItemTableModel()
    {
    }		
	
	public int getColumnCount()
	{
		return colNames.length;
	}

	
	public int getRowCount()
	{
		/* This table will have two rows per entry
		 * The first will show the current line item.
		 * The second will show the message from the medical aid.
		 */
		return entries == null ? 0 : entries.length << 1;
	}

	public Object getValueAt(int row, int column)
	{
		ResponseItemValues entryValues = entries[row >>> 1];
		if (row % 2 == 0)
		{
			switch (column)
			{
				case COLUMN_CODE:
					return entryValues.getCode();
				case COLUMN_DESCRIPTION:
					return entryValues.getDescription();
				case COLUMN_CHARGED:
					return entryValues.getCharged();
				case COLUMN_OUTSTANDING:
					return entryValues.getOutstanding();
				case COLUMN_AMOUNT:
					return Utils.primitiveToObject(entryValues.getAmount());
				case COLUMN_MED_AID:
					return entryValues.getMedicalAidOutstanding();					
				case COLUMN_PAT_DUE:
					return Utils.primitiveToObject(entryValues.getPatientDue());
				case COLUMN_INFO:					
					return null;										
				default:
					return null;
			}
		}
		else
		{
			//Response message
			if (column == COLUMN_INFO)
				return infoIcon;
			else if (column == COLUMN_CODE)
				return entryValues.getMessage();
			else
				return null;
		}
	}
	
	public Class<?> getColumnClass(int column)
	{		
		switch (column)
		{
			case COLUMN_INFO:
				return Icon.class;
			case COLUMN_CODE:
			case COLUMN_DESCRIPTION:
				return String.class;
			case COLUMN_CHARGED:
			case COLUMN_OUTSTANDING:
			case COLUMN_AMOUNT:
			case COLUMN_MED_AID:
			case COLUMN_PAT_DUE:				
				return Double.class;
			default:
				return Object.class;
		}
	}
	
	public String getColumnName(int column)
	{
		return colNames[column];
	}

	/**
	 * Resets the running total and rebuilds the entries. If the build fails, the exception is
	 * shown and the old entries are kept.
	 */
	public void setClaimResponse(ClaimResponseDetails claimResponse)
    {
		this.claimResponse = claimResponse;
		totalAllocated = 0;
		
		try
        {
	        entries = buildEntries();    
        }
        catch (SQLException e)
        {
        	Application.showException(e);
        }
    }
	
	/**
	 * Chooses how to spread a changed benefit. If it equals the bill total on the claim, each line
	 * gets its full contribution. If there is only one line, that line gets the whole amount.
	 * Otherwise the response's pay-provider values are used.
	 */
	void setBenefitAmount(double amount)
	{
		if (amount != this.benefitAmount)
		{
			this.benefitAmount = amount;
										
			if (claimResponse != null)
			{
				try
				{
					//If benefit amount = Bill Total then we will allocate each line 
					//item fully
					if (amount == claimResponse.getClaim().getBill().getTotalOnClaim())
						fillDefaultAmountAll(0);
					else if (entries.length == 1)
						this.setAmount(entries[0], 0, amount);
					else
						defaultFillPayProvider(0);
				}
				catch (Exception e)
				{
					Application.showException(e);
				}
			}			
		}
	}
		
	private ResponseItemValues[] buildEntries() throws SQLException
	{
		List<BillItem> claimItems = claimResponse.getClaim().getBill().getClaimableItems();		
		List<ResponseItemValues> retList = new ArrayList<ResponseItemValues>(claimItems.size());
						
		ResponseItemValues tmpValue;
		for (BillItem item : claimItems)
		{
			item.calcBalances();
			tmpValue = new ResponseItemValues(item, claimResponse.getLineItemDetails(item.getItemNo()));
			tmpValue.recalculate();
			retList.add(tmpValue);			
		}		
		entries = retList.toArray(new ResponseItemValues[retList.size()]);		
		return entries;		
	}
	
	@Override
    public boolean isCellEditable(int row, int column)
    {
		if (row % 2 != 0) //Message row
			return false;
			
		return (column == COLUMN_AMOUNT);		
    }

	public Number getSummableCellValue(int rowIndex, int columnIndex)
    {
	    // Message rows add zero, so totals only count the amount rows.
	    if (rowIndex % 2 != 0) //Message row
			return 0;
	    else
	    	return ((Number)getValueAt(rowIndex, columnIndex));
    }	
	
	public boolean isColumnSummable(int columnIndex)
    {		
	    return (columnIndex != COLUMN_INFO &&
	    columnIndex != COLUMN_CODE && columnIndex != COLUMN_DESCRIPTION);
    }	
	
	public boolean setCellValue(Object value, int row, int column)
	{		
		if (row % 2 != 0) //Message row
			return true;			
		
		ResponseItemValues entryValue = entries[row >> 1];
		int rowIndex = row >> 1;
		switch (column)
		{
			case COLUMN_AMOUNT:
				return setAmount(entryValue, rowIndex, (Double)value);
			default:
				this.fireTableDataChanged();
				return true;
		}		
	}
	
	/**
	 * Treats NaN as a blank value. Clearing an amount takes it out of the total; setting an amount
	 * swaps the old value for the new one and rounds the result. With a NaN benefit the total is
	 * still kept in step. remainingField must be set before this runs.
	 */
	private boolean setAmount(ResponseItemValues entry, int rowIndex, Double value)
	{
		double amount = Utils.toNonNullValue(value);
		try
        {
	       	if (!Utils.equals(Double.valueOf(amount), Double.valueOf(entry.getAmount())))
	       	{
	       		if (Double.isNaN(amount))
	       			totalAllocated -= nonNullValue(entry.getAmount());
	       		else
	       		{
	       			totalAllocated = Utils.roundDecimalValue(totalAllocated - nonNullValue(entry.getAmount()) + amount);
	       		}
	       		
	       		entry.setAmount(amount);
	       		entry.recalculate();
	       		remainingField.setText(Utils.doubleToDecimalString(this.getRemainingAmount()));
	       		validateModel();               	
	       		this.fireTableDataChanged();	
	       	} 
        }
        catch (SQLException e)
        {
	        Application.showException(e);
        }		
		return true;
	}
	
	/** Allocates the default amount to the line item row and column specified. The only valid column
	 * is COLUMN_AMOUNT. Any other columns specified will not trigger an event
	 * 
	 * @param row
	 * @param column
	 * @return true if an amount was allocated
	 */
	public boolean allocateDefaultAmount(int row, int column)
	{		
		boolean allocated = false;		
		int rowIndex = row >>> 1;
		if (row >= 0)
		{
			ResponseItemValues entry = entries[rowIndex];		
			switch (column)
			{		
				case COLUMN_AMOUNT:
					// Offers the smaller of the item's medical aid contribution and what is still
					// unallocated, counting this entry's current amount as free. For example, a
					// contribution of 100 with a benefit of 150 and 80 already allocated, 20 of it
					// on this row, gives min(100, 90) = 90.
					allocated = setAmount(entry, rowIndex, Math.min(entry.getBillItem().getMedicalAidContribution(),
							this.benefitAmount - this.totalAllocated + nonNullValue(entry.getAmount())));
						break;		
			}			
			
			if (allocated)
			{
				fireTableDataChanged();
			}
		}
		return allocated;
	}
		
	/** Goes through all line items and allocates the benefit amount to them using
	 * the medical aid contribution of each bill item.
	 * If there is no Benefit Amount specified the relevant values will be placed on all line items.
	 * 
	 * @param column
	 * @return Number of valid values set	  
	 */
	public int fillDefaultAmountAll(int column)
	{
		int allocated = 0;
		double remainingAmount = benefitAmount;
		double payValue;	
		
		//Delete all values for the column
		for (int i = 0; i < entries.length; i++)		
			setAmount(entries[i], i, null);	
		
		ResponseItemValues entry;
		for (int i = 0; i < entries.length; i++)
		{
			entry = entries[i];			
			payValue = Math.min(entry.getBillItem().getMedicalAidContribution(), 
					this.benefitAmount - this.totalAllocated + nonNullValue(entry.getAmount()));			
			
			// Shares the remaining benefit in row order, and the last line that fits is trimmed.
			// For example, a benefit of 150 with contributions of 100 and 80 gives 100 and 50. A
			// line that comes out negative is left blank and is not counted. If the benefit is
			// NaN, every line is counted.
			if (!Double.isNaN(remainingAmount))
			{
				remainingAmount -= payValue;
				if (remainingAmount < 0.0)
				{
					payValue += remainingAmount;
					remainingAmount = 0.0;
				}
				if (payValue < 0.0)
					payValue = Double.NaN;
				else
					allocated++;	
			}
			else
				allocated++;
			setAmount(entry, i, payValue);
		}	
		return allocated;		
	}	
	
	/** Goes through all line items and allocates the benefit amount to them using
	 * the pay provider amount from the claim response. This will only fill line items 
	 * where the pay provider amount already exist.
	 * If there is no pay provider value on the medical aid line item it will just be left
	 * as blank.
	 * If there is no Benefit Amount specified the relevant values will be placed on all line items.
	 *  
	 * @param column
	 * @return Number of valid values set	   
	 */
	public int defaultFillPayProvider(int column)
	{
		//Really only work on the Pay Provider column
		int allocated = 0;
		double remainingAmount = benefitAmount;
		double payValue;	
		
		//Delete all values for the column
		for (int i = 0; i < entries.length; i++)		
			setAmount(entries[i], i, null);	
		
		ResponseItemValues entry;
		for (int i = 0; i < entries.length; i++)
		{
			entry = entries[i];
			if (entry != null && entry.getResponse() != null 
					&& entry.getResponse().getPayToProvider() != null)
			{
				payValue = 0;
				Double charged = Utils.toNonNullValue(entry.getCharged());				
				
				// The payment is capped at the charged amount, so a pay-provider value above the
				// charge is cut down to the charge.
				if (entry.getResponse().getPayToProvider() > charged)
					payValue = charged;
				else
					payValue = entry.getResponse().getPayToProvider();
				
				//Skip entry if it doesnt fit
				if (!Double.isNaN(remainingAmount))
				{
					remainingAmount -= payValue;
					if (remainingAmount < 0.0)
					{
						payValue += remainingAmount;
						remainingAmount = 0.0;
					}
					if (payValue < 0.0)
						payValue = Double.NaN;
					else
						allocated++;						
				} 
				else
					allocated++;
				setAmount(entry, i, payValue);
			}
		}
		return allocated;		
	}
	
	
	private double nonNullValue(double value)
	{
		return Double.isNaN(value) ? 0.0 : value;
	}
	
	/** Returns the messages for the specified row.
	 */
	public String getMessagesAt(int row)
	{
		ResponseItemValues entry = entries[row >>> 1];
		//Return empty string rather than null
		return Utils.toNonNullString(entry.getResponse() == null ? null : entry.getResponse().getMessages());		
	}
	
	/** Returns the Claim Item contained at the specified row.
	 */
	public BillItem getEntryAt(int row)
	{
		int rowIndex = row >>> 1;
		if (entries[rowIndex] != null)
			return entries[rowIndex].getBillItem();
		else 
			return null;		
	}			
	
	public boolean showMessage(int row)
	{
		int rowIndex = row >>> 1;
		// A message is needed only when the benefit differs from the charge after rounding. A
		// missing value means no message.
		if (entries[rowIndex] == null || entries[rowIndex].getBenefitAmount() == null 
				|| entries[rowIndex].getCharged() == null)
		{
			return false;
		}
		else
		{
			double benefit = Utils.roundDecimalValue(entries[rowIndex].getBenefitAmount());
			double charged = Utils.roundDecimalValue(entries[rowIndex].getCharged());
			return benefit != charged;
		}						
	}
	
	public ResponseItemValues[] getResponseItemValues()
	{
		return entries == null ? null : Arrays.copyOf(entries, entries.length);
	}
	
	public double getRemainingAmount()
    {
	    return this.benefitAmount - this.totalAllocated;
    }
	
	ValidationResult validateModel()
	{
		EntityValidationSupport valSupport = new EntityValidationSupport(this, "cliamResponse");
		
		//Check to see that all amounts are allocated.
		if (Utils.roundDecimalValue(totalAllocated) < Utils.roundDecimalValue(this.benefitAmount)
				&& entries != null && entries.length > 0)
		{
			double totalPrice = entries[0].getBillItem().getBill().getTotalPrice();
			if (this.totalAllocated < totalPrice)
				valSupport.addError("The entire benefit amount has not been allocated");
		}
		
		if (Utils.roundDecimalValue(totalAllocated) > Utils.roundDecimalValue(this.benefitAmount))
			valSupport.addError("The total allocated exceeds the benefit amount");
			
		// The info list is rebuilt on each call and given to the interaction node. Callers of
		// getInfoMessages receive this new list.
		infoComps = new ArrayList<InfoComponent>();
		for (ResponseItemValues entry : entries)
		{			
			if (entry.getCharged() != null)
			{				
				if(entry.getBenefitAmount() != null && Utils.roundDecimalValue(entry.getBenefitAmount()) < Utils.roundDecimalValue(entry.getCharged()))
				{
					InfoComponent info = new InfoComponent();
					info.setObject(entry);
					info.setKey("benefit");
					info.setMessage("Code: <b>" + entry.getCode() + "</b>" +
							" The Benefit Amount is less than Charged <b>" + 
							Utils.doubleToDecimalString(entry.getCharged()) + " </b>");
					
					infoComps.add(info);
				}
				
				if (Utils.roundDecimalValue(entry.getAmount()) > Utils.roundDecimalValue(entry.getCharged()))
					valSupport.addError(entry, "benefit", "The total allocated exceeds the charged amount");
				
				if (entry.getResponse() != null  && entry.getBenefitAmount() != null && entry.getResponse().getPayToProvider() != null &&
						Utils.roundDecimalValue(entry.getBenefitAmount()) != Utils.roundDecimalValue(entry.getResponse().getPayToProvider())){
				
					InfoComponent info = new InfoComponent();
					info.setObject(entry);
					info.setKey("benefit");
					info.setMessage("Code: <b>" + entry.getCode() + "</b>" +
							" The Medical Aid say they are going to pay <b>" + 
							Utils.doubleToDecimalString(entry.getResponse().getPayToProvider()) + " </b>");
					
					infoComps.add(info);
				}
					
			}
		}		
		
		node.putAttribute("info", infoComps);
		
		return valSupport.getResult();
	}
		
	public int getColumnIndex(String valueName)
	{
		if(valueName == null)
			return -1;
		
		else if(valueName.equals("code"))
			return COLUMN_CODE;
		else if(valueName.equals("description"))
			return COLUMN_DESCRIPTION;
		else if(valueName.equals("charged"))
			return COLUMN_CHARGED;
		else if(valueName.equals("outstanding"))
			return COLUMN_OUTSTANDING;
		else if(valueName.equals("benefit"))
			return COLUMN_AMOUNT;
		else if(valueName.equals("medaid"))
			return COLUMN_MED_AID;
		else if(valueName.equals("patdue"))
			return COLUMN_PAT_DUE;
		else
			return -1;	
	}
	

	public int getIndexOf(Object value)
	{
		if(value == null)
			return -1;
		
		int j=0;
		for(ResponseItemValues rv : entries)
		{
			if(value.equals(rv))
				return j * 2; 
		
			j++;
		}
		return -1; 
	}

	public ArrayList<InfoComponent> getInfoMessages()
	{
		return this.infoComps;
	}
	
	public void setRemainingField(ValueLabel remainingField)
	{
		this.remainingField = remainingField;
	}
}
