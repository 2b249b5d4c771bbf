/*
 * Fills the rows of a split-up sheet with amounts in the display currency. When entries carry
 * several currencies, or when the start value's transaction currency maps to a different display
 * currency, it adds transaction-currency amounts and rates beside them. addValueColumn creates the
 * columns first, and the fill methods then write into them through getColumns(). fillStartValueRow
 * and fillEntryRow feed the shared value cumulator. fillMonthValue then reads aggregates back from
 * it, choosing the aggregate by the value type in the value settings. isDisplayCurrencyDifferent
 * is reused by the column setup and by the row fillers so that cells are only written to columns
 * that exist.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.DoubleNumber;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.entry.ExtendedSplitUpEntry;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpRowDetailsContainer;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpValueCumulator;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpCellFormats;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpColumnUserObject;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpRowUserObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fill the row with the display currency
 */
final class SplitUpDisplayCurrencySheet extends AccountSource {

  SplitUpDisplayCurrencySheet(Sheet sheet, ClarkAppFrameViewConfig viewConfig) {
    super(sheet, viewConfig);
  }

  /**
   * Writes the period's start value into the display-currency column and seeds the cumulator with
   * it at the period's first month. Later cumulated month values therefore include the start
   * value.
   */
  @Override
  void fillStartValueRow(Row row) {
    DisplayCurrencyTreeDataNode splitUpDisplayCurrency = getKeyDimensionHolder().getDisplayCurrency();
    Month firstMonth = getKeyDimensionHolder().getPeriod().getFirstMonth();
    long startValue;
    // Negation flips the sign before anything is written or cumulated, so a start value of 12345
    // becomes -12345 in both the cell and the cumulator.
    if (isNegated()) {
      startValue = -getFacade().getSplitUpDisplayCurrencyStartValue();
    } else {
      startValue = getFacade().getSplitUpDisplayCurrencyStartValue();
    }
    Cell currencyValueCell = row.getCell(getColumns().getAccountColumn().getColumnIndex());
    currencyValueCell.setValue(new FormattedNumber(startValue, splitUpDisplayCurrency.getDecimalDigits(), true));
    getValueCumulator().addStartValue(splitUpDisplayCurrency, firstMonth, startValue);
    // This uses the same test as addValueColumn, so the amount, currency and rate columns used by
    // fillTransactionCurrencyRow exist whenever this branch runs.
    if (isDisplayCurrencyDifferent(getFacade(), getKeyDimensionHolder())) {
      fillTransactionCurrencyRow(row, splitUpDisplayCurrency, firstMonth, startValue);
    }
  }

  /**
   * Each entry row goes through four steps: map the columns into a container, write the values,
   * write the rate for multi-currency entries only, then add the values to the cumulator. The cast
   * in the rate step relies on isMultipleCurrencyCapable meaning the entry is an
   * ExtendedSplitUpEntry.
   */
  @Override
  void fillEntryRow(Row row, SplitUpEntry entry, boolean firstEntry) {
    SplitUpRowDetailsContainer rowDetailsContainer = buildRowContainer(row, entry, firstEntry);
    fillRowValues(rowDetailsContainer, entry);
    if (entry.isMultipleCurrencyCapable()) {
      fillRateCell(rowDetailsContainer, (ExtendedSplitUpEntry) entry);
    }
    addCumulatorValues(rowDetailsContainer, getValueCumulator(), entry);
  }

