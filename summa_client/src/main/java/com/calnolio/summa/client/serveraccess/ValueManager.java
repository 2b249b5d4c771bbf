/*
 * Serves account values to EDT callers from a client-side cache and fetches missing or expired
 * ones from the server in batches. getValue returns whatever is cached, even if stale, and queues
 * the key with the shared IntervallUpdater, which later calls work with a list of keys. work reads
 * the values off the EDT, then stores them in the cache on the EDT and notifies listeners. Server
 * notifications raise the known revision and expire the affected entries, so later getValue calls
 * fetch them again. Results older than the newest revision are discarded and their keys queued
 * again.
 */
package com.calnolio.summa.client.serveraccess;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.GarbageCollectionMonitor;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.notification.ClientNotificationEvent;
import com.calnolio.sarah.shared.notification.ClientNotificationListener;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.EmptyValueArray;
import com.calnolio.summa.shared.GetValuesResult;
import com.calnolio.summa.shared.SplitUpKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.communication.servlet.imdb.SplitUpServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.notification.AccountValueClientNotificationEvent;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import ln.base_data.i18n.UIText;

/**
 * The client-side orchestration of retrieving and caching values.
 *
 * <p>This class is responsible for:
 * <ul><li>maintaining a cache of recently retrieved values
 *     <li>retrieving new ad-hoc values on request
 *     <li>retrieving periodically refreshed values on request
 *     <li>reacting to notifications about changed values and invalidating
 *         them.
 * </ul>
 * </p>
 */
public class ValueManager implements IntervallUpdater.Worker<AccountValueKey>, ClientNotificationListener, GarbageCollectionMonitor.PreGCListener {
    /**
     * Read and written only on the EDT: getValue, notify and the callbacks that work posts with
     * invokeLater all check for or run on it.
     */
    private ValueCache cache = new ValueCache();
    /**
     * Keys already queued with the updater, so that repeated getValue calls for the same missing
     * key queue it only once.
     */
    private Set<AccountValueKey> pendingKeys = new HashSet<>();
    private IntervallUpdater updater = IntervallUpdater.getInstance();
    private EventListenerList listeners = new EventListenerList();
    /**
     * Newest revision announced by a notification; starting at Integer.MIN_VALUE means no result
     * is rejected before the first notification.
     */
    private int latestRevisionId = Integer.MIN_VALUE;
    private long nextRefreshMillis;

    public interface Listener extends EventListener {
        default void retrievingValues( int retrievedCount ) {}
        void valuesChanged( int changedCount, int pendingCount );
    }

    public static synchronized ValueManager getInstance() {
        // The instance is created through the updater's worker registry, so this manager is also
        // the worker the updater schedules keys for.
        return IntervallUpdater.getInstance().getWorker( ValueManager.class, ValueManager::new );
    }

    private ValueManager() {
        SarahAccessBridge.getInstance().addClientNotificationListener( AccountValueClientNotificationEvent.class, this );
        GarbageCollectionMonitor.addPreGCListener( this );
    }

    @Override
    public List<AccountValueKey> createEmptyList() {
        return new ArrayList<>( 250 );
    }

    public void addValueListener( Listener listener ) {
        listeners.add( Listener.class, listener );
    }

    public void removeValueListener( Listener listener ) {
        listeners.remove( Listener.class, listener );
    }

    public SplitUpFacade readAccountValueSplitUp(UIContext context, SplitUpKey key)
            throws ServerAccessException {
        ServletRequestAbortController asyncCallController = new ServletRequestAbortController(context);
        // The same abort controller goes to the servlet call and to the status-display helper, so
        // aborting the request in the UI context can stop the running request.
        return ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(context, () -> {
            return ServletAccess.get(SplitUpServlet.class, asyncCallController).readAccountValueSplitUp(key);

        }, UIText.DE("Erstelle Kontoblatt..."), "KEY_CreateSplitUp", asyncCallController);
    }

    /**
     * Returns the cached values for the given key.
     *
     * <p>If no value is cached for the key or the cached value has expired,
     * its retrieval is scheduled unless it is already pending.</p>
     *
     * <p>Must be called from the EDT.</p>
     *
     * @param key   the key of the value to be retrieved; may not be {@code null}
     * @return {@link EmptyValueArray#instance} if the key is not valid, the
     * cached value array if one is cached (even if expired), {@code null}
     * otherwise
     */
    public ValueArray getValue( AccountValueKey key ) {
        IntervallUpdater.checkEventDispatchThread();
        if ( ! key.isValid() ) {
            return EmptyValueArray.instance;
        }
        ValueCacheEntry entry = cache.get( key );
        // Expired entries are still returned below; only their refresh is queued here.
        if ( ( entry == null || entry.isExpired() ) && ! pendingKeys.contains( key ) ) {
            pendingKeys.add( key );
            updater.schedule( this, key );
        }
        return ( entry == null ) ? null : entry.getValueArray();
    }

