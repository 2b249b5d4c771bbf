/*
 * Gathers the dimensions for one value column from the report's dimension configuration and the
 * column config, and lets callers override single dimensions before build hands the builder to
 * ValueColumn. The period always passes through adjustPeriod, both in the constructor and in
 * setPeriod. That step shifts it by the column's month offset and may widen it to year-to-date.
 * getDifferingDimensions compares two builders to report which dimensions vary between them.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ValueColumnBuilder {
  private final ValueFinancialViewColumnConfig columnConfig;
  private final ViewMode viewMode;

  @NotNull
  private TimeLevel timeLevel;
  @NotNull
  private ValuationLevel valuationLevel;
  @NotNull
  private LegalEntityPartner partner;
  @NotNull
  private ConsolidatableElement<?> organizationElement;
  @NotNull
  private DisplayCurrency displayCurrency;
  @NotNull
  private TransactionCurrency transactionCurrency;
  @NotNull
  private Period period;
  /**
   * Stays null until setTransactionType is called; the constructor does not read it from the
   * configuration.
   */
  @Nullable
  private TransactionType transactionType;

  ValueColumnBuilder(@NotNull ValueFinancialViewColumnConfig valueColumnConfig, @NotNull ViewMode viewMode,
      @NotNull DimensionConfiguration reportDimensions) {
    // columnConfig must be assigned before adjustPeriod runs below, because adjustPeriod reads it.
    columnConfig = valueColumnConfig;
    this.viewMode = viewMode;

    timeLevel = reportDimensions.getDataLevel(valueColumnConfig);
    valuationLevel = reportDimensions.getAdjustmentLevel(valueColumnConfig);
    partner = reportDimensions.getPartner(valueColumnConfig);
    organizationElement = reportDimensions.getOrganizationElement(valueColumnConfig);
    displayCurrency = reportDimensions.getDisplayCurrency(valueColumnConfig);
    transactionCurrency = reportDimensions.getTransactionCurrency(valueColumnConfig);
    Period suggestedPeriod = reportDimensions.getPeriod(valueColumnConfig);
    period = adjustPeriod(suggestedPeriod);
  }

  @NotNull
  public ValueColumnBuilder setOrganizationElement(@NotNull ConsolidatableElement<?> newOrganizationElement) {
    organizationElement = newOrganizationElement;
    return this;
  }

  @NotNull
  public ValueColumnBuilder setValuationLevel(@NotNull ValuationLevel newValuationLevel) {
    valuationLevel = newValuationLevel;
    return this;
  }

  @NotNull
  public ValueColumnBuilder setPartner(@NotNull LegalEntityPartner newPartner) {
    partner = newPartner;
    return this;
  }

  /**
   * The given period is adjusted again, so it should be an unadjusted one. A period that is
   * already shifted would be shifted a second time.
   */
  @NotNull
  public ValueColumnBuilder setPeriod(@NotNull Period newPeriod) {
    period = adjustPeriod(newPeriod);
    return this;
  }

  @NotNull
  public ValueFinancialViewColumnConfig getColumnConfig() {
    return columnConfig;
  }

  @NotNull
  public ViewMode getViewMode() {
    return viewMode;
  }

  @NotNull
  public TimeLevel getTimeLevel() {
    return timeLevel;
  }

  @NotNull
  public ValuationLevel getValuationLevel() {
    return valuationLevel;
  }

  @NotNull
  public LegalEntityPartner getPartner() {
    return partner;
  }

  @NotNull
  public ConsolidatableElement<?> getOrganizationElement() {
    return organizationElement;
  }

  @NotNull
  public DisplayCurrency getDisplayCurrency() {
    return displayCurrency;
  }

  @NotNull
  public TransactionCurrency getTransactionCurrency() {
    return transactionCurrency;
  }

  @NotNull
  public Period getPeriod() {
    return period;
  }

  public void setTransactionType(@Nullable TransactionType transactionType) {
    this.transactionType = transactionType;
  }

  @Nullable
  public TransactionType getTransactionType() {
    return transactionType;
  }

  /**
   * Compares six dimensions with Util.equals and adds one flag for each that differs. The set
   * holds each flag at most once and is empty when all six match.
   */
  @NotNull
  public Collection<SummaKeys.Constants.DiffDimensions> getDifferingDimensions(@NotNull ValueColumnBuilder other) {
    Set<SummaKeys.Constants.DiffDimensions> newDiffDimensions = new HashSet<>();
    if (!Util.equals(timeLevel, other.timeLevel)) {
      newDiffDimensions.add(SummaKeys.Constants.DiffDimensions.TimeLevels);
    }
    if (!Util.equals(valuationLevel, other.valuationLevel)) {
      newDiffDimensions.add(SummaKeys.Constants.DiffDimensions.ValuationLevels);
    }
    if (!Util.equals(organizationElement, other.organizationElement)) {
      newDiffDimensions.add(SummaKeys.Constants.DiffDimensions.Consolidatables);
    }
    if (!Util.equals(displayCurrency, other.displayCurrency)) {
      newDiffDimensions.add(SummaKeys.Constants.DiffDimensions.Currencies);
    }
    if (!Util.equals(partner, other.partner)) {
      newDiffDimensions.add(SummaKeys.Constants.DiffDimensions.LegalEntityPartner);
    }
    if (!Util.equals(period, other.period)) {
      newDiffDimensions.add(SummaKeys.Constants.DiffDimensions.Periods);
    }
    return newDiffDimensions;
  }

  public ValueColumn build() {
    return new ValueColumn(this);
  }

  /**
   * Shifts by whole periods, rounding away from zero. With a 3-month periodicity, an offset of 5
   * gives 5/3 = 1 with remainder 2, so 2 periods; -5 gives -1 with remainder -2, so -2 periods; 6
   * gives exactly 2. When the grid type is NO_GRID, the configured offset is ignored.
   */
  @NotNull
  private Period adjustPeriod(@NotNull Period originalPeriod) {
    Period resultPeriod = originalPeriod;
    Periodicity periodicity = originalPeriod.getPeriodicity();
    int diffMonths = columnConfig.getPeriodDimensionConfig().getDimensionGridType()
        == FinancialViewConfig.DimensionGridType.NO_GRID
        ? 0
        : columnConfig
            .getDiffMonths();
    if (diffMonths != 0) {
      int monthCount = periodicity.getMonthCount();
      int diffPeriods = diffMonths / monthCount;
      int diffComplement = diffMonths % monthCount;
      // Java integer division truncates toward zero, so any remainder moves the count one further
      // step away from zero in its own sign.
      if (diffComplement < 0) {
        --diffPeriods; // if negative adjust to under-flow
      } else if (diffComplement > 0) {
        ++diffPeriods; // if positive adjust to over-flow
      }
      resultPeriod = originalPeriod.createPeriod(diffPeriods);
    }

    // For year-to-date, unless the periodicity type is 6, the result becomes a month range. It
    // runs from the first month of the shifted period's first year, found with the original
    // periodicity's deviant year, to the shifted period's last month.
    if (columnConfig.isYearToDate() && originalPeriod.getPeriodicity().getType() != 6) {
      return PeriodFactory
          .createMonthRange(resultPeriod.getFirstYear(periodicity.getDeviantYear()).getFirstMonth(),
              resultPeriod.getLastMonth());
    } else {
      return resultPeriod;
    }
  }
}
