/*
 * Offers a medicine's generic equivalents as alternates, sorted by name, or, for a descriptor, the
 * descriptors matched through its generic ids. The scheduledLimit and params arguments are ignored
 * by both lookups. Both return an empty array when nothing is found, and the medicine lookup also
 * does so after logging an IOException.
 */
package za.co.galdafen.dispensing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Alternate medicine provider that finds generic alternates to the given
 * medicine
 * 
 */
public class GenericAlternateMedicineProvider implements AlternateMedicineProvider {
	
	private static final Logger LOG = Logger.getLogger(GenericAlternateMedicineProvider.class.getName());

	@Override
	public String getId() {
		return "gen";
	}

	@Override
	public String getName() {
		return "Generic";
	}

    @Override
    public Medicine[] getAlternates(Medicine medicine, int scheduledLimit, Dictionary<String, Object> params) {
        if(LOG.isLoggable(Level.FINEST)){
            LOG.finest("Getting alternate list for medicine: "+medicine.getFullName());
        }
		try {
			Medicine[] genericEquivalents = medicine.getGenericEquivalents();
            if(LOG.isLoggable(Level.FINEST)){
                LOG.finest("Found "+genericEquivalents.length+" generic medicines");
            }
			// Copies the equivalents into a list so they can be sorted alphabetically by name
			// before being returned.
			List<Medicine> result = new ArrayList<Medicine>();
			for (int i = 0; i < genericEquivalents.length; i++) {
				result.add(genericEquivalents[i]);
			}

			Collections.sort(result, new Comparator<Medicine>() {
				@Override
				public int compare(Medicine first, Medicine second) {
					return Utils.compare(first.getName(), second.getName());
				}
			});

			return result.toArray(new Medicine[result.size()]);
		} catch (IOException e) {
			LogUtils.logException( e );
		}
		return new Medicine[0];
	}

	@Override
	public MedicineDescriptor[] getAlternates(MedicineDescriptor descriptor, int scheduledLimit,
					Dictionary<String, Object> params) {
        if(LOG.isLoggable(Level.FINEST)){
            LOG.finest("Getting alternate list for "+descriptor.getName()+" descriptor");
        }
		String[] genIds = descriptor.getGenericIds();
		// Null or empty generic ids give an empty array without querying.
		if (genIds != null && genIds.length > 0) {
            // All generic ids go into one comma-joined parameter. The first column of each row is
            // a code that is then looked up through MedicineDescriptor.findByNappis.
            Object[][] data = CacheManager.executeQuery(Strings.formatString("GenericAlternateMedicineProvider.FindByGenId",
                    SQLUtils.valueToParam(Utils.join(genIds,","))));
			String[] nappis = new String[data.length];
			for (int i = 0; i < data.length; i++) {
				nappis[i] = SQLUtils.fieldToString(data[i][0]);
			}
            MedicineDescriptor[] genericDescriptors = MedicineDescriptor.findByNappis(nappis);
            if(LOG.isLoggable(Level.FINEST)){
                LOG.finest("Found "+genericDescriptors.length+" generic descriptors");
            }
			return genericDescriptors;
		}
		return new MedicineDescriptor[0];
	}

	@Override
	public Integer getRanking() {
		// Returns null rather than a numeric rank.
		return null;
	}

    /**
     * @see za.co.galdafen.dispensing.AlternateMedicineProvider#isGroupingUsed()
     */
    @Override
    public boolean isGroupingUsed() {
        return false;
    }

	@Override
	public boolean isOverideSelection() {
		return false;
	}

	@Override
	public String toString() {
		return getName();
	}

}