  /**
   * Writes one month's aggregated display-currency value, taken from the cumulator by
   * getDisplayValue. Where the condition below allows, it also writes the matching
   * transaction-currency amount and the rate derived from the two.
   */
  @Override
  void fillMonthValue(Month month, boolean notDisplayCorrectedValues, Row row) {
    DisplayCurrencyTreeDataNode displayCurrency = getKeyDimensionHolder().getDisplayCurrency();

    long displayValue = getDisplayValue(notDisplayCorrectedValues, displayCurrency, month);
    Cell currencyValueCell = row.getCell(getColumns().getAccountColumn().getColumnIndex());
    currencyValueCell.setValue(new FormattedNumber(displayValue, displayCurrency.getDecimalDigits(), true));

    // May be null; the conditions below check this.
    DisplayCurrencyTreeDataNode transactionCurrency = CurrencyResolver.resolve(getKeyDimensionHolder(), getFacade());

    // The transaction-currency part is shown when any entry has multiple currencies. It is also
    // shown when the display currencies differ, a transaction currency was resolved and its value
    // for this month is non-zero.
    if (getFacade().containsAtLeastOneEntryWithMultipleCurrencies()
        || (isDisplayCurrencyDifferent(getFacade(), getKeyDimensionHolder())
        && transactionCurrency != null
        && getDisplayValue(notDisplayCorrectedValues, transactionCurrency, month) != 0)) {

      // With two or more different transaction currencies, no single amount or rate is meaningful,
      // so these cells stay empty.
      if (transactionCurrency != null && !getFacade().containsAtLeastTwoEntriesWithDifferentTransactionCurrencies()) {
        long transactionCurrencyValue = getDisplayValue(notDisplayCorrectedValues, transactionCurrency, month);
        // transactionCurrency is non-null here, as the condition above requires it.
        if (setRateCell(row, transactionCurrencyValue, displayValue, Objects.requireNonNull(transactionCurrency), displayCurrency, false)) {
          Cell transactionCurrencyValueCell = row.getCell(getColumns().getAmountColumn().getColumnIndex());
          transactionCurrencyValueCell.setValue(new FormattedNumber(transactionCurrencyValue, transactionCurrency.getDecimalDigits(), false));
        }
      }
    }
    // corrected values are not cumulated
    if (getValueSettings().getValueType() == 1 && !notDisplayCorrectedValues) {
      // This runs after getDisplayValue has read this month's value, under the same condition that
      // made it use getCumulatedValue.
      getValueCumulator().cumulateValues();
    }
    // Value type 3 pairs with getPeriodCumulatedValue in getDisplayValue, in the same way that
    // type 1 pairs with cumulateValues.
    if (getValueSettings().getValueType() == 3) {
      getValueCumulator().cumulatePeriodValues();
    }
  }

  @Override
  void addValueColumn(ColumnLabels labels) {
    // This must use the same condition as fillStartValueRow and fillMonthValue, which read the
    // currency columns created only in this branch.
    if (getFacade().containsAtLeastOneEntryWithMultipleCurrencies() ||
                    isDisplayCurrencyDifferent(getFacade(), getKeyDimensionHolder())) {
      // Four columns are created in this order: a label column whose caption spans two columns
      // (itself and the next), the transaction-currency amount, the rate, and the display-currency
      // amount labelled with the display currency's name.
      Column emptyColumn = getSheet().addColumn();
      labels.getLabelCell(emptyColumn.getColumnIndex()).setValue(UIText.DE("Transaktionswährung"));
      labels.getLabelCell(emptyColumn.getColumnIndex()).setSpanning(2);
      emptyColumn.setUserObject(new SplitUpColumnUserObject(1));
      Column transactionCurrencyAccountColumn = getSheet().addColumn();
      transactionCurrencyAccountColumn.setUserObject(new SplitUpColumnUserObject(3));
      transactionCurrencyAccountColumn.setCellType(LNTableCellType.FORMATTED_NUMBER_CELL_TYPE_TWO_DIGITS);
      Column rateColumn = getSheet().addColumn();
      rateColumn.setCellType(new LNTableCellType("rateColumn"));
      rateColumn.setUserObject(new SplitUpColumnUserObject(3));
      labels.getLabelCell(rateColumn.getColumnIndex()).setValue(UIText.DE("Kurs"));
      Column displayCurrencyAccountColumn = getSheet().addColumn();
      displayCurrencyAccountColumn.setUserObject(new SplitUpColumnUserObject(3));
      displayCurrencyAccountColumn.setCellType(LNTableCellType.FORMATTED_NUMBER_CELL_TYPE_TWO_DIGITS);
      labels.getLabelCell(displayCurrencyAccountColumn.getColumnIndex()).setValue(getKeyDimensionHolder().getDisplayCurrency().getNameData());
      // The four columns are registered together. The fill methods later reach them through
      // getColumns().
      addCurrencyColumns(new SplitUpColumns.CurrencyColumns(displayCurrencyAccountColumn, transactionCurrencyAccountColumn, emptyColumn, rateColumn));
    } else {
      // In the single-currency layout there is one value column, captioned with the display
      // currency's name and holding only display-currency amounts.
      Column column = getSheet().addColumn();
      column.setUserObject(new SplitUpColumnUserObject(3));
      column.setCellType(LNTableCellType.FORMATTED_NUMBER_CELL_TYPE_TWO_DIGITS);
      labels.getLabelCell(column.getColumnIndex()).setValue(getKeyDimensionHolder().getDisplayCurrency().getNameData());
      addColumnHolder(new SplitUpColumns.ColumnHolder(column));
    }
  }

