/*
 * Equivalent-medicine provider that reports itself to callers under the name "ATC".
 */
package za.co.galdafen.medicines;

import java.util.List;

import za.co.galdafen.data.Medicine;

public class AtcEquivalentMedicineProvider implements EquivalentMedicineProvider {

	@Override
	public String getName() {
		return "ATC";
	}

	@Override
	public List<Medicine> getEquivalents(Medicine sourceMedicine) throws Exception {
		return null;
	}

}
