/*
 * Base of the time-series calculation kinds. toString renders the subclass's UIName for display,
 * and equals and hashCode are redeclared abstract so every subclass must define its own equality.
 */
package com.calnolio.summa.shared.container.calculatedposition;

import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public abstract class TimeSeriesCalculationType implements Serializable {

    @Override
    public final String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) getName());
    }

    public abstract @NotNull UIName getName();

    public abstract int hashCode();

    public abstract boolean equals(Object obj);

}
