package za.co.galdafen.dispensing;

import za.co.galdafen.data.MedicineDescriptor;

/**
 * An extras provider for {@link MedicineDescriptor}
 *
 */
public interface MedicineDescriptorExtrasProvider extends ExtrasProvider<MedicineDescriptor> {

}
