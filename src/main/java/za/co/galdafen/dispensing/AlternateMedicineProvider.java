package za.co.galdafen.dispensing;

import java.util.Dictionary;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;

/**
 * Source of substitute medicines; consumers may hold several providers and tell them apart by id.
 */
public interface AlternateMedicineProvider
{
	/**
	 * Parameter key for the patient. This requires a {@link Patient} object.
	 */
	public static final String PARM_PATIENT = "patient";
	
	/**
	 * Parameter key for the date of service. This requires a {@link DateTime} object.
	 */
	public static final String PARM_DATE_OF_SERVICE = "dateOfService";

	/**
	 * Parameter key for the diagnoses entered. This requires a {@link Diagnoses} object.
	 */
	public static final String PARM_DIAGNOSES = "diagnoses";
	
	/**
	 * Ranking gives an order among providers and may be null.
	 */
	public Integer getRanking();
	
	/**
	 * Returns the 'unique' identifier of the provider. This should be used by the consumer if 
	 * they need to distinguish between some provider they have.
	 * 
	 * @return The identifier of this provider.
	 */
	public String getId();
	
	/**
	 * Returns a user friendly name of the provider. This is not meant to be guaranteed to be
	 * unique.
	 * 
	 * @return The name of this provider.
	 */
	public String getName();
	
	/**
	 * Gets a set of alternate medicines to the medicine specified.
	 * 
	 * @param med A medicine descriptor containing the medicine to get alternate medicines for. The
	 * pronto code and description are important.
	 * @param limit A limit on the total number of medicines to return. Providers are free to return
	 * less results.
	 * @param parms A dictionary whose keys ({@link String}) are one of the valid parameters
	 * PARM_* constants.
	 * 
	 * @return An array containing the descriptors for alternate medicine. This may be an empty
	 * array but should never be <code>null</code>.
	 */
	public abstract MedicineDescriptor[] getAlternates(MedicineDescriptor med, int limit, Dictionary<String, Object> parms);

	/**
	 * Gets a set of alternate medicines to the medicine specified.
	 * 
	 * @param med A medicine containing the medicine to get alternate medicines for. The
	 * pronto code and description are important.
	 * @param limit A limit on the total number of medicines to return. Providers are free to return
	 * less results.
	 * @param parms A dictionary whose keys ({@link String}) are one of the valid parameters
	 * PARM_* constants.
	 * 
	 * @return An array containing alternate medicine. This may be an empty
	 * array but should never be <code>null</code>.
	 */
	public abstract Medicine[] getAlternates(Medicine med, int limit, Dictionary<String, Object> parms);
	
	/**
	 * Whether the provider requires grouping.
	 * 
	 * @return <code>true</code> implies that the AlternateProvider has a requirement that any
	 * medicines that are 'contained' in the list of alternates needs to be removed from the list
	 * of returned alternates.
	 */
	public abstract boolean isGroupingUsed();
	
	/**
	 * By default, should this provider be used.
	 * 
	 * @return <code>true</code> if the provider is enabled by default.
	 */
	public abstract boolean isOverideSelection();
}
