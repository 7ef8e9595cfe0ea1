/*
 * Works out the prices and levies of procedure and modifier bill items for a medical aid option.
 * The static factory methods choose a rule: private or company options get a PrivateProcedureRule,
 * and other options get a rule read from the cache by option code and rule type. A price is
 * searched for in this order: a user-defined price on the option, a zero caplist price for
 * capitated contracted providers, then a tariff price from a prepared statement for an option,
 * plan or scheme. When a charge rate has no tariff price, the lookup climbs its parent charge
 * rates and multiplies in each markup on the way. The static privateRule is shared by every caller
 * that asks for the practice's private option.
 */
package za.co.galdafen.billing;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Procedure;
import za.co.galdafen.data.Strings;
import za.co.galdafen.medicalaids.Funder;
import za.co.galdafen.medicalaids.Option;
import za.co.galdafen.medicalaids.PlaceOfService;
import za.co.galdafen.medicalaids.Plan;
import za.co.galdafen.medicalaids.Scheme;
import za.co.galdafen.practice.Practice;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * This class is used to calculate the prices of procedures.
 *
 */
public class ProcedureRule extends ServicesRule
{
	// three possible different prices for the medical aids:
	// the price charged to a private patient
	// the price charged to a medical aid
	// the price charged to a workmens comp funder

	private static PrivateProcedureRule privateRule = null;
	
	/**
	 * Filled lazily by getDefaultChargeRate on first use and only assigned there while null, so
	 * later changes to the option or to the practice defaults do not reach an existing rule.
	 */
	private String defaultChargeRate; // either medical aid charge rate or private charge rate depending on
										// the option specified
	
	public ProcedureRule( Option option )
	{
		super( option );
	}
	
	@Override
	protected boolean levyPercentages()
	{
		return levyProcedures;
	}
	
	public double getMedicalAidContribution( BillItem item )
	{
		// When the option does not allow patient liability, the medical aid is charged the full
		// item price. Otherwise it pays the lesser of the item price and quantity times medical
		// aid price, less the levy, and never less than zero. Example: price 500, quantity 2 at
		// 200 and levy 50 give min(500, 400) - 50 = 350.
		if( option != null &&!option.allowPatientLiable() )
			return item.getPrice();
		return Utils.roundDecimalValue( Math.max( 0d, Math.min( item.getPrice(), item.getQuantity()
				* item.getMedicalAidPrice() )- item.getLevy() ) );
	}
	
	public double getItemLevies( double basePrice )
	{
		return getLevies( basePrice );
	}
	
	/**
	 * For private or company options the private rule is tried first, and getPrivateRule never
	 * returns null, so the cached lookups below run only for other options. A hospital place of
	 * service tries the hospital rule before the consults-and-procedures rule that matches whether
	 * the practice is a specialist. The result is null when neither rule row exists.
	 */
	public static ProcedureRule getProcedureRuleForOption( Option option, PlaceOfService placeOfService )
		throws IOException
	{
		ProcedureRule ruleLoader = null;
		
		if( option.isPrivate()||option.isCompany() )
		{
			ruleLoader = getPrivateRule( option );
		}
		
		if( ruleLoader == null )
		{
			if( placeOfService.equals( PlaceOfService.HOSPITAL ) )
				ruleLoader = getProcedureRule( option, Strings.getString( "Option.Hospital" ) );
			
			if( ruleLoader == null )
				ruleLoader = getProcedureRule( option, Strings
						.getString( Practice.getInstance().isSpecialist() ? "Option.SpecialistConsultsandProcedures"
								: "Option.GPConsultsandProcedures" ) );
		}
		
		return ruleLoader;
	}
		
	public static ProcedureRule getProcedureRule( Option option, String ruleType )
		throws CacheException
	{	
		ProcedureRule rule = null;
		
		String optionCode = option.getCode();
		
		Object[][] results = CacheManager.executeQuery( Strings.formatString( "Option.GetServiceRule", SQLUtils
			.valueToParam( optionCode ), SQLUtils.valueToParam( ruleType ) ) );
		
		// Only the first row is read, and an empty result returns null so the caller can fall back
		// to another rule type.
		if( results.length > 0 )
		{
			rule = new ProcedureRule( option );
			rule.readFromArray( results[0] );
		}
		
		return rule;
	}

