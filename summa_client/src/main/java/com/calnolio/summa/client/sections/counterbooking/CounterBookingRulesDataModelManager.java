/*
 * Loads counter-booking maps on demand and caches them in a shared data model keyed by journal
 * key, the pair of financial area and time level. getCounterBookingMap returns a loaded map at
 * once. Otherwise it returns an empty map and schedules the key, at most once while pending, on an
 * IntervallUpdater worker that reads keys in batches from the server. When the data model changes,
 * its listener clears keys that have arrived and tells the change listeners, which can then query
 * again. The container and owner lookups build on that map and walk up the tree until a node
 * carries a container of the requested type. pendingJournalKeys is kept on the event dispatch
 * thread, and a failed read releases its keys there.
 */
package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.session.SessionComponent;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapMapDataModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.serveraccess.IntervallUpdater;
import com.calnolio.summa.shared.communication.datamodel.CounterBookingDataModelGenerator;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerMapWrapper;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.application.ApplicationComponentID;
import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.DefaultApplicationComponentBuilder;

import org.jetbrains.annotations.Nullable;

public final class CounterBookingRulesDataModelManager extends AbstractApplicationComponent implements SessionComponent {

    /**
     * Key under which the builder registers the component and getInstance looks it up.
     */
    private static final ApplicationComponentID componentId = ApplicationComponentID.createWithApplicationComponentClass(CounterBookingRulesDataModelManager.class);
    private final MapMapDataModel<JournalKey, Map<IdentifiableView, CounterBookingContainerMapWrapper>, IdentifiableView, CounterBookingContainerMapWrapper> counterBookingDataModel;
    /**
     * Keys already scheduled but not yet present in the model. They block duplicate scheduling
     * until they arrive or their read fails.
     */
    private final Set<JournalKey> pendingJournalKeys = new HashSet<>();
    /**
     * Being a set, adding the same listener twice registers it once. Notification order is not
     * defined.
     */
    private final Set<CounterBookingRulesChangeListener> changeListeners = new HashSet<>();

    private final DataModelListener dataModelListener = new DataModelListener() {

        @Override
        public void dataModelChanged(DataModelEvent event) {
            IntervallUpdater.checkEventDispatchThread();
            // Keys that now exist in the model stop being pending. Keys whose load failed are
            // released by the worker so that a later request schedules them again.
            pendingJournalKeys.removeAll(counterBookingDataModel.keySet());
            notifyListeners();
        }
    };

    /**
     * Private, so instances come only from the builder. It must run on the event dispatch thread,
     * and the listener it attaches is removed again in executePrepareStop.
     */
    private CounterBookingRulesDataModelManager() {
        IntervallUpdater.checkEventDispatchThread();
        counterBookingDataModel = DataModelAccess.get(CounterBookingDataModelGenerator.class);
        DataModelAccess.addDataModelListener(counterBookingDataModel, dataModelListener);
    }
    
    public static CounterBookingRulesDataModelManager getInstance() {
        return (CounterBookingRulesDataModelManager) Application.getApplicationComponent(componentId);
    }

    public static ApplicationComponentBuilder createApplicationComponentBuilder() {
        return new DefaultApplicationComponentBuilder(componentId, false, CounterBookingRulesDataModelManager::new);
    }

    /**
     * Searches from node upward: if a node has no container of the given type, its parent is
     * tried, and so on. For example, a position without its own rule but whose parent group has
     * one gets the group's container. A null node, or reaching the root without a match, yields
     * null.
     */
    @Nullable
    public CounterBookingRulesDataContainer getAssociatedContainer(FinancialAreaTreeDataNode financialArea,
                                                                   TimeLevelTreeDataNode timeLevel,
                                                                   TreeDataNode node,
                                                                   CounterBookingContainerValueType type) {
        if (node == null) {
            return null;
        }
        CounterBookingContainerMapWrapper counterBookingContainerMapWrapper = getCounterBookingMap(financialArea, timeLevel).get(node);
        CounterBookingRulesDataContainer container = counterBookingContainerMapWrapper != null ? counterBookingContainerMapWrapper.getCounterBookingRulesDataContainer(type) : null;
        if (container != null) {
            return container;
        }
        // A map that is not loaded yet is empty, so the search climbs to the root and returns null
        // until the data arrives.
        return node.getParent() == null ? null : getAssociatedContainer(financialArea, timeLevel, node.getParent(), type);
    }

    /**
     * Same upward walk as getAssociatedContainer, but returns the node that holds the container.
     * owner must be non-null.
     */
    public TreeDataNode getAssociatedOwner(FinancialAreaTreeDataNode financialArea,
                                           TimeLevelTreeDataNode timeLevel,
                                           TreeDataNode owner,
                                           CounterBookingContainerValueType type) {
        CounterBookingContainerMapWrapper counterBookingContainerMapWrapper = getCounterBookingMap(financialArea, timeLevel).get(owner);
        CounterBookingRulesDataContainer container = counterBookingContainerMapWrapper != null ? counterBookingContainerMapWrapper.getCounterBookingRulesDataContainer(type) : null;
        if (container != null) {
            return owner;
        }
        return owner.getParent() == null ? null : getAssociatedOwner(financialArea, timeLevel, owner.getParent(), type);
    }

