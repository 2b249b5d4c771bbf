/*
 * Records a currency CalculationMethod in a change event. It is persisted by its persistent name
 * and displayed by its toString form. The String constructor restores the method by scanning every
 * CalculationMethod value for a matching persistent name.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CalculationMethod;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class ConversionTypeParameter extends ChangeEventParameter {
    private final CalculationMethod calculationMethod;

    public ConversionTypeParameter(CalculationMethod calculationMethod) {
        super(5026);
        this.calculationMethod = calculationMethod;
    }

    public ConversionTypeParameter(String persistentValue) {
        super(5026);
        CalculationMethod method = null;

        // The loop does not stop at a match, so if two methods shared a persistent name, the later
        // one in values() order would be kept.
        for (CalculationMethod currentMethod : CalculationMethod.values()) {
            if (Util.equals(currentMethod.getPersistentName(), persistentValue)) {
                method = currentMethod;
            }
        }

        // An unmatched string ends construction with IllegalStateException instead of leaving
        // calculationMethod null, so getValue and getPersistentValue can dereference it.
        if (method == null) {
            throw new IllegalStateException("snh: no CurrencyCalculationContainer.CalculationMethod found for persistent " + persistentValue);
        }
        this.calculationMethod = method;
    }

    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Währungsumrechnung");
    }

    @Override
    public Object getColumnKey() {
        return "conversionTypeParameterColumnKey";
    }

    @Override
    public Object getValue() {
        // Display uses toString while persistence uses getPersistentName, and the two need not
        // agree.
        return calculationMethod.toString();
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    protected String getPersistentValue() {
        return calculationMethod.getPersistentName();
    }
}
