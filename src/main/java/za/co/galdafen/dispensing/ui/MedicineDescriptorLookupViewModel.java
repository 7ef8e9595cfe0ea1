/*
 * Backs a medicine lookup screen with two lists: a text filter feeds a primary list of matching
 * descriptors, and the chosen primary descriptor, together with the chosen alternate provider,
 * feeds a second list of alternates. State lives in fields, and every change is announced through
 * one PropertyChangeSupport. The constructor registers an internal listener on that support that
 * reacts to the class's own events. A filter change switches back to the primary list and reloads
 * it. A new primary selection or provider name runs buildList, and a new provider set rebuilds the
 * provider names. Picking a primary descriptor also runs the container's MedicineValidators and
 * publishes a ValidationResult. Providers must be set before a provider name, because buildList
 * can only resolve names that are already in the name-to-id map.
 */
package za.co.galdafen.dispensing.ui;

import com.jgoodies.validation.ValidationResult;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;

import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.dispensing.AlternateMedicineProvider;
import za.co.galdafen.dispensing.MedicineDescriptorExtrasProvider;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.patient.Patient;
import za.co.galdafen.stock.StockValidator;
import za.co.galdafen.ui.PreferredDrugProvider;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public class MedicineDescriptorLookupViewModel {

	private static final String ALLERGY_VALIDATOR = "validator.allergy";
	private static final Logger LOG = Logger.getLogger(MedicineDescriptorLookupViewModel.class
			.getName());
	/**
	 * Keys under which the selected descriptor is written to, and the patient read from, an
	 * InteractionNode.
	 */
	private static final String NODE_ATTRIBUTE_MEDICINE_DESCRIPTOR = "medicineDescriptor";
	private static final String NODE_ATTRIBUTE_PATIENT = "patient";

	public static final String PROPERTYNAME_PREFERRED_DRUG_PROVIDER = "preferredDrugProvider";

	public static final String PROPERTYNAME_FILTER = "filter";

	public static final String PROPERTYNAME_NODE = "node";

	public static final String PROPERTYNAME_SELECTED_PRIMARY_MEDICINE_DESCRIPTOR = "selectedPrimaryMedicineDescriptor";

	public static final String PROPERTYNAME_SELECTED_ALT_MEDICINE_DESCRIPTOR = "selectedAltMedicineDescriptor";

	public static final String PROPERTYNAME_SELECTED_MEDICINE_DESCRIPTOR = "selectedMedicineDescriptor";

	public static final String PROPERTYNAME_PRIMARY_SELECTED = "primarySelected";

	public static final String PROPERTYNAME_SELECTED_ALTERNATE_MEDICINE_PROVIDER = "selectedAlternateMedicineProvider";

	public static final String PROPERTYNAME_MEDICINE_PROVIDER_NAME = "medicineProviderName";

	public static final String PROPERTYNAME_ALTERNATE_MEDICINE_PROVIDERS_SET = "alternateMedicineProvidersSet";

	public static final String PROPERTYNAME_VALIDATION_RESULT = "validationResult";

	/**
	 * Loads descriptors whose names match the filter; its provider is fixed at construction.
	 */
	private final ListLoaderViewModel primaryListLoaderViewModel;

	/**
	 * Its provider is replaced on every buildList, and it is told about each new primary
	 * selection.
	 */
	private ListLoaderViewModel alternateListLoaderViewModel;

	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	private PreferredDrugProvider preferredDrugProvider;

	private AbstractMedicineDescriptorViewModel selectedPrimaryMedicineDescriptor;

	private AbstractMedicineDescriptorViewModel selectedAlternateMedicineDescriptor;

	/**
	 * Stays null until the first validation. It stays set after that first load, even when
	 * resolving throws, so resolution runs at most once.
	 */
	private ArrayList<MedicineValidator> validators;

	/**
	 * Contents are replaced in place by setAlternateMedicineProviders, so the list handed out by
	 * the getter stays the same instance.
	 */
	private ObservableList<AlternateMedicineProvider> alternateMedicineProviders = ObservableCollections
			.observableList(new ArrayList<AlternateMedicineProvider>());

	/**
	 * When null at validation time, it is filled from the application's current node, not from
	 * this.node.
	 */
	private Patient patient;

	/**
	 * Read by updateNode, which stores scriptType 2 when this is null.
	 */
	private Script script;

	private String filter;

	private ValidationResult validationResult;

	/**
	 * True means the primary list is the active one; the screen starts on it.
	 */
	private boolean primarySelected = true;

	private InteractionNode node;

	/**
	 * The final pick, set by switchOrSelect from the alternate selection.
	 */
	private AbstractMedicineDescriptorViewModel selectedMedicineDescriptor;

	private AlternateMedicineProvider selectedAlternateMedicineProvider;

	/**
	 * Provider names shown for choosing, rebuilt by refeshProviderNames in list order.
	 */
	private ObservableCollections.ObservableListHelper<String> medicineProviderNames = ObservableCollections
			.observableListHelper(new ArrayList<String>());

	/**
	 * Maps a provider name to its id. For duplicate names the later provider's id wins, while the
	 * name list keeps both entries.
	 */
	private HashMap<String, String> altMedProvidersNameToIdMap = new HashMap<String, String>();

	private String medicineProviderName;

	/**
	 * Starts false and can only be turned on, since there is no way to reset it.
	 */
	private Boolean allowOverideSelection=Boolean.FALSE;

	public MedicineDescriptorLookupViewModel() {
		// A blank filter gives an empty array, so no search runs until text is typed; results are
		// never grouped.
		final ListLoaderViewModel.MedicineDescriptorProvider descriptorProvider = new ListLoaderViewModel.MedicineDescriptorProvider() {

			@Override
			public MedicineDescriptor[] getDescriptors() throws Exception {
				return ValidationUtils.isBlank(filter) ? new MedicineDescriptor[0]
						: MedicineDescriptor.findByName(filter);
			}

			@Override
			public boolean useGrouping() {
				return false;
			}
		};

		primaryListLoaderViewModel = new ListLoaderViewModel(descriptorProvider);
		alternateListLoaderViewModel = new ListLoaderViewModel(getAlternatesListProvider());

		// Registered before any outside listener can be added, so the lookup's own reactions are
		// in place from construction.
		changeSupport.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent event) {

				// Any new filter text makes the primary list active again and reloads it from the
				// new text.
				if (event.getPropertyName().equals(PROPERTYNAME_FILTER
						)) {
					setPrimarySelected(true);
					primaryListLoaderViewModel.refresh();
				}

				else if (event.getPropertyName()
						.equals(PROPERTYNAME_SELECTED_PRIMARY_MEDICINE_DESCRIPTOR)) {

					// Failures are only logged, so a bad alternates load cannot break the setter
					// that fired the event.
					try {
						buildList();
					} catch (Exception e1) {
						LogUtils.logException(e1);
					}					
				}

				else if (event.getPropertyName().equals(
						PROPERTYNAME_ALTERNATE_MEDICINE_PROVIDERS_SET
						)) {

					try {
						// Only the names and the map are rebuilt here; the alternate list reloads
						// when a name or primary selection changes.
						refeshProviderNames();
					} catch (Exception e) {
						LogUtils.logException(e);
					}

				}

				else if (event.getPropertyName()
						.equals(PROPERTYNAME_MEDICINE_PROVIDER_NAME)) {
					try {
						buildList();
					} catch (Exception e) {
						LogUtils.logException(e);
					}

				}
			}

			
		});
	}

	/**
	 * Returns an empty array, never null, when no primary is selected, when the primary is not a
	 * MedicineDescriptorViewModel, when no provider is selected, or when the provider returns
	 * null. The local script comes from the node's "script" attribute, not the field.
	 * Utils.coallesce is given 1 after the script type, for when no script is on the node.
	 */
	protected MedicineDescriptor[] getAlternateMedicineDescriptors() {

		MedicineDescriptor[] descriptors = null;

		if (selectedPrimaryMedicineDescriptor != null) {

			Integer scriptType = null;
			Script script = node == null ? null : (Script) node
					.get("script");
			if (script != null) {
				scriptType = script.getType();
			}

			if (selectedPrimaryMedicineDescriptor instanceof MedicineDescriptorViewModel) {

				final MedicineDescriptorViewModel viewModel = (MedicineDescriptorViewModel) selectedPrimaryMedicineDescriptor;

				final AlternateMedicineProvider altMedprovigder = getSelectedAlternateMedicineProvider();
				if (altMedprovigder != null) {
					descriptors = altMedprovigder.getAlternates(viewModel.getModel(), Utils
							.coallesce(new Integer[] { scriptType, Integer.valueOf(1) }).intValue(),
							node);
				} // else no alt meds will be found

			}

		}
		return Utils.coallesce(new MedicineDescriptor[][] { descriptors,
				new MedicineDescriptor[0] });
	}

	public AlternateMedicineProvider getSelectedAlternateMedicineProvider() {
		return selectedAlternateMedicineProvider;
	}

	/**
	 * Fires only when the value differs per Utils.equals; buildList calls this after matching a
	 * name.
	 */
	public void setSelectedAlternateMedicineProvider(
			AlternateMedicineProvider selectedAlternateMedicineProvider) {

		if (!Utils.equals(this.selectedAlternateMedicineProvider, selectedAlternateMedicineProvider)) {
			final AlternateMedicineProvider oldValue = this.selectedAlternateMedicineProvider;
			this.selectedAlternateMedicineProvider = selectedAlternateMedicineProvider;
			changeSupport.firePropertyChange(PROPERTYNAME_SELECTED_ALTERNATE_MEDICINE_PROVIDER,
					oldValue, selectedAlternateMedicineProvider);
		}
	}

	public void setPreferredDrugProvider(PreferredDrugProvider preferredDrugProvider) {
		if (!Utils.equals(this.preferredDrugProvider, preferredDrugProvider)) {
			final PreferredDrugProvider oldValue = this.preferredDrugProvider;
			this.preferredDrugProvider = preferredDrugProvider;
			changeSupport.firePropertyChange(PROPERTYNAME_PREFERRED_DRUG_PROVIDER, oldValue,
					preferredDrugProvider);
		}
	}

	public void setExtrasProviders(List<MedicineDescriptorExtrasProvider> list) {
		primaryListLoaderViewModel.setExtrasProviders(list);
		alternateListLoaderViewModel.setExtrasProviders(list);
	}

	public PreferredDrugProvider getPreferredDrugProvider() {
		return preferredDrugProvider;
	}

	public ListLoaderViewModel getPrimaryListLoaderViewModel() {
		return primaryListLoaderViewModel;
	}

	public ListLoaderViewModel getAlternateListLoaderViewModel() {
		return alternateListLoaderViewModel;
	}

	public AbstractMedicineDescriptorViewModel getSelectedPrimaryMedicineDescriptor() {
		return selectedPrimaryMedicineDescriptor;
	}

	/**
	 * Validation runs before the field is assigned and before the event. Once the event fires, the
	 * internal listener calls buildList. A null selection, or one without a model, skips
	 * validation, so the previous ValidationResult stays shown.
	 */
	public void setSelectedPrimaryMedicineDescriptor(
			AbstractMedicineDescriptorViewModel selectedPrimaryMedicineDescriptor) {

		if (!Utils.equals(this.selectedPrimaryMedicineDescriptor, selectedPrimaryMedicineDescriptor)) {
			final AbstractMedicineDescriptorViewModel oldVal = this.selectedPrimaryMedicineDescriptor;

			if (selectedPrimaryMedicineDescriptor != null
					&& selectedPrimaryMedicineDescriptor.getModel() != null) {
				validateSelectedMedicine(selectedPrimaryMedicineDescriptor.getModel());
			}

			this.selectedPrimaryMedicineDescriptor = selectedPrimaryMedicineDescriptor;
			// The alternate loader learns the new primary before the event, so the buildList
			// triggered by the event reloads against it.
			alternateListLoaderViewModel
					.setAbstractMedicineDescriptorViewModel(selectedPrimaryMedicineDescriptor);

			changeSupport.firePropertyChange(PROPERTYNAME_SELECTED_PRIMARY_MEDICINE_DESCRIPTOR,
					oldVal, selectedPrimaryMedicineDescriptor);

		}
	}

	public void setSelectedAlternateMedicineDescriptor(
			AbstractMedicineDescriptorViewModel selectedAlternateMedicineDescriptor) {
		if (!Utils.equals(this.selectedAlternateMedicineDescriptor, selectedAlternateMedicineDescriptor)) {
			final AbstractMedicineDescriptorViewModel oldVal = this.selectedAlternateMedicineDescriptor;
			this.selectedAlternateMedicineDescriptor = selectedAlternateMedicineDescriptor;
			changeSupport.firePropertyChange(PROPERTYNAME_SELECTED_ALT_MEDICINE_DESCRIPTOR, oldVal,
					selectedAlternateMedicineDescriptor);

		}

	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		if (!Utils.equals(this.filter, filter)) {
			final String oldVal = this.filter;
			this.filter = filter;
			// An empty ValidationResult is stored on each filter change to clear old messages.
			setValidationResult(new ValidationResult());
			changeSupport.firePropertyChange(PROPERTYNAME_FILTER, oldVal, filter);
		}
	}

	/**
	 * All MedicineValidators are resolved through the application's IObjectContainer. The double
	 * cast through raw Iterable is why the warnings are suppressed, and any failure is shown to
	 * the user.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void loadValidators() {

		if (validators == null) {

			LOG.finest("Loading Validators");
			validators = new ArrayList<MedicineValidator>();
			try {
				for (MedicineValidator validator : (Iterable<MedicineValidator>) (Iterable) Application
						.getInstance().getManager(IObjectContainer.class)
						.resolveAll(MedicineValidator.class)) {
					validators.add(validator);
				}

			} catch (Exception e) {
				Application.showException(e);
			}
		}
	}

	/**
	 * Builds a fresh result on each call, so a null medicine or an absence of validators publishes
	 * an empty result and clears old messages. StockValidator instances are skipped. Only
	 * IOException is caught; any messages added before it are still published.
	 */
	private void validateSelectedMedicine(final MedicineDescriptor medicine) {
		ValidationResult validationResult = new ValidationResult();
		try {

			if (medicine != null) {
				LOG.finest("Validating MedicineDescriptor '" + medicine.getName() + "'");

				if (validators == null) {
					loadValidators();
				}

				// no point in continuing if there are no validators
				if (validators == null || validators.size() == 0) {
					LOG.finest("No validators loaded");
				} else {
					// run validation
					for (MedicineValidator validator : validators) {
						if (patient == null) {
							loadPatientFromNode();
						}
						if (!(validator instanceof StockValidator))
							validationResult.addAllFrom(validator.validateMedicineDescriptor(
									patient, medicine));
					}
				}
			}
		} catch (IOException e) {
			LogUtils.logException(e);
		}

		setValidationResult(validationResult);
	}

	/**
	 * Reads the current node of the Application, which can differ from the node held in this.node.
	 */
	private void loadPatientFromNode() {
		patient = (Patient) Application.getInstance().getCurrentNode()
				.get(NODE_ATTRIBUTE_PATIENT);

	}


	/**
	 * The event fires only when the new result differs per Utils.equals.
	 */
	private void setValidationResult(ValidationResult validationResult) {
		if (!Utils.equals(this.validationResult, validationResult)) {
			if (LOG.isLoggable(Level.FINEST))
				LOG.finest("Updating validation component.");
			ValidationResult oldVal = this.validationResult;
			this.validationResult = validationResult;
			changeSupport.firePropertyChange(PROPERTYNAME_VALIDATION_RESULT, oldVal,
					this.validationResult);
		}
	}

	/**
	 * Fires no event; the next validation uses this patient instead of loading one from the node.
	 */
	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public boolean isPrimarySelected() {
		return primarySelected;
	}

	public void setPrimarySelected(boolean primarySelected) {
		if ((this.primarySelected != primarySelected)) {
			final boolean oldVal = this.primarySelected;
			this.primarySelected = primarySelected;
			changeSupport.firePropertyChange(PROPERTYNAME_PRIMARY_SELECTED, oldVal, primarySelected);
		}
	}

	/**
	 * Writes only when a node is held and the primary selection is a MedicineDescriptorViewModel.
	 * In that case it stores the selection's model and a scriptType taken from the script field,
	 * with 2 when that field is null.
	 */
	private void updateNode() {

		if (this.node != null) {

			if (selectedPrimaryMedicineDescriptor instanceof MedicineDescriptorViewModel) {
				final MedicineDescriptorViewModel selectedPrimaryMedicineDescriptor = (MedicineDescriptorViewModel) this.selectedPrimaryMedicineDescriptor;
				this.node.put(NODE_ATTRIBUTE_MEDICINE_DESCRIPTOR, selectedPrimaryMedicineDescriptor == null ? null
						: selectedPrimaryMedicineDescriptor.getModel());
				this.node.put("scriptType", Integer.valueOf(script == null ?
						2 : script.getType()));
			}
		}

	}

	public InteractionNode getNode() {
		return node;
	}

	/**
	 * No internal reaction is tied to this event. The node is read directly by
	 * getAlternateMedicineDescriptors and updateNode.
	 */
	public void setNode(InteractionNode node) {
		if (!Utils.equals(this.node, node)) {
			final InteractionNode oldVal = this.node;
			this.node = node;
			changeSupport.firePropertyChange(PROPERTYNAME_NODE, oldVal, node);
		}
	}

	/**
	 * Null entries are skipped. The map is replaced rather than cleared, sized to the provider
	 * count.
	 */
	private void refeshProviderNames() throws Exception {

		medicineProviderNames.getObservableList().clear();
		altMedProvidersNameToIdMap = new HashMap<>(alternateMedicineProviders.size());

		for (AlternateMedicineProvider altMedProvider : alternateMedicineProviders) {
			if (altMedProvider != null) {
				medicineProviderNames.getObservableList().add(altMedProvider.getName());
				altMedProvidersNameToIdMap.put(altMedProvider.getName(), altMedProvider.getId());
			}
		}

	}

	/**
	 * Resolves the current name to an id and selects the first provider with that id. For example,
	 * providers A (id "1") and B (id "2") with the name "B" give id "2", which selects B. When no
	 * provider matches, the previous selection is kept. A fresh provider object is then installed
	 * and the alternate list is reloaded.
	 */
	public void buildList() throws Exception {

		String id = altMedProvidersNameToIdMap.get(getMedicineProviderName());

		for (AlternateMedicineProvider altMedProvider : alternateMedicineProviders) {
			if (altMedProvider != null && altMedProvider.getId().equals(id)) {
				setSelectedAlternateMedicineProvider(altMedProvider);
				break;
			}
		}

		alternateListLoaderViewModel.setProvider(getAlternatesListProvider());
		alternateListLoaderViewModel.refresh();
	}

	/**
	 * Both methods read the fields at call time, so each load reflects the current primary
	 * selection and provider; grouping follows the selected provider.
	 */
	private ListLoaderViewModel.MedicineDescriptorProvider getAlternatesListProvider() {
		return new ListLoaderViewModel.MedicineDescriptorProvider() {
			@Override
			public MedicineDescriptor[] getDescriptors() throws Exception {
				return getAlternateMedicineDescriptors();
			}

			@Override
			public boolean useGrouping() {
				return selectedAlternateMedicineProvider != null && selectedAlternateMedicineProvider.isGroupingUsed();
			}
		};
	}

	public ObservableList<AlternateMedicineProvider> getAlternateMedicineProviders() {
		return alternateMedicineProviders;
	}


	public ObservableCollections.ObservableListHelper<String> getAlternateProviderList() {
		return medicineProviderNames;
	}

	/**
	 * Clears the validation messages, then fires; the internal listener then runs buildList with
	 * the new name.
	 */
	public void setMedicineProviderName(String medicineProviderName) {
		if (!Utils.equals(getMedicineProviderName(), medicineProviderName)) {
			final String oldVal = getMedicineProviderName();
			this.medicineProviderName = medicineProviderName;
			setValidationResult(new ValidationResult());
			changeSupport.firePropertyChange(PROPERTYNAME_MEDICINE_PROVIDER_NAME, oldVal,
					medicineProviderName);
		}
	}

	private String getMedicineProviderName() {
		return medicineProviderName;
	}

	/**
	 * Package-private toggle between the primary and alternate lists.
	 */
	void switchList() {
		setPrimarySelected(!primarySelected);
	}

	/**
	 * When called from the primary list, it moves focus to the alternates. When called from the
	 * alternate list, it commits the alternate selection. Setting null first makes the setter fire
	 * even when the same alternate is chosen twice in a row, since the setter skips unchanged
	 * values.
	 */
	void switchOrSelect() {

		if (primarySelected) {
			setPrimarySelected(false);
		} else {
			setSelectedMedicineDescriptor(null);
			setSelectedMedicineDescriptor(this.selectedAlternateMedicineDescriptor);
		}
	}

	/**
	 * A null list empties the providers. The fixed, different placeholder strings make
	 * PropertyChangeSupport fire, because it drops events whose old and new values are equal and
	 * non-null.
	 */
	public void setAlternateMedicineProviders(List<AlternateMedicineProvider> list) {

		if (!Utils.equals(this.alternateMedicineProviders, list)) {
			alternateMedicineProviders.clear();

			if (list != null) {
				alternateMedicineProviders.addAll(list);
			}

			changeSupport.firePropertyChange(PROPERTYNAME_ALTERNATE_MEDICINE_PROVIDERS_SET,
					"old medicine provider", "new medicine provider");
		}
	}

	public void setSelectedMedicineDescriptor(
			AbstractMedicineDescriptorViewModel selectedMedicineDescriptor) {
		if (!Utils.equals(this.selectedMedicineDescriptor, selectedMedicineDescriptor)) {
			final AbstractMedicineDescriptorViewModel oldValue = this.selectedMedicineDescriptor;
			this.selectedMedicineDescriptor = selectedMedicineDescriptor;
			changeSupport.firePropertyChange(PROPERTYNAME_SELECTED_MEDICINE_DESCRIPTOR, oldValue,
					selectedMedicineDescriptor);
		}
	}


	public AbstractMedicineDescriptorViewModel getSelectedMedicineDescriptor() {
		return selectedMedicineDescriptor;
	}

	/**
	 * One-way switch with no matching event.
	 */
	public void setAllowOverideSelection() {
			this.allowOverideSelection = true;		 
	}
	
	public boolean isAllowOverideSelection() {
		return this.allowOverideSelection;		 
	}
}
