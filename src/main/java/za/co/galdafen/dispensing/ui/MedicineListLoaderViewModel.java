/*
 * Loads the alternates of the medicine on the current interaction node into the inherited
 * observable list, using two background workers in turn. createWorker builds a ListBuilder from
 * the current provider and attaches a state listener to it. The listener keeps the loading flag in
 * step with the builder and, once the builder is done, starts an ExtrasLoader on the same view
 * models. ExtrasLoader passes the medicines that still lack extras to each MedicineExtrasProvider
 * and merges the results into the matching rows. When the provider uses grouping, it then adds one
 * header row per group name and re-sorts with the preferred-drug comparator. The provider and
 * extrasProviders fields are read by these workers at the points where they run, not copied up
 * front, except that ListBuilder captures the provider when it is created.
 */
package za.co.galdafen.dispensing.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.jdesktop.observablecollections.ObservableList;

import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.AlternateMedicineProvider;
import za.co.galdafen.dispensing.ExtrasProvider;
import za.co.galdafen.dispensing.MedicineExtrasProvider;
import za.co.galdafen.dispensing.Script;
import za.co.galdafen.ioc.IObjectContainer;
import za.co.galdafen.oaf.Application;
import za.co.galdafen.oaf.usecase.InteractionNode;
import za.co.galdafen.ui.PreferredDrugProvider;
import za.co.galdafen.utils.HashPair;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

public class MedicineListLoaderViewModel extends AbstractListLoaderViewModel<MedicineViewModel> {

    public final static String PROPERTYNAME_PROVIDER = "provider";

    /**
     * Supplies a medicine array; implementations may throw any exception.
     */
    public interface MedicineProvider {
        public Medicine[] getMedicines() throws Exception;
    }

    /**
     * Builds the alternates list off the event thread; the provider is captured at construction,
     * so a later setProvider does not change a build already under way.
     */
    final class ListBuilder extends SwingWorker<List<MedicineViewModel>, Void> {

        private final AlternateMedicineProvider provider;

        private ListBuilder(AlternateMedicineProvider provider) {
            this.provider = provider;
        }

        @Override
        protected List<MedicineViewModel> doInBackground() throws Exception {
            // Both the medicine and the script are taken from the interaction node current when
            // the worker runs, not when it was created.
            InteractionNode node = Application.getInstance().getCurrentNode();
            Medicine currentMedicine = (Medicine) node.get("medicine");
            Script script = (Script) node.get("script");
            // With no script on the node, alternates are requested as acute.
            int scriptType = Script.TYPE_ACUTE;
            if (script != null)
                scriptType = script.getType();
            if (provider != null && currentMedicine != null) {
                Medicine[] alternates = provider.getAlternates(currentMedicine, scriptType, node);
                if (alternates != null && !isCancelled()) {
                    // The set drops alternates whose view models are equal, and the returned list
                    // follows HashSet iteration order, not the provider's order.
                    Set<MedicineViewModel> set = new HashSet<MedicineViewModel>(alternates.length);
                    for (Medicine m : alternates) {
                        // An interrupt without cancellation ends the loop early but still returns
                        // the alternates gathered so far.
                        if (isCancelled() || Thread.currentThread().isInterrupted())
                            break;
                        set.add(new MedicineViewModel(m, Integer.valueOf(scriptType)));
                    }
                    // The null is never added to the list, because get() in done throws
                    // CancellationException for a cancelled worker.
                    if (isCancelled())
                        return null;
                    return new ArrayList<MedicineViewModel>(set);
                }
            }
            // Reached when there is no provider, no current medicine, or no alternates; the empty
            // list makes done clear the displayed entries.
            return new ArrayList<MedicineViewModel>();
        }

        @Override
        protected void done() {
            try {
                // The list is cleared before get() is called, so a cancelled or interrupted build
                // leaves it empty rather than showing the previous alternates.
                entries.getObservableList().clear();
                entries.getObservableList().addAll(get());
            } catch (CancellationException disregard) {
            } catch (InterruptedException disregard) {
            } catch (ExecutionException ex) {
                // A failure inside doInBackground or the provider arrives here wrapped; it is
                // reported and the list stays cleared.
                Application.showThrowable(null, "Failed to load Medicines", ex);
            }
        }
    }

    private AlternateMedicineProvider provider;
    private List<MedicineExtrasProvider> extrasProviders;

    /**
     * Fires a change only when Utils.equals finds the old and new providers different, so setting
     * the same provider twice fires once.
     */
    public void setProvider(AlternateMedicineProvider provider) {
        if (!Utils.equals(this.provider, provider)) {
            AlternateMedicineProvider old = this.provider;
            this.provider = provider;
            changeSupport.firePropertyChange(PROPERTYNAME_PROVIDER, old, provider);
        }
    }

