/*
 * Contract for a named source that, given one medicine, returns its equivalent medicines; a lookup
 * may throw any exception.
 */
package za.co.galdafen.medicines;

import java.util.List;

import za.co.galdafen.data.Medicine;

public interface EquivalentMedicineProvider {

	public String getName();

	public List<Medicine> getEquivalents(Medicine sourceMedicine) throws Exception;

}