    @Override
    public void work( List<AccountValueKey> keys ) {
        // Listeners are told the batch size on the EDT before the blocking server call starts.
        SwingUtilities.invokeLater( () -> fireRetrievingValues( keys.size() ) );
        try {
            GetValuesResult res = ServletAccess.get( ValuesServlet.class ).readValues( keys );
            SwingUtilities.invokeLater( () -> {
                IntervallUpdater.checkEventDispatchThread();
                // Keys whose values were computed before the newest notification go back into
                // pendingKeys and are queued again instead of being cached. For example, if a
                // notification raised latestRevisionId to 7 while the request ran and the result
                // carries revision 6, the whole batch is fetched again.
                if ( res.getRevisionID() < latestRevisionId ) {
                    // re-queue to redo work
                    for ( AccountValueKey key : keys ) {
                        pendingKeys.add( key );
                        updater.schedule( this, key );
                    }
                } else {
                    int i = 0;
                    for ( AccountValueKey key : keys ) {
                        // Result values match keys by position: the i-th value belongs to the i-th
                        // key of the requested list.
                        cache.put( key, res.getValue( i++ ) );
                    }
                    pendingKeys.removeAll( keys );
                    fireValuesChanged( keys.size() );
                }
            } );
        } catch ( ServerAccessException ex ) {
            // On failure nothing is cached and the keys stay in pendingKeys, so getValue does not
            // queue them again until notify clears the set.
            ServerAccessUIUtil.showErrorMessage( null, ex );
        }
    }

    @Override
    public void notify( ClientNotificationEvent uncastEvent ) {
        IntervallUpdater.checkEventDispatchThread();
        assert uncastEvent instanceof AccountValueClientNotificationEvent;
        AccountValueClientNotificationEvent event = ( AccountValueClientNotificationEvent )uncastEvent;
        // Math.max keeps the revision from going backwards if notifications arrive out of order.
        latestRevisionId = Math.max( latestRevisionId, event.getRevisionID() );
        if ( event.isClearAll() ) {
            cache.invalidateAll();
        } else {
            // mark all values as expired that have to be refreshed
            for ( long oid : event.getConsolidatableOIDs() ) {
                cache.invalidateConsolidatable( oid );
            }
            Set<Long> lepOIDs = event.getLegalEntityPartnerOIDs();
            // A null set of partner OIDs means that only consolidatables are invalidated.
            if ( lepOIDs != null ) {
                for ( long lepOID : lepOIDs ) {
                    cache.invalidateLegalEntityPartner( lepOID );
                }
            }
        }
        // Clearing the pending set lets the next getValue queue expired keys again even if an
        // older request is still running. Firing with a count of zero then prompts listeners to
        // read their values again.
        pendingKeys.clear();
        fireValuesChanged( 0 );
    }

    @Override
    public void prepareGC( boolean aggressive ) {
        // Entries are only marked expired here and stay in the cache; removal happens only through
        // the cache's eviction.
        cache.invalidateAll();
    }

    void cleanUpCache() {
        // The cache samples entry access times and removes entries not accessed after the sampled
        // median, which is roughly the older half.
        cache.scheduleEviction();
    }

    // for diagnostics
    SimpleTableReport createCacheReport() {
        return cache.createReport();
    }

    String getCacheSummary() {
        return cache.describe();
    }

// SUPPORT
    private void fireRetrievingValues( int keyCount ) {
        for ( Object obj : listeners.getListeners( Listener.class ) ) {
            ( ( Listener )obj ).retrievingValues( keyCount );
        }
    }

    private void fireValuesChanged( int changedKeyCount ) {
        for ( Object obj : listeners.getListeners( Listener.class ) ) {
            ( ( Listener )obj ).valuesChanged( changedKeyCount, pendingKeys.size() );
        }
    }

// implement Delayed
    @Override
    public long getDelay( TimeUnit unit ) {
        // The result is negative once the refresh time has passed.
        return unit.convert( nextRefreshMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS );
    }

    @Override
    public void resetCurrentMillis() {
        // Sets the next refresh to the current time plus the default delay; getDelay and compareTo
        // count down from this value.
        nextRefreshMillis = System.currentTimeMillis() + IntervallUpdater.Worker.RefreshDelay.DEFAULT_DELAY.getDelay();
    }

    @Override
    public int compareTo( Delayed other ) {
        long thisDelay = getDelay( TimeUnit.MILLISECONDS );
        long otherDelay = other.getDelay( TimeUnit.MILLISECONDS );
        // Compares the two delays directly instead of subtracting them, so a long difference can
        // never overflow an int. For example, delays of 100 and 250 milliseconds give -1.
        if ( thisDelay == otherDelay ) {
            return 0;
        } else if ( thisDelay > otherDelay ) {
            return 1;
        } else {
            return -1;
        }
    }
}
