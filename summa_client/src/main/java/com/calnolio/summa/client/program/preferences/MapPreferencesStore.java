/*
 * Keeps preferences as an in-memory map from Qid to beamable value and tells registered listeners
 * about every change. The map itself is the persisted form. asBeamable hands it out for
 * serialization, fromBeamable rebuilds a store from a materialized map, and empty starts with no
 * entries.
 */
package com.calnolio.summa.client.program.preferences;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.string.Qid;
import com.calnolio.fi_app_integration.PreferencesStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A {@link PreferencesStore} backed by a map storing the data in memory. */
class MapPreferencesStore implements PreferencesStore {
    private final List<Consumer<Qid>> changeListeners = new ArrayList<>();
    private final WMap<Qid, Beamable> entries = WMap.of();

    private MapPreferencesStore(@NotNull RMap<Qid, Beamable> entries) {
        // Fills the store's own writable map from the given entries.
        this.entries.injectAll(entries);
    }

    @NotNull
    static MapPreferencesStore fromBeamable(@NotNull Beamable beamable) {
        // The persisted value is expected to be the map that asBeamable produced.
        assert beamable instanceof RMap : "Unexpected persistent value";
        return new MapPreferencesStore((RMap<Qid, Beamable>) beamable);
    }

    static MapPreferencesStore empty() {
        return new MapPreferencesStore(IMap.of());
    }

    @Override
    @NotNull
    public Optional<Beamable> get(@NotNull Qid qid) {
        return entries.getAsOptional(qid);
    }

    @Override
    public void set(@NotNull Qid qid, @Nullable Beamable serializableInstance) {
        // A null value removes the key instead of storing null.
        if (serializableInstance == null) {
            entries.absent(qid);
        } else {
            entries.force(qid, serializableInstance);
        }
        // Listeners run after the map has changed, once per set call, including removal of a key
        // that was not present.
        changeListeners.forEach(listener -> listener.accept(qid));
    }

    @Override
    public void addChangeListener(@NotNull Consumer<Qid> listener) {
        // Kept in a plain list, so adding the same listener twice makes it run twice per change,
        // and remove drops one occurrence.
        changeListeners.add(listener);
    }

    @Override
    public void removeChangeListener(@NotNull Consumer<Qid> listener) {
        changeListeners.remove(listener);
    }

    @NotNull
    Beamable asBeamable() {
        // Returns the backing map itself, so serializing it captures the store's current contents.
        return entries;
    }
}
