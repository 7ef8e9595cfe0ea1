/*
 * Links a bill to a road accident fund claim. write saves the claim's legal representative and
 * then the claim itself, and replaces the link row for the bill number.
 * getRoadAccidentFundBillDetails reads the claim id linked to a bill and loads that claim.
 * Equality and hash code depend only on the claim.
 */
package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.validation.ValidationException;

public class RoadAccidentFundBillDetails implements AdditionalBillDetails
{
	private Bill bill;
	private RoadAccidentFundClaim claim;
	
	
	public RoadAccidentFundBillDetails( Bill bill, RoadAccidentFundClaim claim )
	{
		this.bill = bill;
		this.claim = claim;
	}

	public int getBillDetailType()
	{
		return DETAIL_TYPE_RAF;
	}

	public String getPatientName()
	{
		return bill != null && bill.getPatient() != null ? bill.getPatient().getDisplayName() : null;
	}

	@Deprecated
	public void write() throws ValidationException, IOException
	{
		// Writes on a connection taken from CacheManager.
		write( CacheManager.getConnection() );
	}
	
	/**
	 * The bill must already have a number. The legal representative and the claim are written
	 * first, so the claim id exists before the link row is replaced. The delete and the insert both
	 * run on the given connection.
	 */
	public void write(Connection connection) throws ValidationException, IOException
	{
		// A negative bill number means the bill has not been written yet, so there is no key to
		// link to.
		if( bill.getBillNumber() < 0)
			throw new ValidationException( "Bill must be written before the RAF Details can be written.");
		
		// write the legal representative
		claim.getLegalRepresentative().write(connection);
		
		// write the claim
		claim.write(connection);

		// delete existing RAF details
		CacheManager.executeCommand(connection, Strings.formatString("RoadAccidentFundBillDetails.Delete",
				SQLUtils.valueToParam(bill.getBillNumber()) ) );
		
		// insert new RAF details
		CacheManager.executeCommand(connection, Strings.formatString("RoadAccidentFundBillDetails.Insert",
				SQLUtils.valueToParam(bill.getBillNumber()),
				SQLUtils.valueToParam(claim.getClaimId()) ) );
	}
	
	public static final RoadAccidentFundBillDetails getRoadAccidentFundBillDetails( Bill bill ) 
		throws IOException
	{
		RoadAccidentFundBillDetails billDetails = null;

		Object result = CacheManager.executeScalar( Strings.formatString( "RoadAccidentFundBillDetails.GetClaimId", SQLUtils
				.valueToParam( bill.getBillNumber() ) ) );
		
		// Returns null when the bill has no link row or the linked claim cannot be loaded.
		if( result != null )
		{
			RoadAccidentFundClaim rafClaim = RoadAccidentFundClaim.getRoadAccidentFundClaim( SQLUtils.fieldToLong( result ) );
			
			if( rafClaim != null )
				billDetails = new RoadAccidentFundBillDetails( bill, rafClaim );
		}
		
		return billDetails;
	}

	public Bill getBill()
	{
		return bill;
	}

	public RoadAccidentFundClaim getClaim()
	{
		return claim;
	}
	
	@Override
	public boolean equals( Object obj )
	{
		// Details holding equal claims are equal even for different bills, and details without a
		// claim equal nothing, themselves included.
		if(obj == null || !(obj instanceof RoadAccidentFundBillDetails))
			return false;
		
		RoadAccidentFundBillDetails billDetails = (RoadAccidentFundBillDetails) obj;	
	
		if(claim == null || billDetails.claim == null)
			return false;
		
		return claim.equals(billDetails.claim);
	}
	
	@Override
	public int hashCode()
	{
		// Without a claim the identity hash is used, which stays consistent because such objects
		// equal nothing.
		if( claim == null )
			return super.hashCode();
		
		return 2 + claim.hashCode();
	}

	public Date getPatientDOB()
	{
		return bill != null && bill.getPatient() != null ? bill.getPatient().getDateOfBirth() : null;
	}

	@Override
	public AdditionalBillDetails copyTo( Bill bill )
	{
		// The copy holds the same claim object for the new bill, so it equals this one.
		return new RoadAccidentFundBillDetails(bill, getClaim());
	}
}
