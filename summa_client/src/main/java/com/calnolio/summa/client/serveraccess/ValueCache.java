package com.calnolio.summa.client.serveraccess;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.swing.SwingUtilities;

import ln.base_concurrency.ThreadPool;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;

/**
 * Memory store for retrieved account values.
 *
 * <p>This class caches the values retrieved by {@link ValueManager} from the
 * server; it uses an internally nested map structure indexed by Consolidatable
 * and LegalEntityPartner object IDs.</p>
 *
 * <p>To keep client memory requirements controllable, the class imposes a maximum
 * number of entries; when the cache grows over this max value, older
 * values will be discarded.</p>
 */
class ValueCache {

// INTERNAL DATA
    private static final long ENTRY_SIZE_BYTES = 300;
    private static final long MIN_MAX_SIZE_BYTES = 30 * 1024 * 1024;
    /**
     * The cache budget is a third of the heap, clamped to 30..300 MB, divided by 300 bytes per
     * entry. Example: a 3 GB heap gives 1 GB, which is clamped to 300 MB, so 1,048,576 entries. A
     * 60 MB heap gives 20 MB, which is raised to 30 MB, so 104,857 entries.
     */
    private static final long MAX_SIZE_BYTES = 300 * 1024 * 1024;
    /** Maximum number of individual cache entries a client may store (depends on client memory); */
    private static final int maxEntryCount = (int)Math.min(
        Integer.MAX_VALUE, 
        Math.max(MIN_MAX_SIZE_BYTES, Math.min( Runtime.getRuntime().maxMemory() / 3, MAX_SIZE_BYTES ))
            / ENTRY_SIZE_BYTES );

    /** Actual number of cache entries in map */
    private int entryCount = 0;
    
    // keyed by consolidatable OID, then by legal entity partner value provider OID
    private final Map<Long, Map<Long, Map<AccountValueKey, ValueCacheEntry>>> entries
        = new HashMap<Long, Map<Long, Map<AccountValueKey, ValueCacheEntry>>>();
    /**
     * Keeps at most one eviction pending; it is cleared only when evictOlderThan has run.
     */
    private boolean cleanupScheduled = false;

// METHODS
    void put( AccountValueKey key, ValueArray value ) {
        Map<Long, Map<AccountValueKey, ValueCacheEntry>> lepEntries
            = entries.get( key.getConsolidatableOID() );
        if ( lepEntries == null ) {
            lepEntries = new HashMap<Long, Map<AccountValueKey, ValueCacheEntry>>();
            entries.put( key.getConsolidatableOID(), lepEntries );
        }
        Map<AccountValueKey, ValueCacheEntry> valueEntries
            = lepEntries.get( key.getLegalEntityPartnerValueProviderOID() );
        if ( valueEntries == null ) {
            valueEntries = new HashMap<AccountValueKey, ValueCacheEntry>();
            lepEntries.put( key.getLegalEntityPartnerValueProviderOID(), valueEntries );
        }
        // entryCount counts slots, so replacing the value of an existing key leaves it unchanged.
        if ( valueEntries.put( key, new ValueCacheEntry( value ) ) == null ) {
            // added a new slot
            ++entryCount;
        }
        // Checked after counting so that the put crossing the limit triggers the eviction. The new
        // value itself is kept.
        trimIfOverLimit();
    }

