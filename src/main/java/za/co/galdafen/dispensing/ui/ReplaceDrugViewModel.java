/*
 * View model for replacing a medicine with an alternate. The constructor first registers a
 * listener on its own change support, then loads the ranked alternate medicine providers and the
 * extras providers from the object container. Selecting a provider fires an event that makes the
 * listener push it into medicineListLoaderViewModel and refresh the candidate list. Selecting a
 * medicine fires an event that runs every non-stock MedicineValidator against the current node's
 * patient and publishes the merged ValidationResult as a property change.
 */
package za.co.galdafen.dispensing.ui;

import com.jgoodies.validation.ValidationResult;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.AlternateMedicineProvider;
import za.co.galdafen.dispensing.MedicineExtrasProvider;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.components.AbstractViewModel;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.stock.StockValidator;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ReplaceDrugViewModel extends AbstractViewModel
{
	public static final String PROPERTYNAME_ORIGINAL_MEDICINE                      = "originalMedicine";
	public static final String PROPERTYNAME_SELECTED_ALTERNATE_MEDICINE_PROVIDER   = "selectedAlternateMedicineProvider";
	public static final String PROPERTYNAME_VALIDATION_RESULT                      = "validationResult";
	private static final String ALLERGY_VALIDATOR                   = "validator.allergy";
	private static final String PROPERTYNAME_SELECTED_MEDICINE                     = "selectedMedicine";
	private static final String NODE_ATTRIBUTE_PATIENT                             = "patient";
	
	/**
	 * Stays null until the first validation loads it; after that it is never reloaded.
	 */
	private ArrayList<MedicineValidator>     validators;
	private MedicineListLoaderViewModel medicineListLoaderViewModel                      = new MedicineListLoaderViewModel();
	/**
	 * Read from the current node only while it is null and a medicine is being validated, then
	 * kept for later validations.
	 */
	private Patient                          patient;
	/**
	 * The same observable instance is kept for the object's lifetime, so views bound to it see
	 * every clear, add and sort.
	 */
	private ObservableList<AlternateMedicineProvider>       alternateMedicineProviders                  = ObservableCollections.observableList(new ArrayList<AlternateMedicineProvider>());
	private AlternateMedicineProvider        selectedAlternateMedicineProvider;
	private List<MedicineExtrasProvider>     extrasProviders;
	private MedicineViewModel                originalMedicine;
	private MedicineViewModel                selectedMedicine;
	private ValidationResult                       validationResult;

	public ObservableList<AlternateMedicineProvider> getAlternateMedicineProviders()
  {
	  return alternateMedicineProviders;
  }

	public ReplaceDrugViewModel()
	{
		// Dispatches on the property name; changes to the original medicine or validation result
		// reach this listener but trigger nothing.
		changeSupport.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				if(event.getPropertyName().equals(ReplaceDrugViewModel.PROPERTYNAME_SELECTED_ALTERNATE_MEDICINE_PROVIDER))
				{
					// A failing rebuild is logged here, so the exception never reaches the setter
					// that fired the event.
					try
          {
	          buildList();
          } 
					catch (Exception e)
          {
						LogUtils.logException(e);
          }
				}
				else if(event.getPropertyName().equals(ReplaceDrugViewModel.PROPERTYNAME_SELECTED_MEDICINE))
				{
					validate();
				}
			}
		});
		refresh();
	}
	
	/**
	 * Both loads share one try, so a failure while loading the provider list skips
	 * loadExtrasProviders entirely.
	 */
	private void refresh()
	{
		try
    {
	    loadAlternateMedicineProvidersList();
	    loadExtrasProviders();
    } 
		catch (Exception e)
    {
			LogUtils.logException(e);
    }
	}
	
	/**
	 * Catches its own exceptions, so refresh's catch only ever sees failures from the provider
	 * list.
	 */
	protected void loadExtrasProviders()
	{
    IObjectContainer manager       = Application.getInstance().getManager(IObjectContainer.class);
    try
		{
	    setExtrasProviders(IteratorUtils.toList(manager.resolveAll(MedicineExtrasProvider.class).iterator()));
		} 
    catch (Exception e)
		{
			LogUtils.logException(e);
		} 
  }

	@SuppressWarnings("unchecked")
  private void loadAlternateMedicineProvidersList() throws Exception
	{
		IObjectContainer      manager = Application.getInstance().getManager(IObjectContainer.class);
		List<AlternateMedicineProvider> list    = IteratorUtils.toList(manager.resolveAll(AlternateMedicineProvider.class).iterator());
    // Cleared and refilled in place rather than reassigned, so listeners attached to the list stay
    // attached.
    alternateMedicineProviders.clear();
    alternateMedicineProviders.addAll(list);
    // highest ranking first
    Collections.sort(alternateMedicineProviders, new Comparator<AlternateMedicineProvider>()
		{

			public int compare(AlternateMedicineProvider one, AlternateMedicineProvider other)
      {
				// Negating the comparison reverses ascending order: rankings 1, 5, 3 end up as 5,
				// 3, 1.
				return -Utils.compare(one.getRanking(), other.getRanking());
      }
		});
	}
	
	/**
	 * Passes the current provider, possibly null, to the loader before refreshing it, so the
	 * loader always lists candidates for the latest selection.
	 */
	public void buildList() throws Exception
	{
		medicineListLoaderViewModel.setProvider(getSelectedAlternateMedicineProvider());
		medicineListLoaderViewModel.refresh();
	}

	public MedicineListLoaderViewModel getMedicineListLoaderViewModel()
  {
	  return medicineListLoaderViewModel;
  }

	private AlternateMedicineProvider getSelectedAlternateMedicineProvider()
  {
	  return selectedAlternateMedicineProvider;
  }
	
	public void setSelectedAlternateMedicineProvider(AlternateMedicineProvider selectedAlternateMedicineProvider)
  {
		// Re-selecting an equal provider fires nothing, so the list is not rebuilt.
		if(Utils.equals(this.selectedAlternateMedicineProvider, selectedAlternateMedicineProvider) == false)
		{
			AlternateMedicineProvider oldSelectedAlternateMedicineProvider = this.selectedAlternateMedicineProvider;
			this.selectedAlternateMedicineProvider = selectedAlternateMedicineProvider;
			changeSupport.firePropertyChange(PROPERTYNAME_SELECTED_ALTERNATE_MEDICINE_PROVIDER, oldSelectedAlternateMedicineProvider, selectedAlternateMedicineProvider); 
		}
  }
	
	public void setExtrasProviders(List<MedicineExtrasProvider> extrasProviders)
	{
		this.extrasProviders = extrasProviders;
		// The loader receives the same list reference held here.
		medicineListLoaderViewModel.setExtrasProviders(extrasProviders);
	}
	
	/**
	 * The list is assigned before resolving, so a failed resolution leaves validators empty rather
	 * than null, and no later validation retries the load.
	 */
	@SuppressWarnings("unchecked")
	private void loadValidators()
	{
		try
		{
      validators = new ArrayList<MedicineValidator>();
      IObjectContainer manager = Application.getInstance().getManager(IObjectContainer.class);
      for(MedicineValidator item : (Iterable<MedicineValidator>) (Iterable) manager.resolveAll(MedicineValidator.class))
      {
      	validators.add(item);
      }
		} 
    catch (Exception e)
		{
			Application.showException(e);
		}
	}
	
	private void validate()
	{
		if(validators == null)
		{
			loadValidators();
		}
		
		try
    {
			// With no validators, the previous validation result is left unchanged.
			if(validators.size() > 0)
			{
		    ValidationResult result = new ValidationResult();
		    for(MedicineValidator validator : validators)
		    {
		    	// When no medicine is selected, no validator runs and an empty result is still
		    	// published.
		    	Medicine medicine = selectedMedicine == null ? null : selectedMedicine.getMedicine();
		    	if(medicine != null)
		    	{
		    		if(patient == null)
		    		{
		    			loadPatientFromNode();
		    		}
		    		// StockValidator instances are skipped; only the other validators contribute
		    		// to the result.
		    		if(validator instanceof StockValidator == false)
		    		{
		    			result.addAllFrom(validator.validateMedicine(patient, medicine));
		    		}
		    	}
		    }
		    // A fresh result is built on every run and published only if setValidationResult finds
		    // it differs from the current one.
		    setValidationResult(result);
			}
    } 
		catch (IOException e)
    {
	    // An IOException from any validator abandons the whole run, so the previously published
	    // result stays in place.
	    Application.showException(e);
    }
	}
	
	private void loadPatientFromNode()
  {
	    // If the node holds no patient, the field stays null and the lookup is repeated on the
	    // next validation.
	    patient = (Patient) Application.getInstance().getCurrentNode().get(NODE_ATTRIBUTE_PATIENT);
  }

	private void setValidationResult(ValidationResult validationResult)
  {
		if(Utils.equals(this.validationResult, validationResult) == false)
		{
			ValidationResult oldValidationResult = this.validationResult;
			this.validationResult = validationResult;
			// The old value is captured before assignment so listeners receive both the old and
			// the new result.
			changeSupport.firePropertyChange(PROPERTYNAME_VALIDATION_RESULT, oldValidationResult, this.validationResult); 
		}
  }

	public void setOriginalMedicine(MedicineViewModel originalMedicine)
  {
		if(Utils.equals(this.originalMedicine, originalMedicine) == false)
		{
			MedicineViewModel oldOriginalMedicine = this.originalMedicine;
			this.originalMedicine = originalMedicine;
			changeSupport.firePropertyChange(PROPERTYNAME_ORIGINAL_MEDICINE, oldOriginalMedicine, originalMedicine);
		}
    
  }

	public MedicineViewModel getOriginalMedicine()
  {
	  return originalMedicine;
  }	
	
	public void setSelectedMedicine(MedicineViewModel selectedMedicine)
  {
		// The event fires only on a real change, and that event is what triggers validation.
		if(Utils.equals(this.selectedMedicine, selectedMedicine) == false)
		{
			MedicineViewModel oldSelectedMedicine = this.selectedMedicine;
			this.selectedMedicine = selectedMedicine;
			changeSupport.firePropertyChange(PROPERTYNAME_SELECTED_MEDICINE, oldSelectedMedicine, selectedMedicine);
		}
  }

	public MedicineViewModel getSelectedMedicine()
  {
	  return selectedMedicine;
  }
}
