package com.calnolio.summa.client.misc.splitup;

import com.calnolio.lisa.time.Month;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Sums the values of non-currency accounts shown in the split-up sheet by kind: since the last
 * start reset, per month (until the month reset) and in total. Also computes rates between two
 * currency amounts.
 */
final class RateCalculator {

	enum ValueKind {
		QUANTITY,
		PERCENTAGE
	}

	private final Map<ValueKind, Long> startValues = new EnumMap<>(ValueKind.class);
	private final Map<ValueKind, Long> totalValues = new EnumMap<>(ValueKind.class);
	private final Map<ValueKind, Map<Month, Long>> monthValues = new EnumMap<>(ValueKind.class);

	/**
	 * The rate as the quotient of the transaction amount and the display amount, both given in
	 * their smallest units. NaN when both are zero; infinite when only the display amount is zero.
	 */
	static double calculateRate(long transactionCurrencyValue, long displayCurrencyValue, int transactionCurrencyDigits,
			int displayCurrencyDigits) {
		double transaction = transactionCurrencyValue / Math.pow(10, transactionCurrencyDigits);
		double display = displayCurrencyValue / Math.pow(10, displayCurrencyDigits);
		return transaction / display;
	}

	void addValue(@NotNull ValueKind kind, @NotNull Month month, long value) {
		startValues.merge(kind, value, Long::sum);
		totalValues.merge(kind, value, Long::sum);
		monthValues.computeIfAbsent(kind, k -> new HashMap<>()).merge(month, value, Long::sum);
	}

	long getStartValue(@NotNull ValueKind kind) {
		return startValues.getOrDefault(kind, 0L);
	}

	long getMonthValue(@NotNull ValueKind kind, @NotNull Month month) {
		Map<Month, Long> values = monthValues.get(kind);
		return values == null ? 0 : values.getOrDefault(month, 0L);
	}

	long getTotalValue(@NotNull ValueKind kind) {
		return totalValues.getOrDefault(kind, 0L);
	}

	void resetStart() {
		startValues.clear();
	}

	void resetMonth() {
		monthValues.clear();
	}
}
