/*
 * Wraps a MedicineDescriptor for the lookup lists: name, nappi and discontinued status are read
 * through from the model, and equality, hashing and ordering depend only on the model.
 */
package za.co.galdafen.dispensing.ui;

import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.utils.Utils;

/**
 * View model class for {@link MedicineDescriptor} data objects.
 * 
 */
public class MedicineDescriptorViewModel extends AbstractMedicineDescriptorViewModel implements
		Comparable<MedicineDescriptorViewModel> {

	public static final String PROPERTYNAME_DISCONTINUED = "medicine";
	public static final String PROPERTYNAME_MEDICINE = "medicine";

	private MedicineDescriptorLookupViewModel viewModel;
	private static final int IMG_IDX_NO_STOCK = 9;
	private static final int IMG_IDX_HAS_STOCK = 10;
	private static final int IMG_IDX_LOADING = 12;
	private MedicineDescriptor model;
	private Boolean preferred;
	private Boolean recommended;
	private Integer priority;

	public MedicineDescriptorViewModel(MedicineDescriptor model) {
		this.model = model;
	}

	/**
	 * Writes the inherited discontinued field and fires only on change per Utils.equals;
	 * isDiscontinued reads the model instead.
	 */
	protected final void setDiscontinued(Boolean discontinued) {

		if (!Utils.equals(this.discontinued, discontinued)) {
			final Boolean oldValue = this.discontinued;
			this.discontinued = discontinued;
			changeSupport.firePropertyChange(PROPERTYNAME_DISCONTINUED, oldValue, discontinued);
		}
	}

	@Override
	public String getDescription() {
		return model.getName();
	}

	public String getNappi() {
		return model.getNappi();
	}

	@Override
	public Boolean isDiscontinued() {
		return model.isDiscontinued();
	}

	@Override
	public int compareTo(MedicineDescriptorViewModel o) {
		return Utils.compare(this.model.getName(), o.model.getName());
	}

	public MedicineDescriptorLookupViewModel getViewModel() {
		return viewModel;
	}

	public void setViewModel(MedicineDescriptorLookupViewModel viewModel) {
		this.viewModel = viewModel;
	}

	public Boolean isPreferred() {
		return preferred;
	}

	public Boolean isRecommended() {
		return recommended;
	}

	public Integer getPriority() {
		return priority;
	}

	/**
	 * Hashing and equality use only the model. Two wrappers of equal descriptors therefore count
	 * as the same selection, and the lookup's setters skip them as unchanged.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MedicineDescriptorViewModel other = (MedicineDescriptorViewModel) obj;
		if (model == null) {
			if (other.model != null)
				return false;
		} else if (!model.equals(other.model))
			return false;
		return true;
	}

	@Override
	public MedicineDescriptor getModel() {
		return model;
	}

	@Override
	public String toString() {
		return this.getDescription();
	}

	@Override
	public Boolean isSelectable() {
		return true;
	}
}
