/*
 * A non-selectable heading entry in a medicine descriptor list. It carries only a display
 * description, has no underlying MedicineDescriptor, and always reports itself as not
 * discontinued.
 */
package za.co.galdafen.dispensing.ui;

import za.co.galdafen.data.MedicineDescriptor;

public class MedicineDescriptorGroupViewModel extends AbstractMedicineDescriptorViewModel {

	private String description;

	public MedicineDescriptorGroupViewModel(final String description) {
		super();
		this.description = description;
	}

	@Override
	public Boolean isSelectable() {
		return false;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public MedicineDescriptor getModel() {
		return null;
	}

	@Override
	public Boolean isDiscontinued() {
		return false;
	}

}
