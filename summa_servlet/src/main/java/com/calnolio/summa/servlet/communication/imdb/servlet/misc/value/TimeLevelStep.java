/*
 * Adds a single time level, taken from the request, to every combination, so the loop at this step
 * runs once per call.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.LoadedValueRequest;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class TimeLevelStep extends AbstractValueStep<TimeLevel> {

    private final TimeLevel toApply;

    TimeLevelStep(MutableValueKey key, LoadedValueRequest request) {
        super(key);

        // Read once at construction, so later changes to the request are not seen here.
        this.toApply = request.getTimeLevel();
    }

    @Override
    void applyValue(@NotNull TimeLevel value, @NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        key.setTimeLevel(value);
    }

    @Override
    @NotNull Set<@NotNull TimeLevel> loadValues(@NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams) {
        // Set.of rejects null, so a request without a time level throws here.
        return Set.of(toApply);
    }
}
