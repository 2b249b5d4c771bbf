/*
 * Wraps a ValuationLevel for the export configuration. isGroup is true when the level is a
 * ValuationLevelGroup, and both generators write that as the group attribute. getName uses
 * getNameAsString, whereas the generators write the global name.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;

import org.jetbrains.annotations.NotNull;

public final class ValuationLevelContainer {
    @NotNull
    private final ValuationLevel valuationLevel;

    public ValuationLevelContainer(@NotNull ValuationLevel valuationLevel) {
        this.valuationLevel = valuationLevel;
    }

    @NotNull
    public ValuationLevel getValuationLevel() {
        return valuationLevel;
    }

    public String getName() {
        return valuationLevel.getNameAsString();
    }

    public boolean isGroup() {
        return valuationLevel instanceof ValuationLevelGroup;
    }
}
