/*
 * Loops over the request's valuation levels and sets each one on the key. The same set is returned
 * on every call, whatever the key or area.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.LoadedValueRequest;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

class ValuationLevelStep extends AbstractValueStep<ValuationLevel> {

    private final Set<ValuationLevel> valuationLevels;

    ValuationLevelStep(@NotNull MutableValueKey key, @NotNull LoadedValueRequest request) {
        super(key);

        // The set reference is kept as is, so an empty set makes every chain through this step end
        // without reaching the callback.
        this.valuationLevels = request.getValuationLevels();
    }

    @Override
    void applyValue(@NotNull ValuationLevel value, @NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        key.setValuationLevel(value);
    }

    @Override
    @NotNull Set<@NotNull ValuationLevel> loadValues(@NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        return valuationLevels;
    }
}