  /**
   * The period's first month is excluded even when it starts a time level; its start value comes
   * from fillStartValueRow.
   */
  @Override
  boolean isMonthValueVisible(Month month, TimeLevelTreeDataNode timeLevel) {
    // Actual time levels never qualify, because isFirstMonthOfTimeLevel returns false for them. A
    // time level whose range starts in the period's first month still gives false for that month.
    return isMonthValuesShown() && isFirstMonthOfTimeLevel(month, timeLevel) && isMonthSplit() && !month.equals(getKeyDimensionHolder().getPeriod().getFirstMonth());
  }

  /**
   * Resolves the split-up display currency, replacing a default placeholder with the display
   * currency of the consolidatable's default transaction currency. It then compares the result
   * with the display currency of the transaction-currency start value. It is static so the same
   * test can be shared without an instance.
   */
  static boolean isDisplayCurrencyDifferent(@NotNull SplitUpFacade facade, @NotNull ClientSplitUpKeyDimensionHolder keyDimensionHolder) {
    DisplayCurrencyTreeDataNode splitUpDisplayCurrency = keyDimensionHolder.getDisplayCurrency();

    if (splitUpDisplayCurrency.isDefaultDisplayCurrencyPlaceHolder()) {
      // The assertions are only checked when the JVM runs with assertions enabled.
      @Nullable TransactionCurrencyTreeDataNode defaultTransactionCurrency =
                      (TransactionCurrencyTreeDataNode) DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement(keyDimensionHolder.getConsolidatable().getDefaultTransactionCurrencyOID());
      assert defaultTransactionCurrency != null : "if the user has no read permissions for transaction currency, a " +
                      "selection via splitup is not possible. So this case is not possible.";
      assert defaultTransactionCurrency.getObjectID() != 1355L : "not possible to set for an area default transaction currency";
      assert defaultTransactionCurrency.getObjectID() != 1356L : "not possible to set for an area default transaction currency";
      DisplayCurrencyTreeDataNode defaultDisplayCurrency =
                      (DisplayCurrencyTreeDataNode) DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement(defaultTransactionCurrency.getDisplayCurrencyOID());
      // If the default transaction currency has no resolvable display currency, the currencies are
      // reported as not different, so the single-column layout is used.
      if (defaultDisplayCurrency == null) {
        return false;
      }
      splitUpDisplayCurrency = defaultDisplayCurrency;
    }

    DisplayCurrencyTreeDataNode dcOfTcStartValue = facade.getDcOfTcStartValueDisplayCurrency();
    long splitUpDisplayCurrencyStartValue = facade.getSplitUpDisplayCurrencyStartValue();
    long splitUpDisplayCurrencyOfTransactionCurrencyStartValue = facade.getSplitUpDisplayCurrencyOfTransactionCurrencyStartValue();

    // Without a display currency for the transaction-currency start value, the result is false
    // regardless of the two start values.
    if (dcOfTcStartValue == null) {
      if (splitUpDisplayCurrencyStartValue == 0 && splitUpDisplayCurrencyOfTransactionCurrencyStartValue == 0) {
        return false;
      } else {
        return false;
      }
    } else {
      // The result is true only when both currencies are known and unequal.
      return !splitUpDisplayCurrency.equals(dcOfTcStartValue);
    }
  }