    ValueCacheEntry get( AccountValueKey key ) {
        Map<Long, Map<AccountValueKey, ValueCacheEntry>> lepEntries
            = entries.get( key.getConsolidatableOID() );
        if ( lepEntries != null ) {
            Map<AccountValueKey, ValueCacheEntry> valueEntries
                = lepEntries.get( key.getLegalEntityPartnerValueProviderOID() );
            if ( valueEntries != null ) {
                ValueCacheEntry entry = valueEntries.get( key );
                if ( entry != null ) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Invalidation only marks entries expired. Nothing is removed and entryCount is unchanged, so
     * get still returns expired entries.
     */
    void invalidateAll() {
        for ( Map<Long, Map<AccountValueKey, ValueCacheEntry>> valueEntry : entries.values() ) {
            valueEntry.values().forEach( x -> x.values().forEach( ValueCacheEntry::markExpired ) );
        }
    }

    void invalidateConsolidatable( long oid ) {
        Map<Long, Map<AccountValueKey, ValueCacheEntry>> lepEntries = entries.get( oid );
        if ( lepEntries != null ) {
            lepEntries.values().forEach( x -> x.values().forEach( ValueCacheEntry::markExpired ) );
        }
    }

    /**
     * A partner OID can appear under any consolidatable, so every consolidatable map is searched.
     */
    void invalidateLegalEntityPartner( long oid ) {
        for ( Map<Long, Map<AccountValueKey, ValueCacheEntry>> lepEntries : entries.values() ) {
            Map<AccountValueKey, ValueCacheEntry> valueEntries = lepEntries.get( oid );
            if ( valueEntries != null ) {
                valueEntries.values().forEach( ValueCacheEntry::markExpired );
            }
        }
    }

    void scheduleEviction() {
        // Access times are sampled now, on the calling thread, while the removal happens later.
        // Entries accessed in between get newer times and survive.
        ThreadPool.getInstance().schedule( new EvictionTask( entries.values() ) );
    }
    
    SimpleTableReport createReport() {
        if ( entries.isEmpty() ) {
            return SimpleTableReport.EMPTY;
        }
        SimpleTableReport report = new SimpleTableReport();
        report.addLeftColumn( Text.valueOf( "consolidatable" ) );
        report.addLeftColumn( Text.valueOf( "cache entry count" ) );
        for ( Map.Entry<Long, Map<Long, Map<AccountValueKey, ValueCacheEntry>>> entry : entries.entrySet() ) {
            SimpleTableReport.Row row = report.addRow();
            row.addValue( DimensionAccess.getInstance()
                    .getFilteredOrganisationElementDataModel().getTreeDataNodeForOID( entry.getKey() ) );
            Map<Long, Map<AccountValueKey, ValueCacheEntry>> value = entry.getValue();
            // The count for a consolidatable is the sum over all of its partner maps.
            row.addValue( new FormattedNumber( value.values().stream().mapToInt( Map::size ).sum(), 0, true ) );
        }
        report.addSumRow();
        return report;
    }
    
    String describe() {
        // maxEntryCount * ENTRY_SIZE_BYTES is computed in long and cannot overflow. For example,
        // 1,048,576 entries give 300 MB.
        return new StringBuilder()
                .append( "max cache number: " ).append( new FormattedNumber( maxEntryCount, 0, true ) ).append( "\n" )
                    .append( "max cache size: " )
                    .append( new UnitNumber( maxEntryCount * ENTRY_SIZE_BYTES / 1024 / 1024, 0, true, "MB" ) ).append( "\n" )
                .append( "size per entry: " )
                    .append( new UnitNumber( ENTRY_SIZE_BYTES, 0, true, "Bytes" ) ).append( "\n" )
                .append( "max client memory: " )
                    .append( new UnitNumber( Runtime.getRuntime().maxMemory() / 1024 / 1024, 0, true, "MB" ) ).append( "\n" )
                .append( "current cache number: " ).append( new FormattedNumber( entryCount, 0, true ) ).append( "\n" )
                    .append( "current cache size: " )
                    .append( new UnitNumber( entryCount * ENTRY_SIZE_BYTES / 1024 / 1024, 0, true, "MB" ) )
                .toString();
    }

// TRIMMING
    private void evictOlderThan( long accessTime ) {
        // Changes the maps without locking, so it must run on the EDT, where EvictionTask posts
        // it.
        int origCount = entryCount;
        for ( Iterator<Map.Entry<Long, Map<Long, Map<AccountValueKey, ValueCacheEntry>>>> i
                = entries.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Long, Map<Long, Map<AccountValueKey, ValueCacheEntry>>> entry = i.next();

            for ( Iterator<Map<AccountValueKey, ValueCacheEntry>> k = entry.getValue().values().iterator(); k.hasNext(); ) {
                Map<AccountValueKey, ValueCacheEntry> x = k.next();
	            for ( Iterator<Map.Entry<AccountValueKey, ValueCacheEntry>> j = x.entrySet().iterator(); j.hasNext(); ) {
	                Map.Entry<AccountValueKey, ValueCacheEntry> valEntry = j.next();
	                // Entries accessed exactly at the cutoff time are removed as well.
	                if ( valEntry.getValue().getLastAccessTime() <= accessTime ) {
	                    j.remove();
	    	            --entryCount;
	                }
	            }
	            if ( x.isEmpty() ) {
	                k.remove();
	            }
            }
            if ( entry.getValue().isEmpty() ) {
                i.remove();
            }
        }
        Logger.info( "Performance", TextBlock.safeValueOf(
                "cleared value cache from " + origCount + " to " + entryCount ) );
        cleanupScheduled = false;
    }

    private void trimIfOverLimit() {
        if ( entryCount > maxEntryCount && ! cleanupScheduled ) {
            // Set before scheduling so that further puts above the limit do not queue more tasks.
            cleanupScheduled = true;
            scheduleEviction();
        }
    }

// SUPPORT CLASS
    /**
     * Asynchronous task to remove values from cache.
     *
     * <p>This class records a random sample of the last access times of the
     * referenced entries on creation; when run by its thread pool, it
     * determines the median of the sampled times and has all entries
     * not accessed after it removed on the EDT.</p>
     */
    private final class EvictionTask implements Runnable {

        private final int SAMPLE_SIZE = 1000;
        private final ArrayList<Long> lastAccessSamples = new ArrayList<Long>( SAMPLE_SIZE );

        /**
         * Samples the last access times of the given cache storage.
         *
         * <p>This constructor traverses the given storage collection and
         * keeps a random sample of at most SAMPLE_SIZE access times;
         * it takes no other action.</p>
         *
         * @param entries a reference to the cache storage
         */
        public EvictionTask( Collection<Map<Long, Map<AccountValueKey, ValueCacheEntry>>> entries ) {
            Random rand = new Random();
            entries.stream().map( Map::values ).forEach( lepMap -> lepMap.forEach(
                    valueEntry -> valueEntry.values().forEach( cacheEntry -> {
                        long entryAccessed = cacheEntry.getLastAccessTime();
                        // keep at most SAMPLE_SIZE access times, replacing random ones when full
                        if ( lastAccessSamples.size() < SAMPLE_SIZE ) {
                            lastAccessSamples.add( entryAccessed );
                        } else {
                            lastAccessSamples.set( rand.nextInt( SAMPLE_SIZE ), entryAccessed );
                        }
                    } ) ) );
        }

        /**
         * Schedules the removal of all entries not accessed after the
         * median sampled access time on the EDT.
         */
        @Override
        public void run() {
            // No entries were sampled, so there is nothing to evict.
            if ( lastAccessSamples.isEmpty() ) {
                return;
            }
            Collections.sort( lastAccessSamples );
            // This is the element at size/2 of the sorted samples; with 1000 samples it is index
            // 500. About half of the entries were accessed no later than it, and those get
            // removed.
            long medianAccessTime = lastAccessSamples.get( lastAccessSamples.size() / 2 );
            SwingUtilities.invokeLater( () -> evictOlderThan( medianAccessTime ) );
        }
    }
}
