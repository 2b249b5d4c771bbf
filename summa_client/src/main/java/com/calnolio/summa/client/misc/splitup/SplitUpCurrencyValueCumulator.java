package com.calnolio.summa.client.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpValueCumulator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Sums the split-up values per display currency: the values of the current month (since the last
 * cumulate call), the values cumulated before it and the values per month.
 */
final class SplitUpCurrencyValueCumulator implements SplitUpValueCumulator {

	private final Map<DisplayCurrencyTreeDataNode, Long> monthValues = new HashMap<>();
	private final Map<DisplayCurrencyTreeDataNode, Long> cumulatedValues = new HashMap<>();
	private final Map<DisplayCurrencyTreeDataNode, TreeMap<Month, Long>> valuesPerMonth = new HashMap<>();

	@Override
	public void addValue(IdentifiableView financialValueHolder, ValuationLevelTreeDataNode valuationLevel,
			LegalEntityPartnerValueProviderTreeDataNode legalEntityPartner, TransactionTypeTreeDataNode transactionType,
			DisplayCurrencyTreeDataNode displayCurrency, Month month, long value) {
		monthValues.merge(displayCurrency, value, Long::sum);
		valuesPerMonth.computeIfAbsent(displayCurrency, c -> new TreeMap<>()).merge(month, value, Long::sum);
	}

	/** A start value counts as cumulated before the period and for its first month. */
	void addStartValue(@NotNull DisplayCurrencyTreeDataNode displayCurrency, @NotNull Month month, long value) {
		cumulatedValues.merge(displayCurrency, value, Long::sum);
		valuesPerMonth.computeIfAbsent(displayCurrency, c -> new TreeMap<>()).merge(month, value, Long::sum);
	}

	long getMonthValue(@NotNull DisplayCurrencyTreeDataNode displayCurrency) {
		return monthValues.getOrDefault(displayCurrency, 0L);
	}

	/** Everything cumulated so far plus the current month. */
	long getCumulatedValue(@NotNull DisplayCurrencyTreeDataNode displayCurrency) {
		return cumulatedValues.getOrDefault(displayCurrency, 0L) + getMonthValue(displayCurrency);
	}

	/** The sum of all values of the months up to and including the given one. */
	long getPeriodCumulatedValue(@NotNull DisplayCurrencyTreeDataNode displayCurrency, @NotNull Month month) {
		TreeMap<Month, Long> values = valuesPerMonth.get(displayCurrency);
		return values == null ? 0 : values.headMap(month, true).values().stream().mapToLong(Long::longValue).sum();
	}

	/** Moves the current month's values into the cumulated ones. */
	void cumulateValues() {
		monthValues.forEach((currency, value) -> cumulatedValues.merge(currency, value, Long::sum));
		monthValues.clear();
	}

	/** Starts a new month; the values per month keep what was added. */
	void cumulatePeriodValues() {
		monthValues.clear();
	}
}