    /**
     * The list is stored as given, not copied; null means the extras pass fetches nothing but
     * still marks rows as loaded.
     */
    public void setExtrasProviders(List<MedicineExtrasProvider> providers) {
        this.extrasProviders = providers;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected SwingWorker<?, ?> createWorker() {
        // A new ListBuilder is made on every call, so each load uses whatever provider is set at
        // that moment.
        final ListBuilder builder = new ListBuilder(provider);
        PropertyChangeListener listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // SwingWorker delivers its property changes on the event thread, so setLoading and
                // the start of the second worker both happen there; loading is true only while the
                // state is STARTED.
                if (evt.getPropertyName().equals("state")) {
                    SwingWorker.StateValue value = (SwingWorker.StateValue) evt.getNewValue();
                    setLoading(value == SwingWorker.StateValue.STARTED);
                    if (value == SwingWorker.StateValue.DONE) {
                        try {
                            // When the builder is done, get() returns without blocking. If the
                            // builder was cancelled or failed, get() throws, the exception is
                            // swallowed and no extras pass starts. Otherwise the ExtrasLoader
                            // replaces the builder in the inherited worker field.
                            worker = new ExtrasLoader(builder.get());
                            worker.execute();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        };
        builder.addPropertyChangeListener(listener);
        return builder;
    }

    /**
     * Second pass: fetches extra information for the built view models and, optionally, groups
     * them under header rows.
     */
    private final class ExtrasLoader extends SwingWorker<Void, Void> {

        private final List<MedicineViewModel> meds;

        private ExtrasLoader(List<MedicineViewModel> meds) {
            this.meds = meds;
        }

        @Override
        protected Void doInBackground() throws Exception {
            // Providers call back with a Medicine, so rows are found again by the pair of name and
            // nappi code. Two medicines with the same pair share one map entry, and only the later
            // view model gets the extras.
            final Map<HashPair<String, String>, MedicineViewModel> vmMap = new HashMap<HashPair<String, String>, MedicineViewModel>(meds.size());
            final List<Medicine> list = new ArrayList<Medicine>(meds.size());
            for (MedicineViewModel m : meds) {
                if (Thread.currentThread().isInterrupted() || isCancelled())
                    break;
                // Rows already marked as loaded are skipped, so their extras are not requested
                // again.
                if (!m.isExtraInfoLoaded()) {
                    Medicine med = m.getMedicine();
                    vmMap.put(buildHashPair(med), m);
                    list.add(med);
                }
            }
            if (extrasProviders != null) {
                for (ExtrasProvider<Medicine> ep : extrasProviders) {
                    if (Thread.currentThread().isInterrupted() || isCancelled())
                        break;
                    // Every provider receives the same list. The callback expects each key to be
                    // one of those medicines, because vmMap.get would otherwise return null.
                    ep.getExtras(list, new ExtrasProvider.Callback<Medicine>() {
                        @Override
                        public void call(Medicine key, Map<String, Object> extras) {
                            MedicineViewModel med = vmMap.get(buildHashPair(key));
                            med.addExtras(extras);
                            med.setExtraInfoLoaded(true);
                        }
                    });
                }
            }
            return null;
        }

        private HashPair<String, String> buildHashPair(Medicine med) {
            return new HashPair<String, String>(med.getName(), med.getNappiCode());
        }

        @Override
        protected void done() {
            // get() rethrows a failure from doInBackground as ExecutionException, which skips both
            // marking and grouping.
            try {
                get();
                //mark as done.
                for (int i = 0; i < meds.size(); i++) {
                    // Every row is marked as loaded, even one that no provider answered for. The
                    // index i is passed to fireElementChanged, which relies on meds holding the
                    // same view models in the same order as the list filled by ListBuilder.done.
                    meds.get(i).setExtraInfoLoaded(true);
                    entries.fireElementChanged(i);
                }
                //let's group
                if (provider != null && provider.isGroupingUsed()) {
                    // The comparator comes from the object container. A resolve failure is logged
                    // and grouping goes ahead unsorted.
                    IObjectContainer container = Application.getInstance().getManager(IObjectContainer.class);
                    Comparator<? super MedicineViewModel> comparator = null;
                    try {
                        PreferredDrugProvider pdp = container.resolve(PreferredDrugProvider.class);
                        if (pdp != null)
                            comparator = pdp.getComparator();
                    } catch (Exception ex) {
                        LogUtils.logException(ex);
                    }
                    List<MedicineViewModel> toAdd = new ArrayList<MedicineViewModel>();
                    ObservableList<MedicineViewModel> backingList = entries.getObservableList();
                    if (comparator != null)
                        Collections.sort(backingList, comparator);
                    // previousGroup starts as null, so leading rows with no group name get no
                    // header. For sorted group names A, A, B, two headers (A and B) are collected.
                    // Unsorted names A, B, A would collect three.
                    String previousGroup = null;
                    for (Iterator<MedicineViewModel> iterator = backingList.iterator(); iterator.hasNext(); ) {
                        MedicineViewModel medicineViewModel = iterator.next();
                        String groupName = (String) medicineViewModel.getExtra("groupName");
                        if (!Utils.equals(previousGroup, groupName)) {
                            previousGroup = groupName;
                            // Header rows are built from the group name alone and carry the group
                            // name and id of the first row seen in that group.
                            MedicineViewModel groupRow = new MedicineViewModel(previousGroup);
                            groupRow.putExtra("groupName", previousGroup);
                            groupRow.putExtra("groupId", medicineViewModel.getExtra("groupId"));
                            groupRow.setExtraInfoLoaded(true);
                            toAdd.add(groupRow);
                        }
                    }
                    // The headers are collected in a separate list and appended after the loop,
                    // because adding while iterating would disturb the iterator. The second sort
                    // must place each header among its group; without a comparator, the headers
                    // stay at the end of the list.
                    backingList.addAll(toAdd);
                    if (comparator != null)
                        Collections.sort(backingList, comparator);
                }
            } catch (InterruptedException ignore) {
            } catch (CancellationException igonre) {
            } catch (ExecutionException ex) {
                Application.showException(ex);
            }
        }
    }

}
