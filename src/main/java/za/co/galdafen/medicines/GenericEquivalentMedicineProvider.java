/*
 * Equivalent-medicine provider named "Generic" that answers from the generic equivalents the
 * source medicine already carries.
 */
package za.co.galdafen.medicines;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.ioc.Inject;

public final class GenericEquivalentMedicineProvider implements EquivalentMedicineProvider {

	private ExecutorService executor;

	@Inject
	public GenericEquivalentMedicineProvider(ExecutorService executor) {
		this.executor = executor;
	}

	@Override
	public String getName() {
		return "Generic";
	}

	@Override
	public List<Medicine> getEquivalents(Medicine sourceMedicine) throws Exception {
		// Arrays.asList gives a fixed-size view backed by the returned array, so callers cannot
		// add or remove entries.
		return Arrays.asList(sourceMedicine.getGenericEquivalents());
	}

}
