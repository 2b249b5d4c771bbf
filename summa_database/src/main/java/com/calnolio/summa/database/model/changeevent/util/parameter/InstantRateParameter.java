/*
 * Records a spot rate in a change event as a double, displayed through a DoubleNumber and
 * persisted as Double.toString text. It is built like the other rate parameters; only the header,
 * the column key and the 5006 passed to the superclass differ.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.lisa.util.DoubleNumber;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class InstantRateParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Stichtagskurs");
    }

    @Override
    public Object getValue() {
        return new DoubleNumber(spotRate,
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
        return "instantRateParameterColumnKey";
    }

    @Override
    protected String getPersistentValue() {
        return Double.toString(spotRate);
    }

    /**
     * the spot rate identified through this parameter
     */
    private final double spotRate;

    /**
     * @param spotRate the rate identified through this parameter
     */
    public InstantRateParameter(final double spotRate) {
        super(5006);
        this.spotRate = spotRate;
    }

    public InstantRateParameter(String value) {
        super(5006);
        // This must accept exactly what getPersistentValue writes: 0.5 is stored as "0.5" and
        // parsed back to 0.5, while a null string throws NullPointerException.
        this.spotRate = Double.parseDouble(value);
    }
}
