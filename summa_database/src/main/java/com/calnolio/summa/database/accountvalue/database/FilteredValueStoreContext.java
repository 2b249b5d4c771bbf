/*
 * Value-store context that works on a single financial position and can be narrowed to one
 * consolidatable. create copies the financial value holder, valuation level, time level and
 * transaction currency from an InnerAccountValueUpdate and always passes aggregated as true. Each
 * of the four overridden checks keeps the superclass or type-based answer when filterHolder is
 * null. When filterHolder is set, each check also requires getConsolidatable() to be that exact
 * filter instance.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

final class FilteredValueStoreContext extends ValueStoreContext {
  /**
   * Null turns filtering off. When set, it is compared by reference (==), so only this very
   * instance passes and an equal copy does not.
   */
  @Nullable
  private final FinancialValueHolder filterHolder;

  static ValueStoreContext create(
      InnerAccountValueUpdate update,
      FinancialPosition position, @Nullable FinancialValueHolder filterHolder,
      EnumSet<StoringValueHandler.AggregateType> aggregateTypes) {
    return new FilteredValueStoreContext(update.getFinancialValueHolder(), position,
        update.getValuationLevel(), update.getTimeLevel(), update.getTransactionCurrency(),
        filterHolder, true, aggregateTypes);
  }

  private FilteredValueStoreContext(FinancialValueHolder financialValueHolder,
      ValueHolder valueHolder,
      ValuationLevel valuationLevel, TimeLevel timeLevel,
      TransactionCurrency transactionCurrency, @Nullable FinancialValueHolder filterHolder,
      boolean aggregated,
      EnumSet<StoringValueHandler.AggregateType> aggregateTypes) {
    // The positions supplier yields just the one value holder. The cast holds because create
    // always passes a FinancialPosition as valueHolder.
    super(financialValueHolder, valueHolder, valuationLevel, timeLevel,
        transactionCurrency,
        () -> Collections.singleton((FinancialPosition) valueHolder), Optional.empty(), aggregated,
        aggregateTypes);
    this.filterHolder = filterHolder;
  }

  @Override
  boolean isSaldoAggregated() {
    // Unlike the other overrides this ignores the superclass and decides by type alone. For
    // example, an OrganisationGroup that is not the filter yields false, and with no filter any
    // OrganisationGroup yields true.
    boolean isOrganisationGroup = getConsolidatable() instanceof OrganisationGroup;
    return (filterHolder != null)
        ? (isOrganisationGroup && (getConsolidatable() == filterHolder))
        : isOrganisationGroup;
  }

  @Override
  boolean hasPartnerItems() {
    // Without a filter the superclass answer is kept as is. With a filter, a consolidatable other
    // than filterHolder is always refused.
    boolean allowedForFiltered = super.hasPartnerItems();
    return (filterHolder != null)
        ? (allowedForFiltered && (getConsolidatable() == filterHolder))
        : allowedForFiltered;
  }

  @Override
  boolean isConsolidatedIn(DisplayCurrency currencyTO) {
    boolean allowedForFiltered = super.isConsolidatedIn(currencyTO);
    return (filterHolder != null)
        ? (allowedForFiltered && (getConsolidatable() == filterHolder))
        : allowedForFiltered;
  }

  @Override
  boolean matchesPosition(FinancialPosition currentPosition) {
    // Asks the consolidatable whether position-saldo-switch caching is active for the given
    // position, then applies the same filter rule as the other checks.
    boolean isPositionSaldoSwitchValueCachingActivated
        = getConsolidatable().isPositionSaldoSwitchValueCachingActivated(currentPosition);
    return (filterHolder != null)
        ? (isPositionSaldoSwitchValueCachingActivated && (getConsolidatable() == filterHolder))
        : isPositionSaldoSwitchValueCachingActivated;
  }
}
