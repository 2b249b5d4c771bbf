/*
 * Base for one level of a nested loop over value-key dimensions: a step loads its candidate
 * values, writes each into the shared key, then hands control to the next step or runs the
 * completion callback. Chained steps thus visit every combination, and values set by earlier steps
 * are already on the key when later steps load theirs.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

abstract class AbstractValueStep<T> implements ValueStep<FinancialAreaHolder> {

    private final MutableValueKey key;
    private ValueStep<FinancialAreaHolder> next;

    AbstractValueStep(@NotNull MutableValueKey key) {
        this.key = key;
    }

    @Override
    @Contract("null -> null; !null -> !null")
    public ValueStep<FinancialAreaHolder> addNext(ValueStep<FinancialAreaHolder> next) {
        this.next = next;
        return next;
    }

    @Override
    public void iterate(@NotNull Runnable onCompleteApplyValue, @NotNull FinancialAreaHolder additionalParams) {
        // loadValues runs once per iterate call, after outer steps have set their fields on the
        // key, so it may read them; an empty result skips everything below this step.
        for (T nextValue : loadValues(key, additionalParams)) {
            applyValue(nextValue, key, additionalParams);
            // Only the last step in the chain runs the callback, once per complete combination.
            if (next == null) {
                onCompleteApplyValue.run();
            } else {
                next.iterate(onCompleteApplyValue, additionalParams);
            }
        }
    }

    abstract void applyValue(T value, @NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams);
    @NotNull abstract Iterable<T> loadValues(@NotNull MutableValueKey key, @NotNull FinancialAreaHolder additionalParams);
}
