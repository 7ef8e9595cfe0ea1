/*
 * Loads medicine descriptor view models into an observable list in two stages. createWorker
 * returns a ListBuilder that gets descriptors from the provider, wraps each one and replaces the
 * list contents. When that builder's state becomes DONE, its result goes to an ExtrasLoader, which
 * asks each extras provider for extra data about items not yet loaded and routes the answers back
 * by name and NAPPI. The ExtrasLoader then marks the items loaded and, if grouping is on, adds
 * heading rows ordered by the preferred-drug comparator. Last, it puts the chosen descriptor view
 * model at the top. The loading flag is true only while the builder runs.
 */
package za.co.galdafen.dispensing.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.jdesktop.observablecollections.ObservableList;

import za.co.galdafen.data.MedicineDescriptor;
import za.co.galdafen.dispensing.ExtrasProvider;
import za.co.galdafen.dispensing.MedicineDescriptorExtrasProvider;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.ui.PreferredDrugProvider;
import za.co.galdafen.utils.HashPair;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class ListLoaderViewModel extends AbstractListLoaderViewModel<AbstractMedicineDescriptorViewModel> {
	public static final String PROPERTYNAME_LOADING = "loading";
	/**
	 * When set, this item is placed at index 0 once the extras have loaded.
	 */
	private AbstractMedicineDescriptorViewModel medicineDescriptorViewModel;
	private MedicineDescriptorProvider provider;
	private List<MedicineDescriptorExtrasProvider> extrasProviders;

	private final class ExtrasLoader extends SwingWorker<Void, Void> {
		private final List<AbstractMedicineDescriptorViewModel> meds;
		private int groupCount = 0;

		private ExtrasLoader(List<AbstractMedicineDescriptorViewModel> meds) {
			this.meds = meds;
		}

		@Override
		protected Void doInBackground() throws Exception {
			// The key pairs description with NAPPI, so the descriptors that providers pass back
			// can be matched to their view models. Two items with the same pair share a key, and
			// the later one wins.
			final Map<HashPair<String, String>, AbstractMedicineDescriptorViewModel> vmMap = new HashMap<>(
					meds.size());
			final List<MedicineDescriptor> mds = new ArrayList<>(meds.size());
			for (AbstractMedicineDescriptorViewModel vm : meds) {
				// Quick exit strategy for the background thread
				if (Thread.currentThread().isInterrupted())
					break;
				if (isCancelled())
					break;

				// Only MedicineDescriptorViewModel items whose extras are not yet loaded are sent
				// to the providers.
				if (vm instanceof MedicineDescriptorViewModel) {
					MedicineDescriptorViewModel md = (MedicineDescriptorViewModel) vm;
					if (!md.isExtraInfoLoaded()) {
						vmMap.put(
								new HashPair<String, String>(md.getDescription(), md.getNappi()),
								vm);
						mds.add(md.getModel());
					}
				}
			}

			if (extrasProviders != null) {
				for (MedicineDescriptorExtrasProvider extrasProvider : extrasProviders) {
					// Quick exit strategy for the background thread
					if (Thread.currentThread().isInterrupted() || isCancelled())
						return null;

					// Every provider gets the same descriptor list. Each callback adds that
					// provider's extras to the matching view model.
					extrasProvider.getExtras(mds, new ExtrasProvider.Callback<MedicineDescriptor>() {
						@Override
						public void call(
								MedicineDescriptor medicine,
								Map<String, Object> extras) {
							AbstractMedicineDescriptorViewModel viewModel = vmMap
									.get(new HashPair<String, String>(medicine.getName(),
											medicine.getNappi()));
							// Descriptors with no matching view model are ignored.
							if (viewModel != null)
								viewModel.addExtras(extras);
						}
					});
				}
			}
			return null;
		}

		@Override
		protected void done() {
			try {
				get();
				for (int index = 0; index < meds.size(); index++) {
					// Marks every item in the batch, including those that were not sent to any
					// provider, and fires a change so each row repaints with its extras.
					meds.get(index).setExtraInfoLoaded(true);
					entries.fireElementChanged(index);
				}
				ObservableList<AbstractMedicineDescriptorViewModel> observableList = entries.getObservableList();

				if (provider.useGrouping()) {
					Comparator<? super AbstractMedicineDescriptorViewModel> comparator = null;
					IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
					// If resolving the preferred-drug provider fails, the error is logged and the
					// list is left unsorted.
					try {
						PreferredDrugProvider preferredDrugProvider = container.resolve(PreferredDrugProvider.class);
						if (preferredDrugProvider != null)
							comparator = preferredDrugProvider.getComparator();
					} catch (Exception e) {
						LogUtils.logException(e);
					}

					List<AbstractMedicineDescriptorViewModel> groupHeadings = new ArrayList<>();
					// Sorting first puts each group's items next to each other. A heading is added
					// each time the group name changes: names A, A, B give headings A and B, and
					// leading items with no group name get no heading.
					if (comparator != null)
						Collections.sort(observableList, comparator);

					String currentGroupName = null;
					for (AbstractMedicineDescriptorViewModel vm: observableList) {
						String groupName = (String) vm.getExtra("groupName");
						if (!Utils.equals(currentGroupName, groupName)) {
							currentGroupName = groupName;
							AbstractMedicineDescriptorViewModel groupHeading = new MedicineDescriptorGroupViewModel(currentGroupName);
							groupHeading.putExtra("groupName", currentGroupName);
							groupHeading.putExtra("groupId", vm.getExtra("groupId"));
							groupHeading.setExtraInfoLoaded(true);

							groupHeadings.add(groupHeading);
						}
					}

					// Headings are appended and then sorted into place by the comparator. Without
					// a comparator they stay at the end.
					observableList.addAll(groupHeadings);
					if (comparator != null)
						Collections.sort(observableList, comparator);
				} else {
					// Removes the pinned item first, so adding it at index 0 does not list it
					// twice.
					if (medicineDescriptorViewModel != null)
						observableList.remove(medicineDescriptorViewModel);
				}
				if (medicineDescriptorViewModel != null)
					observableList.add(0, medicineDescriptorViewModel);

			} catch (InterruptedException | CancellationException e) {
				// No log needed
			} catch (ExecutionException e) {
				Application.showException(e);
			}
		}
	}

	final class ListBuilder extends SwingWorker<List<AbstractMedicineDescriptorViewModel>, Void> {
		private final MedicineDescriptorProvider provider;

		private ListBuilder(MedicineDescriptorProvider provider) {
			this.provider = provider;
		}

		@Override
		protected List<AbstractMedicineDescriptorViewModel> doInBackground()
				throws Exception {
			List<AbstractMedicineDescriptorViewModel> viewModels;
			try {
				MedicineDescriptor[] mededs;
				mededs = provider.getDescriptors();
				// A null array from the provider, or a cancellation, gives an empty list.
				if (mededs == null || isCancelled()) {
					return new ArrayList<>();
				}
				viewModels = new ArrayList<>(mededs.length);
				for (MedicineDescriptor med : mededs) {
					// Quick exit strategy for the background thread
					if (isCancelled() || Thread.currentThread().isInterrupted())
						break;
					MedicineDescriptorViewModel vm = new MedicineDescriptorViewModel(med);
					viewModels.add(vm);
				}

				// A cancellation during the loop discards the partial list.
				if (isCancelled())
					viewModels = null;
				return viewModels;
			} catch (InterruptedException e) {
				return new ArrayList<>();
			}
		}

		@Override
		protected void done() {
			try {
				List<AbstractMedicineDescriptorViewModel> medicines = get();
				// Replaces the whole list with the new result. A cancelled worker throws from
				// get() instead, so the old contents stay.
				entries.getObservableList().clear();
				entries.getObservableList().addAll(medicines);
			} catch (CancellationException | InterruptedException e) {
				// Not an error, life goes on.
			} catch (ExecutionException e) {
				Application.showThrowable(null, "Failed to load Medicines", e);
			}
		}
	}

	public interface MedicineDescriptorProvider {
		/**
		 * May throw. The failure reaches done() as an ExecutionException and is shown to the user.
		 */
		MedicineDescriptor[] getDescriptors() throws Exception;
		/**
		 * When true, the extras stage sorts the list and inserts group heading rows.
		 */
		boolean useGrouping();
	}

	public ListLoaderViewModel(MedicineDescriptorProvider provider) {
		this.provider = provider;
	}

	public void setProvider(MedicineDescriptorProvider provider) {
		this.provider = provider;
	}

	public void setAbstractMedicineDescriptorViewModel(AbstractMedicineDescriptorViewModel medicineDescriptorViewModel) {
		this.medicineDescriptorViewModel = medicineDescriptorViewModel;
	}

	public void setExtrasProviders(List<MedicineDescriptorExtrasProvider> extrasProviders) {
		if (!Utils.equals(this.extrasProviders, extrasProviders)) {
			// Stores a copy, so later changes to the caller's list have no effect, and reloads
			// only when the list differs from the current one.
			this.extrasProviders = new ArrayList<>(extrasProviders);
			refresh();
		}
	}

	@Override
	protected SwingWorker<?, ?> createWorker() {
		ListBuilder listBuilder = new ListBuilder(provider);
		listBuilder.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("state")) {
					SwingWorker.StateValue value = (SwingWorker.StateValue) evt.getNewValue();
					// Loading is true only in the STARTED state, so the PENDING and DONE states
					// clear it.
					setLoading(value == SwingWorker.StateValue.STARTED);
					if (value == SwingWorker.StateValue.DONE) {
						try {
							@SuppressWarnings("unchecked")
							List<AbstractMedicineDescriptorViewModel> list = ((ListBuilder) worker)
							.get();
							worker = new ExtrasLoader(list);
							worker.execute();
						} catch (Exception e) {
							// Its a non event
						}
					}
				}
			}
		});
		return listBuilder;
	}
}
