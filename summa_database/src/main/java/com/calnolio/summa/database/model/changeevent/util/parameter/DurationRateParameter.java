/*
 * Records an average rate in a change event as a double. getValue narrows its return type to
 * DoubleNumber, so callers holding this class get the wrapped value without a cast. Persistence
 * writes Double.toString, and the String constructor parses it back.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.lisa.util.DoubleNumber;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class DurationRateParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Durchschnittskurs");
    }

    @Override
    public DoubleNumber getValue() {
        // A new DoubleNumber is built on every call from the same fixed arguments, so repeated
        // calls return separate objects.
        return new DoubleNumber(averageRate,
                5,
                5,
                true);
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    public Object getColumnKey() {
        return "durationRateParameterColumnKey";
    }

    @Override
    protected String getPersistentValue() {
        return Double.toString(averageRate);
    }

    /**
     * the duration rate identified through this parameter
     */
    private final double averageRate;

    /**
     * @param averageRate the rate identified through this parameter
     */
    public DurationRateParameter(final double averageRate) {
        super(5004);
        this.averageRate = averageRate;
    }

    public DurationRateParameter(String value) {
        super(5004);
        // Double.parseDouble accepts forms such as "NaN" and "1.0E-5" and throws
        // NumberFormatException on other text.
        this.averageRate = Double.parseDouble(value);
    }
}
