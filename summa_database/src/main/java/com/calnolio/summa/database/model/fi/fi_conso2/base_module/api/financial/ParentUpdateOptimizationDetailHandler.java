/*
 * Lets a holder hand over per-time-level counters when parents are updated. By default, removing a
 * counter gives back a new empty map, and adding a counter discards it, so nothing is kept.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;

import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;

public interface ParentUpdateOptimizationDetailHandler {

    default PersistentMap<TimeLevel, Integer> removeCounterFor(ConsolidatableElement currentHolder) {
        return new PersistentHashMap<>();
    }

    default void addCounterFor(ConsolidatableElement currentHolder,
            PersistentMap<TimeLevel, Integer> counter) {
    }

}
