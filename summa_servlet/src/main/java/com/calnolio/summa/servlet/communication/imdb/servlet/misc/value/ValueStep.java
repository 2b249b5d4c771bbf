/*
 * addNext links and returns the following step so setup can be chained; iterate visits the value
 * combinations and runs the callback once for each.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.value;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

interface ValueStep<T> {
    @Contract("null -> null; !null -> !null")
    ValueStep<T> addNext(ValueStep<T> next);

    void iterate(@NotNull Runnable onCompleteApplyValue, @NotNull T additionalParams);
}