  /**
   * Adds the transaction-currency side of the start row: a currency label, the amount and a rate
   * computed against the display-currency start value. It is only reached when
   * isDisplayCurrencyDifferent holds, which already implies a non-null display currency for the
   * transaction-currency start value.
   */
  private void fillTransactionCurrencyRow(Row row,
                                          DisplayCurrencyTreeDataNode splitUpDisplayCurrency,
                                          Month firstMonth,
                                          long startValue) {
    DisplayCurrencyTreeDataNode dcOfTcStartValueCurrency = getFacade().getDcOfTcStartValueDisplayCurrency();
    if (dcOfTcStartValueCurrency != null) {
      long tcStartValue;
      // The same negation as the display start value keeps both sides and their rate consistent in
      // sign.
      if (isNegated()) {
        tcStartValue = -getFacade().getSplitUpDisplayCurrencyOfTransactionCurrencyStartValue();
      } else {
        tcStartValue = getFacade().getSplitUpDisplayCurrencyOfTransactionCurrencyStartValue();
      }
      // The cells are skipped when the display start value is 0. The cumulator below still
      // receives the transaction-currency start value, so later month totals include it.
      if (startValue != 0) {
        Cell labelCell = row.getCell(getColumns().getCurrencyColumn().getColumnIndex());
        labelCell.setValue(dcOfTcStartValueCurrency.getName());
        Cell cell = row.getCell(getColumns().getAmountColumn().getColumnIndex());
        cell.setValue(new FormattedNumber(tcStartValue, dcOfTcStartValueCurrency.getDecimalDigits(), true));
        setRateCell(row, tcStartValue, startValue, dcOfTcStartValueCurrency, splitUpDisplayCurrency, true);
      }
      getValueCumulator().addStartValue(dcOfTcStartValueCurrency, firstMonth, tcStartValue);
    }
  }

  /**
   * A month counts only if it is the first month of a non-actual time level's month range.
   */
  private boolean isFirstMonthOfTimeLevel(Month month, TimeLevelTreeDataNode timeLevel) {
    return !timeLevel.isActualTimeLevel() && timeLevel.getTimeLevelMonthRange().getFirstMonth().equals(month);
  }

  /**
   * Computes the rate from two amounts and their currencies' decimal digits, inverting it if the
   * view config asks for that. A NaN result writes nothing. The return value is true only when a
   * non-NaN, non-zero rate was written, and callers use it to decide whether to show the matching
   * amount.
   */
  private boolean setRateCell(Row row,
                              long transactionCurrencyValue,
                              long splitupDisplayCurrencyValue,
                              DisplayCurrencyTreeDataNode transactionCurrency,
                              DisplayCurrencyTreeDataNode displayCurrency,
                              boolean firstRow) {
    double rate = RateCalculator.calculateRate(transactionCurrencyValue,
                    splitupDisplayCurrencyValue,
                    transactionCurrency.getDecimalDigits(),
                    displayCurrency.getDecimalDigits());
    if (getViewConfig().isInvertRates()) {
      rate = 1 / rate;
    }
    if (!Double.isNaN(rate)) {
      Cell cell = row.getCell(getColumns().getSecondCurrencyColumn().getColumnIndex());
      cell.setValue(createRateNumber(rate, firstRow));
      // The cell comment names the transaction currency passed in and the key dimension's display
      // currency, not the displayCurrency parameter.
      cell.setCellComment((Data) UIText.textDE("Kurs als Quotient aus %1- und %2-Wert errechnet")
              .param("%1", transactionCurrency.getNameData())
              .param("%2", getKeyDimensionHolder().getDisplayCurrency().getNameData())
              .build());
      cell.setUserObject(SplitUpCellFormats.CALCULATED_RATE);
      return rate != 0;
    }
    return false;
  }

