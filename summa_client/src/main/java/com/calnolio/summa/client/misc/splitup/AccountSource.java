package com.calnolio.summa.client.misc.splitup;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import org.jetbrains.annotations.NotNull;

/**
 * Renders the account value columns of the split-up sheet; subclasses render one kind of account
 * (currency, quantity, percentage). The surrounding columns come from {@link SplitUpColumns}.
 * {@link #setContext} must be called before the columns are built or rows are filled.
 */
abstract class AccountSource {

	private final Sheet sheet;
	private final SplitUpColumns columns;
	private final RateCalculator rateCalculator = new RateCalculator();
	private final SplitUpCurrencyValueCumulator valueCumulator = new SplitUpCurrencyValueCumulator();
	private ClarkAppFrameViewConfig viewConfig;
	private SplitUpFacade facade;
	private ClientSplitUpKeyDimensionHolder keyDimensionHolder;
	private SplitUpColumns.ColumnHolder accountColumns;
	private boolean negated;
	private boolean monthValuesShown;

	AccountSource(@NotNull Sheet sheet, @NotNull ClarkAppFrameViewConfig viewConfig) {
		this.sheet = sheet;
		this.viewConfig = viewConfig;
		this.columns = new SplitUpColumns(sheet, viewConfig, this);
	}

	/**
	 * @param negated          whether the sheet shows the values with the opposite sign
	 * @param monthValuesShown whether a row with the values of each month is shown
	 */
	void setContext(@NotNull ClarkAppFrameViewConfig viewConfig, @NotNull SplitUpFacade facade,
			@NotNull ClientSplitUpKeyDimensionHolder keyDimensionHolder, boolean negated, boolean monthValuesShown) {
		this.viewConfig = viewConfig;
		this.facade = facade;
		this.keyDimensionHolder = keyDimensionHolder;
		this.negated = negated;
		this.monthValuesShown = monthValuesShown;
		columns.setContext(viewConfig, facade, keyDimensionHolder);
	}

	/** Fills the row with the start value of the period. */
	abstract void fillStartValueRow(Row row);

	/** Fills the row of one posting; firstEntry marks the first one shown. */
	abstract void fillEntryRow(Row row, SplitUpEntry entry, boolean firstEntry);

	/** Fills the row that sums up the month. */
	abstract void fillMonthValue(Month month, boolean included, Row row);

	/** Adds the value columns and registers them with {@link #addColumnHolder}. */
	abstract void addValueColumn(ColumnLabels labels);

	/**
	 * Whether a month row is shown for the month; by default when month values are shown and the
	 * period is split into months.
	 */
	boolean isMonthValueVisible(Month month, TimeLevelTreeDataNode timeLevel) {
		return isMonthValuesShown() && isMonthSplit();
	}

	/** Called by {@link SplitUpColumns} in column order. */
	void addAccountColumns(@NotNull ColumnLabels labels) {
		accountColumns = null;
		addValueColumn(labels);
	}

	SplitUpColumns.ColumnHolder getAccountColumns() {
		return accountColumns;
	}

	void addColumnHolder(@NotNull SplitUpColumns.ColumnHolder columnHolder) {
		accountColumns = columnHolder;
	}

	void addCurrencyColumns(@NotNull SplitUpColumns.CurrencyColumns currencyColumns) {
		addColumnHolder(currencyColumns);
	}

	Sheet getSheet() {
		return sheet;
	}

	SplitUpColumns getColumns() {
		return columns;
	}

	ClarkAppFrameViewConfig getViewConfig() {
		return viewConfig;
	}

	SplitUpFacade getFacade() {
		return facade;
	}

	ClientSplitUpKeyDimensionHolder getKeyDimensionHolder() {
		return keyDimensionHolder;
	}

	/** The account type, whose value type says how values are summed (1 cumulated, 3 per period). */
	AccountType getValueSettings() {
		return keyDimensionHolder.getAccountType();
	}

	RateCalculator getRateCalculator() {
		return rateCalculator;
	}

	SplitUpCurrencyValueCumulator getValueCumulator() {
		return valueCumulator;
	}

	boolean isNegated() {
		return negated;
	}

	boolean isMonthValuesShown() {
		return monthValuesShown;
	}

	/** Whether the period spans more than one month. */
	boolean isMonthSplit() {
		return keyDimensionHolder.getPeriod().getMonthCount() > 1;
	}

	boolean showFiveDigitsForRates() {
		return viewConfig.isShowFiveDigitsForCurrencyRates();
	}
}
