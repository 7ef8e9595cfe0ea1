/*
 * Binds IconProvider to AbstractMedicineDescriptorViewModel entries for medicine lists.
 */
package za.co.galdafen.dispensing.ui;

import za.co.galdafen.oaf.IconProvider;

public interface MedicineDescriptorIconProvider extends IconProvider<AbstractMedicineDescriptorViewModel> {

}