  /**
   * The value type selects the aggregate. Type 1 without corrected values gives the running
   * cumulated value. Type 3 gives the period-cumulated value for the month. Anything else gives
   * the plain month value. Despite the parameter name, it is also called with the transaction
   * currency.
   */
  private long getDisplayValue(boolean notDisplayCorrectedValues, DisplayCurrencyTreeDataNode splitUpDisplayCurrency, Month month) {
    long displayValue;
    if (getValueSettings().getValueType() == 1 && !notDisplayCorrectedValues) {
      displayValue = getValueCumulator().getCumulatedValue(splitUpDisplayCurrency);
    } else if (getValueSettings().getValueType() == 3) {
      displayValue = getValueCumulator().getPeriodCumulatedValue(splitUpDisplayCurrency, month);
    } else {
      displayValue = getValueCumulator().getMonthValue(splitUpDisplayCurrency);
    }
    return displayValue;
  }

  /**
   * These are the same number settings used for the rates in fillRowValues and fillRateCell, so
   * start, month and entry rates are formatted alike.
   */
  private DoubleNumber createRateNumber(double rate, boolean firstRow) {
    return new DoubleNumber(rate, 5, showFiveDigitsForRates() ? 5 : 15, firstRow);
  }

  /**
   * Bundles the columns and view settings for one entry row. Currency columns are set only for
   * multi-currency entries, or for any entry when the facade holds two or more different
   * transaction currencies. Otherwise the container has no rate or currency columns, and neither
   * fillRateCell nor the currency-cell branch of fillRowValues is reached.
   */
  private SplitUpRowDetailsContainer buildRowContainer(Row row, SplitUpEntry entry, boolean firstEntry) {
    SplitUpColumns columns = getColumns();
    SplitUpRowDetailsContainer.Builder containerBuilder = new SplitUpRowDetailsContainer.Builder();
    containerBuilder.setRow(row);
    containerBuilder.setDisplayCurrencyValueColumn(columns.getAccountColumn());
    containerBuilder.invertRates(getViewConfig().isInvertRates());
    containerBuilder.showFiveDigitsForCurrencyRates(showFiveDigitsForRates());
    containerBuilder.setBusinessEventColumn(columns.getDocumentColumn());
    containerBuilder.setBlockColumn(columns.getBlockColumn());
    containerBuilder.setBookingTextColumn(columns.getTextColumn());
    containerBuilder.isFirstEntry(firstEntry);
    containerBuilder.setSplitUpDisplayCurrency(getKeyDimensionHolder().getDisplayCurrency());
    // The journal permission is checked once here, and the link formatting in fillRowValues uses
    // that result.
    containerBuilder.isShowJournalPermissionGranted(com.calnolio.permission.SecurityManager.current()
            .hasPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL));

