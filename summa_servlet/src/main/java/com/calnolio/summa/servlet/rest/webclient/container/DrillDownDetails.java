/*
 * Immutable drill-down state of a tree node: the dimension currently drilled into, whether that
 * one is the default, and the set of dimensions that may be chosen instead.
 */
package com.calnolio.summa.servlet.rest.webclient.container;

import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public final class DrillDownDetails {

    public final DrillDownDimension currentDrillDownDimension;

    /** Tells if currentDrillDownDimension is the default drill-down dimension. */
    public final boolean isDefaultDrillDownDimension;

    public final EnumSet<DrillDownDimension> possibleDrillDownDimensions;

    public DrillDownDetails(@NotNull DrillDownDimension currentDrillDownDimension,
                            boolean isDefaultDrillDownDimension,
                            @NotNull EnumSet<DrillDownDimension> possibleDrillDownDimensions) {
        this.currentDrillDownDimension = currentDrillDownDimension;
        this.isDefaultDrillDownDimension = isDefaultDrillDownDimension;
        // EnumSet.copyOf keeps later changes to the caller's set out of this object. An empty set
        // is copied without error because the argument is itself an EnumSet.
        this.possibleDrillDownDimensions = EnumSet.copyOf(possibleDrillDownDimensions);
    }
}
