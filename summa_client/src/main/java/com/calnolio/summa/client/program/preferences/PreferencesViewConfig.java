/*
 * Ties a single preferences store to the user view configuration of the UI controller. At first
 * the view config property holds raw persisted data, either a byte array or a list of bytes. The
 * first call of getPreferencesViewConfig materializes that data into a MapPreferencesStore, then
 * replaces the property with the new PreferencesViewConfig so later calls return the same
 * instance. For persisting, PreferencesViewConfigValidator turns the instance back into bytes
 * through serialize.
 */
package com.calnolio.summa.client.program.preferences;

import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.fi_app_integration.PreferencesStore;
import com.calnolio.lisa.application.viewconfig.ViewConfig;
import com.calnolio.lisa.ui.UIController;

import java.io.IOException;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Provider of a preferences store associated with the user view configuration of the running program */
public class PreferencesViewConfig {
    /**
     * Key of the view config property that holds either the persisted data or, once loaded, the
     * PreferencesViewConfig instance.
     */
    public static final String ASSISTANT_PREFERENCES_STORE = "assistant.preferences.store";

    private final MapPreferencesStore store;

    private PreferencesViewConfig(@Nullable Object persistentValue) {
        store = loadStore(persistentValue);
    }

    /**
     * Get the preferences view config instance stored for this user program. If necessary, the store
     * is loaded from persistent data as stored in the UI modules user store configuration.
     */
    public static synchronized PreferencesViewConfig getPreferencesViewConfig() {
        // The method is synchronized so that concurrent first calls cannot each create a config
        // and overwrite one another in the view config.
        ViewConfig userViewConfig = UIController.getInstance().getUserViewConfig();
        Object persistentValue = userViewConfig.getProperty(ASSISTANT_PREFERENCES_STORE);
        if (persistentValue instanceof PreferencesViewConfig) {
            return (PreferencesViewConfig) persistentValue;
        }
        PreferencesViewConfig config = new PreferencesViewConfig(persistentValue);
        // Storing the instance replaces the raw persisted value, so the store is materialized only
        // once per view config.
        userViewConfig.setProperty(ASSISTANT_PREFERENCES_STORE, config);
        return config;
    }

    @NotNull
    public PreferencesStore getPreferencesStore() {
        return store;
    }

    byte[] serialize() {
        Beamable beamable = store.asBeamable();
        // Produces the binary form that loadStore reads back through Scotty.materialize.
        return Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY, beamable);
    }

    @NotNull
    private static MapPreferencesStore loadStore(@Nullable Object persistentValue) {
        // When no property has been stored yet, the result is an empty store.
        if (persistentValue == null) {
            return MapPreferencesStore.empty();
        }

        byte[] bytes = toBytes(persistentValue);
        try {
            Beamable beamable = Scotty.materialize(bytes, Beamable.class);
            return MapPreferencesStore.fromBeamable(beamable);
        } catch (IOException e) {
            // A persisted value that cannot be materialized is logged and replaced by an empty
            // store, so loading continues without the saved preferences.
            Logger.fatal((Data) Text.valueOf("Could not materialize persistent view config"), e);
            return MapPreferencesStore.empty();
        }
    }

    @NotNull
    private static byte[] toBytes(@NotNull Object persistentValue) {
        if (persistentValue instanceof byte[]) {
            return (byte[]) persistentValue;
        }

        // Any value that is not a byte array must be a list whose elements are all Byte; each one
        // is unboxed into the same index, so a list of 3 Bytes becomes a 3-byte array.
        List<?> list = (List<?>) persistentValue;
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = (Byte) list.get(i);
        }
        return bytes;
    }
}