	public static ProcedureRule getPrivateRule( Option option )
	{
		// Options other than the practice's private option get a new rule on every call. The
		// private option shares one static instance, built from whichever option object first
		// reached this point.
		if( !option.getCode().equals( Option.getPrivateOption().getCode() ) )
			return new PrivateProcedureRule( option );
		
		if( privateRule == null )
			privateRule = new PrivateProcedureRule( option );
		return privateRule;
	}
	
	/**
	 * <p>
	 * Gets a default price for a procedure bill item 
	 * </p>
	 */
	public double getDefaultPrice( ProcedureBillItem item )
	{
		Bill bill = item.getBill();
		
		// procedure item
		double price = getUserDefinedPrice( item, bill.getChargeRate() );
	
		// With no user-defined price, a capitating rule prices an unauthorised item from the
		// caplist when the provider has a contract, and at zero otherwise. A caplist miss stays
		// NaN and falls through to the tariff lookups below, and authorised items skip capitation
		// entirely.
		if( Double.isNaN(price)&&(shouldCapitate()&&!item.isAuthorised()) )
		{
			ContractRule contractRule = item.getContractRule();
			if( hasProviderGotContract( contractRule ) )
			{
				price = getCaplistPrice( item, contractRule );
			}else
				price = 0d;
		}
		
		// The bill's own charge rate is tried first, and the bill's default charge rate only when
		// that rate yields no price.
		if( Double.isNaN( price ) )
			price = getProcedurePrice( item, bill.getChargeRate() );
		
		if( Double.isNaN( price ) )
			price = getProcedurePrice( item, bill.getDefaultChargeRate() );
		
		return price;
	}
	
	
	
	protected double getCaplistPrice( ProcedureBillItem item, ContractRule contractRule )
	{
		// Returns zero only when the contract names a caplist, that caplist exists for the
		// procedure's source list on the date of service, and the procedure is on it. Every other
		// case returns NaN so the caller keeps searching.
		if( contractRule.getCapListCode() != null )
		{
			Procedure procedure = item.getProcedure();
				
			Date doS = item.getBill().getDateOfService();
			CapList capList = CapList.getCapList( contractRule.getCapListCode(), procedure.getSourceList(), doS );
			
			// must check if caplist contains procedure.
			if( capList != null )
			{
				CapProcedure capProcedure = CapProcedure.getCapProcedure( contractRule.getCapListCode(), procedure
						.getCode(), doS );
				if( capProcedure != null )
				{
					return 0.0d;
				}
			}
		}
				
		return Double.NaN;
	}	
	
	protected boolean isPreferredProvider()
	{
		// Both the rule's preferred-provider flag and the option's practice flag must be set.
		return preferedProvider && option.isPracticePreferedProvider();
	}
	
	public double getMedicalAidPrice( ProcedureBillItem item )
	{
		Bill bill = item.getBill();
		double price = getUserDefinedPrice( item, bill.getChargeRate() );
		
		if( Double.isNaN(price) )
		{
			// Unlike getDefaultPrice, a contracted preferred provider gets the caplist price here
			// whether or not the rule capitates or the item is authorised.
			ContractRule contractRule = item.getContractRule();
			if( hasProviderGotContract( contractRule ) )
				price = getCaplistPrice( item, contractRule );
		}
		
		// The bill's charge rate prices the medical aid share only when useCustomChargeRate
		// accepts it; otherwise the rule's default charge rate is used.
		if( Double.isNaN( price ) )
			price = getProcedurePrice( item, useCustomChargeRate( bill.getChargeRate(), getDefaultChargeRate() ) ? bill
					.getChargeRate() : getDefaultChargeRate() );
		
		// a higher price set on the item overrides the medical aid price when the practice allows it
		if( Practice.getInstance().overrideMAPrice()&&item.isPriceSet() )
			if(item.getPrice()>price)
				price = item.getPrice();
		
		return price;
	}

	private String getDefaultChargeRate()
	{
		if( defaultChargeRate == null )
		{
			// For a non-private scheme the option's own default rate is used, then COID* for
			// workmen's comp schemes, then the practice's medical aid default. A null option or a
			// private scheme takes the practice's private default.
			if( option != null && !option.getPlan().getScheme().isPrivate() )
			{
				defaultChargeRate = option.getDefaultChargeRate();
				if( defaultChargeRate == null )
				{
					if( option.getPlan().getScheme().isWorkmansComp() )
						defaultChargeRate = "COID*";
					else
						defaultChargeRate = Practice.getInstance().getDefaultMedAidChargeRate();
				}
			}else
				defaultChargeRate = Practice.getInstance().getDefaultPrivateChargeRate();
		}
		return defaultChargeRate;
	}

