/*
 * Serializable holder of conversion methods per month, with separate maps for valid and invalid
 * choices. A put for a month already present replaces the earlier method. The getters return null
 * for months that were never set. Lookups rely on Month's equals and hashCode.
 */
package com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;

import com.calnolio.lisa.time.Month;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class CalculationMethodContainer implements Serializable {
    /**
     * Keyed by Month; a missing month yields null from the getter.
     */
    private final Map<Month, CalculationMethod> calculationMethods = new HashMap();
    private final Map<Month, CalculationMethod> invalidCalculationMethods = new HashMap();

    public void putCalculationMethod(Month month, CalculationMethod calculationMethod) {
        this.calculationMethods.put(month, calculationMethod);
    }

    public void putInvalidCalculationMethod(Month month, CalculationMethod calculationMethod) {
        this.invalidCalculationMethods.put(month, calculationMethod);
    }

    public CalculationMethod getCalculationMethod(Month month) {
        return this.calculationMethods.get(month);
    }

    public CalculationMethod getInvalidCalculationMethod(Month month) {
        return this.invalidCalculationMethods.get(month);
    }

    /**
     * Reports only on the invalid map; the valid map is not consulted.
     */
    public boolean isInvalidCalculationMethodMapEmpty() {
        return this.invalidCalculationMethods.isEmpty();
    }
}
