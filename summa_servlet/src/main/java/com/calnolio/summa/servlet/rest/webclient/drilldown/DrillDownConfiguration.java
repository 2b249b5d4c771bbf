package com.calnolio.summa.servlet.rest.webclient.drilldown;

import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration for drill down dimensions
 */
public class DrillDownConfiguration {

    private final Map<String, DrillDownDimension> dimensions;

    public DrillDownConfiguration() {
        dimensions = new HashMap<>();
    }

    /**
     * Entries are copied into a new map, so adding to or removing from the argument map later does
     * not affect this configuration.
     */
    public DrillDownConfiguration(Map<String, DrillDownDimension> dimensions) {
        this.dimensions = new HashMap<>();
        this.dimensions.putAll(dimensions);
    }

    /**
     * Sets the drill down dimension for the given row element
     *
     * @param elementKey the element key
     * @param drillDownDimension      the drill down dimension to be set
     */
    public void setDrillDownDimension(@NotNull String elementKey, @NotNull DrillDownDimension drillDownDimension) {
        RowDimensionProvider.loadPersistentString(elementKey);
        dimensions.put(elementKey, drillDownDimension);
    }

    /**
     * Returns the drill down dimension for the given row element
     *
     * @param elementKey     the row element key
     * @return the drill down dimension for the given row element, or null if not set
     */
    @Nullable
    public DrillDownDimension getDrillDownDimension(@NotNull String elementKey) {
        return dimensions.get(elementKey);
    }

    /**
     * Returns the live map rather than a copy, so callers in this package see and can change the
     * stored entries.
     */
    Map<String, DrillDownDimension> getDimensions() {
        return dimensions;
    }

}
