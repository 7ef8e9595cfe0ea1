package za.co.galdafen.stock;

import com.jgoodies.validation.ValidationResult;

import java.io.IOException;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.dispensing.MedicineDescriptorUtils;
import za.co.galdafen.dispensing.ui.MedicineValidator;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.utils.validation.EntityValidationSupport;

/**
 * {@link za.co.galdafen.dispensing.ui.MedicineValidator} for product stock validation.
 */
public class StockValidator implements MedicineValidator {

	/**
	 * Default constructor.
	 */
	public StockValidator(){
	}

	/**
	 * Is this medicine in stock.
	 *
	 * @param patient  The patient this medicine is being prescribed to
	 * @param medicine The medicine being validated
	 *
	 * @return The validation result
	 *
	 * @throws java.io.IOException if there is an error loading the data
	 */
	@Override
	@SuppressWarnings({ "ImplicitNumericConversion" })
	public ValidationResult validateMedicine( Patient patient, Medicine medicine ) throws IOException{
		EntityValidationSupport vr = new EntityValidationSupport( this, "stock" );
		StockItem stockItem = StockItem.getStockItem( medicine.getCode() );
		if( stockItem == null ){
			vr.addWarning( medicine.getCode(), "<b>" + medicine.getFullName() + "</b> is not a stock item" );
		} else if( stockItem.getQuantityOnHand() < 1 ){
			vr.addWarning( medicine.getCode(), "<b>" + medicine.getFullName() + "</b> has <b>" + stockItem.getQuantityOnHand() + "</b> stock on hand" );
		}
		return vr.getResult();
	}

	/**
	 * Is this medicine descriptor in stock.
	 *
	 * @param patient    The patient this medicine is being prescribed to
	 * @param descriptor The medicine descriptor being validated
	 *
	 * @return The validation result
	 *
	 * @throws java.io.IOException if there is an error loading the data
	 */
	@Override
	@SuppressWarnings({ "ImplicitNumericConversion" })
	public ValidationResult validateMedicineDescriptor( Patient patient, MedicineDescriptor descriptor ) throws IOException{
		EntityValidationSupport vr = new EntityValidationSupport( this, "stock" );
		try{
			// Any failure while looking up or checking medicines is wrapped as an IOException, as
			// the interface declares.
			for( Medicine medicine : MedicineDescriptorUtils.findMedicines( descriptor ) ){
				StockItem stockItem = StockItem.getStockItem( medicine.getCode() );
				if( stockItem == null ){
					vr.addWarning( medicine.getCode(), "<b>" + medicine.getFullName() + "</b> is not a stock item" );
				} else if( stockItem.getQuantityOnHand() < 1 ){
					vr.addWarning( medicine.getCode(), "<b>" + medicine.getFullName() + "</b> has <b>" + stockItem.getQuantityOnHand() + "</b> stock on hand" );
				}
			}
		} catch( Exception e ){
			throw new IOException( e );
		}
		return vr.getResult();
	}
}