	double getProcedurePrice( ProcedureBillItem item )
	{
		Bill bill = item.getBill();
		
		// Same two-rate fallback as getDefaultPrice, but without the capitation step.
		double price = getProcedurePrice( item, bill.getChargeRate() );
		if( Double.isNaN( price ) )
			price = getProcedurePrice( item, bill.getDefaultChargeRate() );

		return price;
	}
	
	/**
	 * Returns the price of the item's procedure for the given charge rate, including the option's procedure markup.
	 * 
	 * @param chargeRate
	 */
	double getProcedurePrice( ProcedureBillItem item, String chargeRate )
	{
		// The search order is the option's user-defined price, then the tariff lookup, then the
		// item's own procedure price.
		double price = getUserDefinedPrice( item, chargeRate );

		if( Double.isNaN( price ) )
		{
			try
			{
				Bill bill = item.getBill();
				Procedure.ProcedureUsage procUsage = Procedure.ProcedureUsage.PROCEDURE;
				// Anaesthetic procedure items read the anaesthetic column of the tariff row,
				// because getOptconsPrice picks the column by the usage ordinal.
				if( item.getType() == BillItem.TYPE_ANAESTHETIC_PROCEDURE )
					procUsage = Procedure.ProcedureUsage.ANAESTHETIC;
				
				price = getOptconsPrice( 
						bill.getMedicalAidOption(), 
						bill.getDateOfService(), 
						bill.getPlaceOfService(), 
						chargeRate, 
						bill.getProcedureSourceList(), 
						item.getCode(), 
						null,
						procUsage );
				
			}catch( SQLException e )
			{
				// A SQL failure is only logged and leaves the price NaN, so the item's own
				// procedure price is used instead.
				LogUtils.logException( e );
			}
		}

		if( Double.isNaN( price ) )
			price = item.getProcedurePrice( chargeRate );

		// The option's markup is a percentage added to whichever price was found, user-defined
		// prices included, and is rounded before it is added. Example: a price of 200 with a
		// markup of 10 adds 20, giving 220. A NaN price stays NaN.
		double markup = option.getProcedureMarkup();
		
		if( !Double.isNaN( markup ) )
		{
			price += Utils.roundDecimalValue( price *(markup / 100.0d) );
		}
		
		return price;
	}

	/**
	 * <p>
	 * Gets the price specified by the user (as found in the Option table)
	 * </p>
	 * 
	 * @param item
	 * @param chargeRate
	 * 
	 * @return double.NaN if no price was entered
	 */
	protected double getUserDefinedPrice( ProcedureBillItem item, String chargeRate )
	{
		return option.getProcedurePrice( item.getProcedure(), chargeRate );
	}

	public boolean hasProviderGotContract(ContractRule contractRule)
	{
		// True only when the rule counts as a preferred provider and the item carries a contract
		// rule.
		if(isPreferredProvider()&&(contractRule!=null))
			return true;
		return false;
	}
	
	
	public boolean shouldCapitate()
	{
		// Private-inclusive options always capitate. Any other option capitates only on a
		// capitation scheme and only for a preferred provider.
		if( option.isPrivateInclusive() )
		{
			return true;
		}else
		{
			return option.getPlan().getScheme().isCapitationScheme() 
				&& isPreferredProvider();
		}
	}	
	
	public double getDefaultPrice(ModifierBillItem item)
	{
		// Capitated unauthorised modifiers start at zero and all others at their standard price. A
		// price set on the item replaces this only when it is higher.
		double price = shouldCapitate() && !item.isAuthorised() ? 0 : item.getStandardPrice();
		
		if( item.isPriceSet() )
		{
			if( item.getPrice() > price )
				price = item.getPrice();
		}
		return price;
	}

