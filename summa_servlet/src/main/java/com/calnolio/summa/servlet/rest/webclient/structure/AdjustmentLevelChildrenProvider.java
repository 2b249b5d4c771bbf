package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ValuationLevelDataModelFilter;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Provides child valuation levels for a parent potentially having some.
 *
 */
public class AdjustmentLevelChildrenProvider implements ChildrenProvider {

    @Override
    @NotNull
    public Stream<? extends Identifiable> getChildren(@NotNull RowDimensionProvider rowDimensionProvider) {
        // When the row has no adjustment level yet, the initial drill-down level is used as the
        // parent.
        ValuationLevel parentValuationLevel = resolveAdjustmentLevel(rowDimensionProvider);
        return getChildrenStream(parentValuationLevel);
    }

    /**
     * Get child valuation levels of the given parent.
     *
     * @param parentValuationLevel The parent valuation level
     * @return A Stream of the child valuation levels shown by the filter
     */
    @NotNull
    public static Stream<? extends ValuationLevel> getChildrenStream(@NotNull ValuationLevel parentValuationLevel) {
        // Only groups are expanded. Their children are the assigned valuation levels in the
        // group's own order, minus those the data model filter hides.
        if (isValuationLevelGroup(parentValuationLevel)) {
            ValuationLevelDataModelFilter valuationLevelDataModelFilter = new ValuationLevelDataModelFilter();
            ValuationLevelGroup group = (ValuationLevelGroup) parentValuationLevel;
            return group.getAssignedValuationLevels().stream()
                    .filter(valuationLevelDataModelFilter::showTreeElement);
        }

        // only valuation level groups have children
        return Stream.empty();
    }

    private static boolean isValuationLevelGroup(@NotNull ValuationLevel valuationLevel) {
        return RowDimensionChecks.isValuationLevelGroup(valuationLevel);
    }

    @NotNull
    private ValuationLevel resolveAdjustmentLevel(@NotNull RowDimensionProvider rowDimensionProvider) {
        // The result is treated as non-null, so the initial drill-down level must be set whenever
        // the row has no adjustment level.
        ValuationLevel valuationLevel = rowDimensionProvider.getAdjustmentLevel();
        return valuationLevel != null ? valuationLevel : rowDimensionProvider.getInitialDrillDownAdjustmentLevel();
    }

}
