/*
 * Two valuation levels: combined or separated.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

public enum ValuationLevelType {
    COMBINED,
    SEPARATED
}