	/*
	 * levy calculations
	 */
	protected double getLevies( double basePrice )
	{
		double levies = 0.0;

		if( shouldLevy() && basePrice > 0.0 )
		{
			// When the rule is preferred-provider but the practice is not on the option, only the
			// non-provider levy applies: a fixed amount if positive, otherwise a percentage of the
			// base. Otherwise percentages compound on what earlier levies left, then fixed amounts
			// are added. Example: base 1000 with 10% and 5% gives 100 + 45 = 145. The levyAmounts
			// null check gates the percentage levies as well.
			boolean isLevyPercentage = levyPercentages();

			// Checking Prefered Provider option set in Practice
			if( preferedProvider && !option.isPracticePreferedProvider() )
				levies += nonProviderLevyAmt > 0.0 ? nonProviderLevyAmt : ( ( basePrice - levies ) * nonProviderLevyPct / 100.0 );
			// check if levies are attached
			else if( levyAmounts != null )
			{
				// start with percentages
				if( isLevyPercentage )
				{
					for( Double levyPercentage:levyPercentages )
					{
						if( levyPercentage != null && levyPercentage > 0.0 )
							levies += ( ( basePrice - levies ) * levyPercentage / 100.0 );
					}
				}

				// do amount levies next
				for( Double levyAmount:levyAmounts )
				{
					if( levyAmount != null )
						levies += levyAmount;
				}
			}

			// Caps the levies at the base price, so the patient is never levied more than the item
			// costs.
			levies = Math.min( levies, basePrice );
		}

		return levies;
	}
	
	
	protected boolean shouldLevy()
	{
		return levyProcedures;
	}

	protected static boolean useCustomChargeRate( String chargeRate, String defaultChargeRate )
	{
		// A practice setting forces the bill's rate to be used. Otherwise a rate that
		// ChargeRate.isChildOf places under STANDARD* is rejected, a rate under the default charge
		// rate is accepted, and anything else, or a cache failure, falls back to the default.
		if( Practice.getInstance().isRateUsedAsMedicalAidPrice() )
			return true;
		try
		{
			if( ChargeRate.isChildOf( chargeRate, "STANDARD*", false ) )
				return false;

			if( ChargeRate.isChildOf( chargeRate, defaultChargeRate, false ) )
				return true;
			
			return false;
			
		}catch( CacheException e )
		{
			LogUtils.logException( e );
		}

		return false;
	}
	
	
	public static Double getOptconsPrice( 
			Funder funder,
			Date dateOfService,
			PlaceOfService placeOfService,
			String chargeRate, 
			String sourceList, 
			String code, 
			Double percent,
			Procedure.ProcedureUsage usage )
		throws SQLException
	{
		PreparedStatement stmt = null;
		// Any other funder type leaves stmt null, which makes the result a miss.
		if( funder instanceof Option )
			stmt = getOptionPriceStmt( funder, dateOfService, placeOfService, chargeRate, sourceList, code );
		else if( funder instanceof Plan )
			stmt = getPlanPriceStmt( funder, dateOfService, placeOfService, chargeRate, sourceList, code );
		else if( funder instanceof Scheme )
			stmt = getSchemePriceStmt( funder, dateOfService, placeOfService, chargeRate, sourceList, code );

		Object[][] results = null;
		if( stmt != null )
		{
			results = CacheManager.executePreparedQuery( stmt );
		}

		ChargeRate rateObj = ChargeRate.getRate( chargeRate );
		// The usage ordinal selects the column of the first row, and a null cell counts as a miss
		// just like an empty result.
		Double price = ( results == null || results.length == 0 ) ? null : (Double) results[0][usage.ordinal()];

		// now look at it's parent.
		if( price == null )
		{
			// On a miss the lookup retries with the parent rate and multiplies in the current
			// rate's markup. It stops with NaN when there is no parent or the parent has the same
			// code. Example: a child multiplier of 1.1 over a parent priced at 100 returns 110; a
			// further level of 1.05 before a hit at 100 returns 115.5.
			ChargeRate parentChargeRate = ( rateObj != null ) ? rateObj.getParent() : null;
			if( parentChargeRate != null
					&& !parentChargeRate.getChargeRateCode().equals( rateObj.getChargeRateCode() ) )
			{
				double markupMultiplier = getMarkupMultiplier( rateObj, placeOfService );
				if( percent == null )
					percent = markupMultiplier;
				else
					percent = percent * markupMultiplier;

				return getOptconsPrice( 
						funder,
						dateOfService,
						placeOfService,
						parentChargeRate.getChargeRateCode(), 
						sourceList, 
						code, 
						percent,
						usage );
			}

			return Double.NaN;
		}

		return SQLUtils.fieldToDecimal( price )*( percent == null ? 1 : percent );
	}

	private static double getMarkupMultiplier( ChargeRate rateObj, PlaceOfService placeOfService )
	{
		// A null place of service counts as rooms, matching the statement parameters.
		return ChargeRate.convertPercentToMultiplier( rateObj.getMarkup( Utils.coallesce( placeOfService, PlaceOfService.ROOMS ).ordinal() ) );

	}
	