    /**
     * Gets the counter booking map for the given financial area and time level. If it is not
     * loaded yet, it is requested from the server and an empty map is returned.
     *
     * @param financialArea the financial area for which the map is queried
     * @param timeLevel     the time level for which the map is queried
     * @return the map to the given key or an empty map
     */
    public Map<IdentifiableView, CounterBookingContainerMapWrapper> getCounterBookingMap(FinancialAreaTreeDataNode financialArea,
                                                                                         TimeLevelTreeDataNode timeLevel) {
        IntervallUpdater.checkEventDispatchThread();
        // An object ID of -1 on either argument yields an empty map with no server request.
        if (financialArea.getObjectID() == -1L || timeLevel.getObjectID() == -1L) {
            return Collections.emptyMap();
        }
        // The area is resolved again from its ID, and the resolved area's ID forms the key. An
        // area that cannot be resolved yields an empty map.
        financialArea = ConsolidatableElementClientUtil.getFinancialArea(financialArea.getObjectID());
        if (financialArea == null) {
            return Collections.emptyMap();
        }
        JournalKey journalKey = new JournalKey(financialArea.getObjectID(), timeLevel.getObjectID());

        Map<IdentifiableView, CounterBookingContainerMapWrapper> map = counterBookingDataModel.getMap(journalKey);
        if (map != null) {
            return map;
        }
        // Example: two lookups of the same key before the data arrives. The first marks it pending
        // and schedules it, and the second only returns the empty map.
        if (!pendingJournalKeys.contains(journalKey)) {
            pendingJournalKeys.add(journalKey);
            IntervallUpdater.getInstance().schedule(worker, journalKey);
        }
        // Callers get an empty map for now. Once the worker's read changes the model, the listener
        // notifies change listeners so they can ask again.
        return Collections.emptyMap();
    }

    void addListener(CounterBookingRulesChangeListener listener) {
        changeListeners.add(listener);
    }

    void removeListener(CounterBookingRulesChangeListener listener) {
        changeListeners.remove(listener);
    }

    @Override
    protected void executeStart() {
    }

    @Override
    protected void executePrepareStop() {
        // Detaches the model listener before stopping, so stopped components are no longer
        // notified.
        DataModelAccess.removeDataModelListener(counterBookingDataModel, dataModelListener);
    }

    @Override
    protected void executeStop() {
    }

    /**
     * Runs inside the model listener, on the event dispatch thread.
     */
    private void notifyListeners() {
        for (CounterBookingRulesChangeListener listener : changeListeners) {
            listener.counterBookingRulesModelChanged();
        }
    }

    /**
     * Delayed task used by IntervallUpdater. Its delay and ordering come from scheduledTimeMillis.
     */
    private final IntervallUpdater.Worker<JournalKey> worker = new IntervallUpdater.Worker<JournalKey>() {

        // Absolute deadline in epoch milliseconds, set by resetCurrentMillis.
        private long scheduledTimeMillis;

        // Receives the batch of keys collected by IntervallUpdater. On failure the error is shown
        // and the keys stop being pending, so a later request schedules them again.
        @Override
        public void work(List<JournalKey> list) {
            try {
                DataModelAccess.getDataModelGenerator(CounterBookingDataModelGenerator.class).executeReadingRegister(list);
            } catch (ServerAccessException e) {
                // The keys are copied so the later task works on a snapshot, independent of the
                // list passed in.
                List<JournalKey> failedKeys = new ArrayList<>(list);
                // The removal is posted to the event dispatch thread because pendingJournalKeys is
                // otherwise used only there.
                SwingUtilities.invokeLater(() -> pendingJournalKeys.removeAll(failedKeys));
                ServerAccessUIUtil.showErrorMessage(null, e);
            }
        }

        @Override
        public List<JournalKey> createEmptyList() {
            return new ArrayList<>();
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Remaining time until the deadline. For example, a deadline of 5000 at current time
            // 4200 gives 800 ms, converted to unit. The value turns negative once the deadline has
            // passed.
            return unit.convert(scheduledTimeMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public void resetCurrentMillis() {
            // Moves the deadline to now plus the default refresh delay.
            scheduledTimeMillis = System.currentTimeMillis() + IntervallUpdater.Worker.RefreshDelay.DEFAULT_DELAY.getDelay();
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders by remaining delay, sooner first. Comparing instead of subtracting keeps the
            // result sign correct for any pair of delays.
            long millis1 = getDelay(TimeUnit.MILLISECONDS);
            long millis2 = o.getDelay(TimeUnit.MILLISECONDS);
            if (millis1 == millis2) {
                return 0;
            } else {
                return millis1 > millis2 ? 1 : -1;
            }
        }
    };

    /**
     * Package-private callback, fired after each change of the counter-booking data model.
     */
    interface CounterBookingRulesChangeListener {

        void counterBookingRulesModelChanged();
    }
}
