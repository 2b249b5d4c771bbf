/*
 * Maps each settings id to a constructor that takes an LNElement, so stored XML can be rebuilt as
 * the matching settings type. The keys are the values the classes return from getSettingsId.
 */
package com.calnolio.summa.database.model.webclient.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public final class PersistentSettingsInitializer {

    private final Map<Integer, Function<LNElement, PersistentSettings>> settingsFactories;

    public PersistentSettingsInitializer() {
        settingsFactories = new HashMap<>();

        settingsFactories.put(PersistentExpansionState.SETTINGS_ID, PersistentExpansionState::new);
        settingsFactories.put(PersistentDrillDownConfiguration.SETTINGS_ID, PersistentDrillDownConfiguration::new);
        settingsFactories.put(6211, PersistentDimensionsConfiguration::new);
        settingsFactories.put(6365, PersistentUserSettings::new);
    }

    /**
     * An id with no registered factory makes get return null, so apply throws
     * NullPointerException.
     */
    public PersistentSettings createNewInstance(int settingsId, @NotNull LNElement elem) {
        return settingsFactories.get(settingsId).apply(elem);
    }
}
