/*
 * Records a historical currency rate in a change event as a plain double. Each getValue call
 * builds a fresh DoubleNumber for display. The persistent form is Double.toString output, which
 * the String constructor reads back with Double.parseDouble.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.lisa.util.DoubleNumber;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class CurrencyRateParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("historischer Kurs");
    }

    @Override
    public Object getValue() {
        return new DoubleNumber(rate,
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
        return "currencyRateParameterColumnKey";
    }

    @Override
    protected String getPersistentValue() {
        // Double.toString yields the shortest text that parses back to the same double, so for
        // example 1.2345678 round-trips exactly.
        return Double.toString(rate);
    }

    private final double rate;

    /**
     * @param rate the rate identified through this parameter
     */
    public CurrencyRateParameter(double rate) {
        super(5020);
        this.rate = rate;
    }

    public CurrencyRateParameter(String value) {
        super(5020);
        this.rate = Double.parseDouble(value);
    }
}