	protected static PreparedStatement getOptionPriceStmt( 
			Funder option, 
			Date dateOfService, 
			PlaceOfService placeOfService, 
			String chargeRate, 
			String optCode, 
			String procCode )
		throws CacheException, SQLException
	{
		// The option and plan statements bind 22 parameters: part 1 binds 1 to 7, and part 2 binds
		// the same values twice as 8 to 21 and the funder code as 22.
		PreparedStatement stmt = CacheManager.getPreparedStatement( "ConsultationRule.GetOptionPrice", Strings
				.getString( "ConsultationRule.GetOptionPrice" ) );
		prepareStatementPart1( dateOfService, placeOfService, chargeRate, optCode, procCode, stmt );
		prepareStatementPart2( option, dateOfService, placeOfService, chargeRate, optCode, procCode, stmt );
		return stmt;
	}

	protected static PreparedStatement getPlanPriceStmt( 
			Funder plan, 
			Date dateOfService, 
			PlaceOfService placeOfService, 
			String chargeRate, 
			String optCode, 
			String procCode )
		throws CacheException, SQLException
	{
		PreparedStatement stmt = CacheManager.getPreparedStatement( "ConsultationRule.GetPlanPrice", Strings
				.getString( "ConsultationRule.GetPlanPrice" ) );
		prepareStatementPart1( dateOfService, placeOfService, chargeRate, optCode, procCode, stmt );
		prepareStatementPart2( plan, dateOfService, placeOfService, chargeRate, optCode, procCode, stmt );
		return stmt;
	}

	protected static PreparedStatement getSchemePriceStmt( 
			Funder scheme, 
			Date dateOfService, 
			PlaceOfService placeOfService, 
			String chargeRate, 
			String optCode, 
			String procCode )
		throws CacheException, SQLException
	{
		PreparedStatement stmt = CacheManager.getPreparedStatement( "ConsultationRule.GetSchemePrice", Strings
				.getString( "ConsultationRule.GetSchemePrice" ) );
		prepareStatementPart1( dateOfService, placeOfService, chargeRate, optCode, procCode, stmt );
		// The scheme statement takes only the seven shared parameters and the scheme code as
		// parameter 8.
		stmt.setString( 8, scheme.getCode() );

		return stmt;
	}

	private static void prepareStatementPart1( 
			Date dateOfService, 
			PlaceOfService placeOfService, 
			String chargeRate, 
			String sourceList, 
			String procCode, 
			PreparedStatement stmt )
		throws SQLException
	{
		// A null date of service is bound as the current date, to both date parameters.
		java.sql.Date sqlDos = new java.sql.Date( ( dateOfService==null ? new Date() : dateOfService ).getTime() );
		
		stmt.setString( 1, sourceList );
		stmt.setString( 2, procCode );
		stmt.setDate( 3, sqlDos );
		stmt.setDate( 4, sqlDos );
		stmt.setString( 5, chargeRate );
		stmt.setString( 6, Practice.getInstance().getType().getTypeCode() );
		stmt.setInt( 7, Utils.coallesce( placeOfService, PlaceOfService.ROOMS ).ordinal() );
	}

	private static void prepareStatementPart2( 
			Funder scheme, 
			Date dateOfService, 
			PlaceOfService placeOfService, 
			String chargeRate, 
			String sourceList, 
			String procCode, 
			PreparedStatement stmt )
		throws SQLException
	{
		java.sql.Date sqlDos = new java.sql.Date( ( dateOfService==null ? new Date() : dateOfService ).getTime() );
		int placeOfServiceCode = Utils.coallesce( placeOfService, PlaceOfService.ROOMS ).ordinal();
		
		stmt.setString( 8, sourceList );
		stmt.setString( 9, procCode );
		stmt.setDate( 10, sqlDos );
		stmt.setDate( 11, sqlDos );
		stmt.setString( 12, chargeRate );
		stmt.setString( 13, Practice.getInstance().getType().getTypeCode() );
		stmt.setInt( 14, placeOfServiceCode );
		stmt.setString( 15, sourceList );
		stmt.setString( 16, procCode );
		stmt.setDate( 17, sqlDos );
		stmt.setDate( 18, sqlDos );
		stmt.setString( 19, chargeRate );
		stmt.setString( 20, Practice.getInstance().getType().getTypeCode() );
		stmt.setInt( 21, placeOfServiceCode );
		stmt.setString( 22, scheme.getCode() );
	}
	
}