    if (entry.isMultipleCurrencyCapable()) {
      setRowBuilderColumns(columns, containerBuilder);
      containerBuilder.setSplitUpDisplayCurrencyOfTransactionCurrency(((ExtendedSplitUpEntry) entry).getDisplayCurrencyOfTransactionCurrency());
    } else if (getFacade().containsAtLeastTwoEntriesWithDifferentTransactionCurrencies()) {
      //fill also the currency columns with the display currency
      setRowBuilderColumns(columns, containerBuilder);
      // For a single-currency entry in a mixed-currency sheet, the split-up display currency
      // stands in as the transaction-side currency. The row then shows the same value twice with a
      // rate of 1.
      containerBuilder.setSplitUpDisplayCurrencyOfTransactionCurrency(getKeyDimensionHolder().getDisplayCurrency());
    }
    return containerBuilder.build();
  }

  /**
   * Shared by both branches of buildRowContainer so that the label, amount and rate columns are
   * always set together.
   */
  private void setRowBuilderColumns(SplitUpColumns columns, SplitUpRowDetailsContainer.Builder containerBuilder) {
    containerBuilder.setDisplayCurrencyOfTransactionCurrencyLabelColumn(columns.getCurrencyColumn());
    containerBuilder.setDisplayCurrencyOfTransactionCurrencyValueColumn(columns.getAmountColumn());
    containerBuilder.setRateColumn(columns.getSecondCurrencyColumn());
  }

  /**
   * Marks the row as corrected or raw, writes the display-currency amount, and then fills the
   * document, booking text and block cells when those columns exist. Multi-currency entries get
   * their transaction cells later from fillRateCell.
   */
  private void fillRowValues(SplitUpRowDetailsContainer container, SplitUpEntry splitUpEntry) {
    Row row = container.getRow();
    DisplayCurrencyTreeDataNode splitUpDisplayCurrency = container.getSplitUpDisplayCurrency();
    Column displayCurrencyValueColumn = container.getDisplayCurrencyValueColumn();
    boolean isShowJournalPermissionGranted = container.isShowJournalPermissionGranted();
    // The row user object carries the entry and whether it is the first entry, alongside the
    // corrected or raw flag.
    row.setUserObject(new SplitUpRowUserObject((splitUpEntry.displayAsCorrected() ?
                    SplitUpRowUserObject.RowUserObjectType.CORRECTED_ENTRY : SplitUpRowUserObject.RowUserObjectType.RAW_ENTRY),
                    splitUpEntry,
                    container.isFirstEntry()));
    Cell displayCurrencyCell = row.getCell(displayCurrencyValueColumn.getColumnIndex());
    final FormattedNumber formattedDisplayCurrencyValue = new FormattedNumber(splitUpEntry.getDisplayCurrencyValue(),
                    splitUpDisplayCurrency.getDecimalDigits(),
                    false);
    displayCurrencyCell.setValue(formattedDisplayCurrencyValue);

    if (!splitUpEntry.isMultipleCurrencyCapable()
                    && getFacade().containsAtLeastTwoEntriesWithDifferentTransactionCurrencies()) {
      //fill the currency columns with the display currency
      fillTransactionCurrencyCells(container, splitUpEntry, row, splitUpDisplayCurrency, splitUpEntry.getDisplayCurrencyValue());
      //fill the Rate Cell with the default Rate 1
      Column rateColumn = container.getRateColumn();
      Cell rateCell = row.getCell(rateColumn.getColumnIndex());
      // A rate of 1.0 is used because both value columns hold the same display-currency amount
      // here.
      final DoubleNumber defaultRate = new DoubleNumber(1.0, 5, container.showFiveDigitsForCurrencyRates() ? 5 : 15, false);
      rateCell.setValue(defaultRate);
    } else if (!splitUpEntry.isMultipleCurrencyCapable()) {
      // With no currency columns in the row, the comment and drill-down styling go on the
      // display-currency cell. In the other cases fillTransactionCurrencyCells puts them on the
      // transaction amount cell.
      setValueCellComment(splitUpEntry, displayCurrencyCell, splitUpEntry.getValueDescritpion());
    }

    Column businessEventColumn = container.getBusinessEventColumn();
    // The booking text is only written inside this check, so a row without a business-event column
    // also gets no booking text.
    if (businessEventColumn != null) {
      Cell documentCell = row.getCell(businessEventColumn.getColumnIndex());
      documentCell.setValue(splitUpEntry);
      IdentifiableView businessEvent = splitUpEntry.getBusinessEvent();
      // A link style needs both the journal permission and a business event. Either one missing
      // gives the non-link style.
      documentCell.setUserObject(isShowJournalPermissionGranted && businessEvent != null
                      ? SplitUpCellFormats.BUSINESSEVENT_LINK_CELL : SplitUpCellFormats.BUSINESSEVENT_NON_LINK_CELL);

      if (container.getBookingTextColumn() != null) {
        Cell bookingTextCell = row.getCell(container.getBookingTextColumn().getColumnIndex());
        if (businessEvent != null) {
          bookingTextCell.setValue(DisplayDataFormatContextManager.toDisplayString((Data) splitUpEntry.getBookingText()));
        }
      }
    }

    Column blockColumn = container.getBlockColumn();
    if (blockColumn != null) {
      String blockName = splitUpEntry.getBlockName();
      Cell blockCell = row.getCell(blockColumn.getColumnIndex());
      // A null or empty block name leaves the cell without a value and with the non-link style.
      if (blockName == null || blockName.isEmpty()) {
        blockCell.setUserObject(SplitUpCellFormats.BUSINESSEVENT_NON_LINK_CELL);
      } else {
        blockCell.setUserObject(isShowJournalPermissionGranted ? SplitUpCellFormats.BUSINESSEVENT_LINK_CELL
                : SplitUpCellFormats.BUSINESSEVENT_NON_LINK_CELL);
        blockCell.setValue(blockName);
      }
    }
  }

  /**
   * Writes the transaction-side label and amount, then the entry's own rate, inverted on request.
   * It needs a container built with currency columns, which buildRowContainer provides for every
   * multi-currency entry.
   */
  private void fillRateCell(SplitUpRowDetailsContainer container, ExtendedSplitUpEntry splitUpEntry) {
    Row row = container.getRow();
    DisplayCurrencyTreeDataNode splitUpDisplayCurrencyOfTransactionCurrency = container.getDisplayCurrencyOfTransactionCurrency();
    Column rateColumn = container.getRateColumn();
    boolean showFiveDigitsForRates = container.showFiveDigitsForCurrencyRates();
    boolean invertRate = container.invertRate();
    fillTransactionCurrencyCells(container,
                    splitUpEntry,
                    row,
                    splitUpDisplayCurrencyOfTransactionCurrency,
                    splitUpEntry.getTransactionCurrencyValue());
    double rate = splitUpEntry.getRate(invertRate);
    // rateColumn may remain empty
    Cell rateCell = row.getCell(rateColumn.getColumnIndex());
    // Any rate other than 0.0 is written.
    if (Double.compare(rate, 0.0) != 0) {
      final DoubleNumber rateValue = new DoubleNumber(rate, 5, showFiveDigitsForRates ? 5 : 15, false);
      rateCell.setValue(rateValue);
      // A historical rate takes precedence over the corrected or raw styling.
      if (splitUpEntry.getHistoricalRateBE() != null) {
        rateCell.setUserObject(SplitUpCellFormats.HISTORICAL_RATE_CELL);
      } else {
        rateCell.setUserObject(splitUpEntry.displayAsCorrected() ? SplitUpCellFormats.CORRECTED_RATE_CELL
                : SplitUpCellFormats.RAW_RATE_CELL);
      }
      rateCell.setCellComment((Data) splitUpEntry.getRateToolTipText());
    }
  }

  /**
   * Writes the currency name into the label column and the amount, with that currency's decimal
   * digits, into the value column. The entry's comment and drill-down styling are then attached to
   * the amount cell.
   */
  private void fillTransactionCurrencyCells(SplitUpRowDetailsContainer container,
                                            SplitUpEntry splitUpEntry,
                                            Row row,
                                            DisplayCurrencyTreeDataNode splitUpDisplayCurrencyOfTransactionCurrency,
                                            long transactionCurrencyValue) {
    Column displayCurrencyOfTransactionCurrencyValueColumn = container.getDisplayCurrencyOfTransactionCurrencyValueColumn();

    Cell labelCell = row.getCell(container.getDisplayCurrencyOfTransactionCurrencyLabelColumn().getColumnIndex());
    labelCell.setValue(splitUpDisplayCurrencyOfTransactionCurrency.getName());
    Cell transactionCell = row.getCell(displayCurrencyOfTransactionCurrencyValueColumn.getColumnIndex());
    final FormattedNumber formattedNumber = new FormattedNumber(transactionCurrencyValue,
                    splitUpDisplayCurrencyOfTransactionCurrency.getDecimalDigits(),
                    false);
    transactionCell.setValue(formattedNumber);
    setValueCellComment(splitUpEntry, transactionCell, splitUpEntry.getValueDescritpion());
  }

  /**
   * When a comment is present, it is set on the cell. Without drill-down the cell gets the plain
   * comment style. With drill-down it is styled white if the entry's month falls in the key time
   * level's range and grey otherwise. With no comment, only drill-down entries are styled. With
   * neither, the cell is left unchanged.
   */
  private void setValueCellComment(SplitUpEntry splitUpEntry, Cell displayCurrencyCell, String comment) {
    if (!StringUtil.isEmpty(comment)) {
      displayCurrencyCell.setCellComment(comment);
      if (!splitUpEntry.isDrilldownAvailable()) {
        displayCurrencyCell.setUserObject(SplitUpCellFormats.EXISTING_COMMENT_CELL);
      } else if (getKeyDimensionHolder().getTimeLevel().getTimeLevelMonthRange().intersects(splitUpEntry.getMonth())) {
        displayCurrencyCell.setUserObject(SplitUpCellFormats.VALUE_LINK_WHITE_CELL_WITH_COMMENT);
        displayCurrencyCell.setToolTip((Data) UIText.DE("Drill-down auf Buchungssatzebene"));
      } else {
        displayCurrencyCell.setUserObject(SplitUpCellFormats.VALUE_LINK_GREY_CELL_WITH_COMMENT);
        displayCurrencyCell.setToolTip((Data) UIText.DE("Drill-down auf Buchungssatzebene"));
      }
    } else if (splitUpEntry.isDrilldownAvailable()) {
      if (getKeyDimensionHolder().getTimeLevel().getTimeLevelMonthRange().intersects(splitUpEntry.getMonth())) {
        displayCurrencyCell.setUserObject(SplitUpCellFormats.VALUE_LINK_WHITE_CELL);
      } else {
        displayCurrencyCell.setUserObject(SplitUpCellFormats.VALUE_LINK_GREY_CELL);
      }
      displayCurrencyCell.setToolTip((Data) UIText.DE("Drill-down auf Buchungssatzebene"));
    }
  }

  /**
   * Adds the entry's display-currency value to the cumulator, keyed by financial object, valuation
   * level, partner, transaction type, currency and the entry's first month. Multi-currency entries
   * also add their transaction-currency value under their own transaction-side display currency.
   * fillMonthValue later reads these values per currency through getDisplayValue.
   */
  private void addCumulatorValues(SplitUpRowDetailsContainer container,
                                  SplitUpValueCumulator splitUpValueCumulator,
                                  SplitUpEntry splitUpEntry) {
    @Nullable IdentifiableView financialObject = splitUpEntry.getFinancialValueHolder();
    ValuationLevelTreeDataNode valuationLevel = (ValuationLevelTreeDataNode) splitUpEntry.getValuationLevel();
    LegalEntityPartnerValueProviderTreeDataNode legalEntityPartner = (LegalEntityPartnerValueProviderTreeDataNode) splitUpEntry.getLegalEntityPartner();
    TransactionTypeTreeDataNode transactionType = (TransactionTypeTreeDataNode) splitUpEntry.getTransactionType();
    Month month = splitUpEntry.getMonth().getFirstMonth();
    DisplayCurrencyTreeDataNode splitUpDisplayCurrency = container.getSplitUpDisplayCurrency();
    long displayCurrencyValue = splitUpEntry.getDisplayCurrencyValue();
    splitUpValueCumulator.addValue(financialObject, valuationLevel, legalEntityPartner, transactionType, splitUpDisplayCurrency, month.getFirstMonth(), displayCurrencyValue);

    if (splitUpEntry.isMultipleCurrencyCapable()) {
      splitUpValueCumulator.addValue(financialObject,
              valuationLevel,
              legalEntityPartner,
              transactionType,
              container.getDisplayCurrencyOfTransactionCurrency(),
              month,
              ((ExtendedSplitUpEntry) splitUpEntry).getTransactionCurrencyValue());
    }
  }
}
