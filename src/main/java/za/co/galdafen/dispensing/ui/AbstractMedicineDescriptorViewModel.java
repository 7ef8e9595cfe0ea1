/*
 * Abstract scripting view model whose subclasses expose their underlying medicine descriptor
 * through getModel.
 */
package za.co.galdafen.dispensing.ui;

import za.co.galdafen.data.MedicineDescriptor;

public abstract class AbstractMedicineDescriptorViewModel extends
AbstractScriptingViewModel {

	public abstract MedicineDescriptor getModel();

}
