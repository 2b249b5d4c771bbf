/*
 * Keeps a client-side cache of booked legal entity partner nodes per partner key and loads missing
 * keys in batches. A count query for an uncached key returns a loading marker and schedules the
 * key with the IntervallUpdater. After a 250 ms window, BookedLepWorker fetches all collected keys
 * in one server call, then stores the sets and tells listeners on the Swing event dispatch thread.
 * Server notifications patch cached sets node by node, and a change in the partner data model
 * clears the whole cache. The cache is shared between the event dispatch thread and pool threads,
 * and its query, update and store methods synchronize on the manager.
 */
package com.calnolio.summa.client.serveraccess;

import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.session.SessionComponent;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.notification.ClientNotificationEvent;
import com.calnolio.sarah.shared.notification.ClientNotificationListener;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalEntityPartnerServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.notification.LEPUsageChangedClientNotificationEvent;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * Manager for the booked Legal Entity Partner nodes per partner key. This is based on the same Mechanism as the
 * IsEmptyRequests and uses the IntervallUpdater to handle the Async Queue for this task
 */
public class LEPUsageManager extends AbstractApplicationComponent
    implements ClientNotificationListener, SessionComponent {

    private static final ApplicationComponentID componentId = ApplicationComponentID
        .createWithApplicationComponentClass(LEPUsageManager.class);

    /**
     * Returned by getBookedLegalEntityPartnerCount() in place of a count while a key is still
     * loading; Integer.MIN_VALUE can never be a set size.
     */
    public static int SHOW_LOADING_NODE = Integer.MIN_VALUE;

    /**
     * A single worker instance, so every key requested through this manager joins the same pending
     * batch in the updater.
     */
    private final IntervallUpdater.Worker worker;
    /**
     * The map of Booked Nodes grouped by the partnerKey
     */
    private final Map<Long, Set<LegalEntityPartnerItemTreeDataNode>> bookedNodesByKey;
    /**
     * Keys scheduled for loading and not yet answered. It stops a key from being queued again
     * while its load is in flight.
     */
    private final Set<Long> requestedKeys;

    private final List<LEPUsageListener> listeners;

    /**
     * Kept in a field so executePrepareStop() removes the same listener the constructor
     * registered.
     */
    private final DataModelListener dataModelListener;

    public static LEPUsageManager getInstance() {
        return (LEPUsageManager) Application.getApplicationComponent(componentId);
    }

    public static ApplicationComponentBuilder createApplicationComponentbuilder() {
        return new DefaultApplicationComponentBuilder(componentId, false, LEPUsageManager::new);
    }

    /**
     * Listeners are registered at construction. Both listeners are removed again in
     * executePrepareStop().
     */
    private LEPUsageManager() {
        this.worker = new BookedLepWorker();
        bookedNodesByKey = new HashMap<>();
        requestedKeys = new HashSet<>();
        listeners = new ArrayList<>();
        dataModelListener = (DataModelEvent event) -> reload();
        accessBridge().addClientNotificationListener(LEPUsageChangedClientNotificationEvent.class, this);
        DataModelAccess
            .addDataModelListener(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), dataModelListener);
    }

    /**
     * Calls made off the event dispatch thread are ignored without error, so the list only changes
     * on the thread where fireChanged() iterates it.
     */
    public void addListener(LEPUsageListener listener) {
        if (LNSwingUtilities.isEventDispatchThread()) {
            listeners.add(listener);
        }
    }

    public void removeListener(LEPUsageListener listener) {
        if (LNSwingUtilities.isEventDispatchThread()) {
            listeners.remove(listener);
        }
    }

    /**
     * Example: a key with three cached nodes returns 3. An uncached key queues a load and returns
     * SHOW_LOADING_NODE until storeResults() fills the cache and listeners are told.
     */
    public synchronized int getBookedLegalEntityPartnerCount(long partnerKey) {
        Set<LegalEntityPartnerItemTreeDataNode> nodeSet = bookedNodesByKey.get(partnerKey);
        if (nodeSet != null) {
            return nodeSet.size();
        }
        requestLoad(partnerKey);
        return SHOW_LOADING_NODE;
    }

    /**
     * Returns null for keys not in the cache and, unlike the count query, does not start a load.
     */
    public synchronized Set<LegalEntityPartnerItemTreeDataNode> getBookedLegalEntityPartner(long partnerKey) {
        return bookedNodesByKey.get(partnerKey);
    }

    @Override
    public void notify(ClientNotificationEvent clientNotificationEvent) {
        // The cast relies on this listener being registered in the constructor only for
        // LEPUsageChangedClientNotificationEvent.
        LEPUsageChangedClientNotificationEvent lepEvent = (LEPUsageChangedClientNotificationEvent) clientNotificationEvent;
        synchronized( this ) {
            for (Map.Entry<Long, Map<LegalEntityPartnerItemTreeDataNode, Integer>> entry : lepEvent.getUpdates()
                .entrySet()) {
                Long partnerKey = entry.getKey();
                Set<LegalEntityPartnerItemTreeDataNode> nodeSet = bookedNodesByKey.get(partnerKey);
                if (nodeSet == null) {
                    // Not loaded yet; the next count query loads the full set from the server.
                    continue;
                }
                for (Map.Entry<LegalEntityPartnerItemTreeDataNode, Integer> nodeCountEntry : entry.getValue()//
                    .entrySet()) {
                    // A count of 0 means the node is no longer booked; any other count adds it.
                    if (nodeCountEntry.getValue() == 0) {
                        nodeSet.remove(nodeCountEntry.getKey());
                    }
                    else {
                        nodeSet.add(nodeCountEntry.getKey());
                    }
                }
                // An emptied set is dropped rather than kept, so the next count query for this key
                // loads from the server instead of answering 0.
                if (nodeSet.isEmpty()) {
                    bookedNodesByKey.remove(partnerKey);
                }
            }
        }
        // Runs outside the lock. fireChanged() throws if this notification did not arrive on the
        // event dispatch thread, and by then the updates above are already applied.
        fireChanged();
    }

    @Override
    protected void executeStart() {
        // nothing to do
    }

    @Override
    protected void executePrepareStop() {
        accessBridge().removeClientNotificationListener(LEPUsageChangedClientNotificationEvent.class, this);
        DataModelAccess
            .removeDataModelListener(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), dataModelListener);
    }

    @Override
    protected void executeStop() {
        // nothing to do
    }

    private void requestLoad(long partnerKey) {
        // Set.add returns false for a key already in flight, so that key is not scheduled twice.
        if (requestedKeys.add(partnerKey)) {
            IntervallUpdater.getInstance().schedule(worker, partnerKey);
        }
    }

    private void fireChanged() {
        // Listeners are only notified on the event dispatch thread; on any other thread an
        // IllegalStateException is thrown.
        IntervallUpdater.checkEventDispatchThread();
        listeners.forEach(LEPUsageListener::lepUsageChanged);
    }



    private synchronized void reload() {
        IntervallUpdater.checkEventDispatchThread();
        // Only cached sets are dropped, so later count queries load those keys again.
        bookedNodesByKey.clear();
        fireChanged();
    }

    /**
     * Batches partner keys for this manager, using the 250 ms default window.
     */
    private class BookedLepWorker implements IntervallUpdater.Worker<Long> {

        private long expiryMillis;

        @Override
        public void work(final List<Long> list) {// list of partner Keys
            try {
                LegalEntityPartnerServlet legalEntityServlet = ServletAccess.get(LegalEntityPartnerServlet.class);
                List<List<LegalEntityPartnerItemTreeDataNode>> bookedLeps = legalEntityServlet
                    .readListOfBookedLegalEntityPartners(list);
                SwingUtilities.invokeLater(() -> {
                    storeResults(list, bookedLeps);
                    fireChanged();
                });
            }
            catch( ServerAccessException e ) {
                // storeResults() is not reached on failure, so the keys of this batch are released
                // here and later queries for them schedule a new load.
                SwingUtilities.invokeLater(() -> requestedKeys.removeAll(list));
                ServerAccessUIUtil.showErrorMessage(null, e);
            }
        }

        @Override
        public List<Long> createEmptyList() {
            return new ArrayList<>();
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(expiryMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public void resetCurrentMillis() {
            expiryMillis = System.currentTimeMillis() + IntervallUpdater.Worker.RefreshDelay.DEFAULT_DELAY.getDelay();
        }

        @Override
        public int compareTo(Delayed o) {
            // Same ordering as the other workers: the shorter remaining delay sorts first.
            long otherDelay = this.getDelay(TimeUnit.MILLISECONDS);
            long thisDelay = o.getDelay(TimeUnit.MILLISECONDS);
            if (otherDelay == thisDelay) {
                return 0;
            }
            else if (otherDelay > thisDelay) {
                return 1;
            }
            else {
                return -1;
            }
        }
    }

    /**
     * Entry i of the result belongs to key i, and a null entry leaves that key uncached. Every key
     * of the batch leaves requestedKeys, so a later count query schedules an uncached key again.
     */
    private synchronized void storeResults(List<Long> keys, List<List<LegalEntityPartnerItemTreeDataNode>> result) {
        for (int i = 0; i < result.size(); i++) {
            List<LegalEntityPartnerItemTreeDataNode> leps = result.get(i);
            if (leps != null) {
                Set<LegalEntityPartnerItemTreeDataNode> nodeSet = new HashSet<>();
                nodeSet.addAll(leps);
                bookedNodesByKey.put(keys.get(i), nodeSet);
            }
        }
        requestedKeys.removeAll(keys);
    }

    private static SarahAccessBridge accessBridge() {
        // Gets the bridge inside AccessController.doPrivileged; it is used both to register and to
        // unregister the notification listener.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    public interface LEPUsageListener {
        void lepUsageChanged();
    }
}
