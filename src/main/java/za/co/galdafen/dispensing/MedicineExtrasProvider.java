package za.co.galdafen.dispensing;

import za.co.galdafen.data.Medicine;

/**
 * Extra data provider for {@link za.co.galdafen.data.Medicine}s.
 *
 * @see ExtrasProvider
 *
 */
public interface MedicineExtrasProvider extends ExtrasProvider<Medicine> { }
