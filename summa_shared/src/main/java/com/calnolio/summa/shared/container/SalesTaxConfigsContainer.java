/*
 * Carries a source time level and a source financial area, plus sets of selected sales tax, time
 * level and financial area object IDs. The sets are exposed only as read-only views, all fields
 * are final and there are no setters.
 */
package com.calnolio.summa.shared.container;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SalesTaxConfigsContainer implements Serializable
{
    private final long sourceTimeLevelObjectID;
    private final long sourceFinancialAreaObjectID;
    private final Set<Long> selectedSalesTaxObjectIDs;
    private final Set<Long> selectedTimeLevelObjectIDs;
    private final Set<Long> selectedFinancialAreaObjectIDs;

    /**
     * The three sets must be non-null, as Collections.unmodifiableSet throws on null. The wrappers
     * are views, so changes the caller later makes to the original sets still show through the
     * getters.
     */
    public SalesTaxConfigsContainer(long sourceTimeLevelObjectID, long sourceFinancialAreaObjectID,
                                    @NotNull Set<Long> selectedSalesTaxObjectIDs,
                                    @NotNull Set<Long> selectedTimeLevelObjectIDs,
                                    @NotNull Set<Long> selectedFinancialAreaObjectIDs)
    {
        this.sourceTimeLevelObjectID = sourceTimeLevelObjectID;
        this.sourceFinancialAreaObjectID = sourceFinancialAreaObjectID;
        // Ensure that the ID collections cannot be modified
        this.selectedSalesTaxObjectIDs = Collections.unmodifiableSet(selectedSalesTaxObjectIDs);
        this.selectedTimeLevelObjectIDs = Collections.unmodifiableSet(selectedTimeLevelObjectIDs);
        this.selectedFinancialAreaObjectIDs = Collections.unmodifiableSet(selectedFinancialAreaObjectIDs);
    }

    public long getSourceTimeLevelObjectID()
    {
        return sourceTimeLevelObjectID;
    }

    public long getSourceFinancialAreaObjectID()
    {
        return sourceFinancialAreaObjectID;
    }

    /**
     * Callers that try to add or remove get an UnsupportedOperationException.
     */
    @NotNull
    public Set<Long> getSelectedSalesTaxObjectIDs()
    {
        return selectedSalesTaxObjectIDs;
    }

    @NotNull
    public Set<Long> getSelectedTimeLevelObjectIDs()
    {
        return selectedTimeLevelObjectIDs;
    }

    @NotNull
    public Set<Long> getSelectedFinancialAreaObjectIDs()
    {
        return selectedFinancialAreaObjectIDs;
    }
}
