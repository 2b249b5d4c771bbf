/*
 * Gives a valuation level, financial value holder and value holder triple value equality, so equal
 * triples share one map entry. The value holder may be null.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.financial.ValueHolder;

class MergeUpdateKey {
  private ValuationLevel valuationLevel;
  private FinancialValueHolder financialValueHolder;
  private ValueHolder valueHolder;

  MergeUpdateKey(
    ValuationLevel valuationLevel,
    FinancialValueHolder financialValueHolder,
    ValueHolder valueHolder) {
    this.valuationLevel = valuationLevel;
    this.financialValueHolder = financialValueHolder;
    this.valueHolder = valueHolder;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MergeUpdateKey that = (MergeUpdateKey) o;

    // The valuation level and financial value holder are compared directly. The value holder is
    // compared null-safely, and two null value holders count as equal.
    return this.financialValueHolder.equals(that.financialValueHolder) &&
      valuationLevel.equals(that.valuationLevel) &&
      (valueHolder != null ? valueHolder.equals(that.valueHolder) : that.valueHolder == null);

  }

  @Override
  public int hashCode() {
    // Stays consistent with equals: a null value holder contributes 0.
    int result = valuationLevel.hashCode();
    result = 31 * result + financialValueHolder.hashCode();
    result = 31 * result + (valueHolder != null ? valueHolder.hashCode() : 0);
    return result;
  }
}
