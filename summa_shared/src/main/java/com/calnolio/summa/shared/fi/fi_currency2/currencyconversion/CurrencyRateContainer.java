package com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CurrencyRateContainer is a data store used to store EndRate, AverageRate and year to date rate values per month for a time level.
 */
public class CurrencyRateContainer implements EndRateProvider, AverageRateProvider, Serializable {
	/**
	 * Registry of currency templates keyed by currency code. The static initializer below fills it
	 * once, and callers only ever see it as an unmodifiable view.
	 */
	private static Map<String, CurrencyTemplate> currencyTemplates = new HashMap<String, CurrencyTemplate>();

	/**
	 * If requested rate for specific month is null, this value is returned as a fallback.
	 */
	private static final double DEFAULT_RATE = 1.0;

	private final TimeLevelTreeDataNode timeLevel;
	/**
	 * Each map holds at most one rate per month. A missing key means no rate, which the getters
	 * turn into DEFAULT_RATE.
	 */
	private final Map<Month,Double> endRates;
	private final Map<Month,Double> averageRates;
	private final Map<Month,Double> yearToDateRates;

	/**
	 * Equality, hashing and ordering all use the display string of the long name, so currencyCode
	 * and decimalDigits take no part. Two templates with the same long name are equal even if
	 * their codes differ.
	 */
	public static final class CurrencyTemplate implements Comparable<CurrencyTemplate> {
		private String currencyCode;
		private UIName longName;
		private int decimalDigits;

		public CurrencyTemplate(String currencyCode, @NotNull UIName longName, int decimalDigits) {
			this.currencyCode = currencyCode;
			this.longName = longName;
			this.decimalDigits = decimalDigits;
		}

		public String getName() {
			return currencyCode;
		}

		@NotNull
		public UIName getLongName() {
			return longName;
		}

		public int getDecimalDigits() {
			return decimalDigits;
		}

		@Override
		public String toString() {
			return DisplayDataFormatContextManager.toDisplayString(longName);
		}

		@Override
		public int compareTo(@NotNull CurrencyTemplate other) {
			return this.toString().compareTo(other.toString());
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			CurrencyTemplate that = (CurrencyTemplate) o;
			return Objects.equals(this.toString(), that.toString());
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.toString());
		}
	}

	static {
		// Each template is stored under its code, so a repeated code would replace the earlier
		// entry. JPY is the only currency with 0 decimal digits; all others use 2.
		CurrencyTemplate currencyTemplate = new CurrencyTemplate("AUD", UIName.DE("Australische Dollar"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("BRL", UIName.DE("Brasilianischer Real"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("GBP", UIName.DE("Britisches Pfund"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("CNY", UIName.DE("Chinesische Yuan"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("DKK", UIName.DE("Dänische Kronen"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("EUR", UIName.DE("Euro"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("HKD", UIName.DE("Hongkong-Dollar"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("JPY", UIName.DE("Japanische Yen"), 0);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("CAD", UIName.DE("Kanadische Dollar"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("MYR", UIName.DE("Malaysische Ringgit"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("MXN", UIName.DE("Mexikanischer Peso"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("NOK", UIName.DE("Norwegische Krone"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("PLN", UIName.DE("Polnischer Zloty"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("RUB", UIName.DE("Russischer Rubel"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("SEK", UIName.DE("Schwedische Kronen"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("CHF", UIName.DE("Schweizer Franken"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("SGD", UIName.DE("Singapur-Dollar"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("SKK", UIName.DE("Slowakische Krone"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("ZAR", UIName.DE("Südafrikanischer Rand"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("KRW", UIName.DE("Südkoreanischer Wong"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("TWD", UIName.DE("Taiwan Dollar"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("THB", UIName.DE("Thailändischer Baht"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("CZK", UIName.DE("Tschechische Krone"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("TRY", UIName.DE("Türkische Lira"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("HUF", UIName.DE("Ungarischer Forint"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("USD", UIName.DE("US-Dollar"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);

		currencyTemplate = new CurrencyTemplate("VND", UIName.DE("Vietnamesischer Dong"), 2);
		currencyTemplates.put(currencyTemplate.getName(), currencyTemplate);
	}

	/**
	 * Callers get a read-only view and cannot add or remove templates.
	 */
	public static Map<String, CurrencyTemplate> getCurrencyTemplateMap() {
		return CollectionUtil.unmodifiableMap(currencyTemplates);
	}

	/**
	 * Constructor for a CurrencyRateContainer.
	 *
	 * @param timeLevel The time level specifying the scope of the container.
	 */
	public CurrencyRateContainer(TimeLevelTreeDataNode timeLevel) {
		this.timeLevel = timeLevel;
		this.endRates = new HashMap<Month, Double>();
		this.averageRates = new HashMap<Month, Double>();
		this.yearToDateRates = new HashMap<>();
	}

	/**
	 * Copy constructor.
	 * Fills missing end and average rates of the time level's months with the end rate of the original.
	 *
	 * @param copy One version of the original CurrencyRateContainer.
	 */
	public CurrencyRateContainer(CurrencyRateContainer copy) {
		this.timeLevel = copy.timeLevel;
		// The maps are copied, so later writes to either container do not reach the other.
		this.endRates = new HashMap<Month, Double>(copy.endRates);
		this.averageRates = new HashMap<Month, Double>(copy.averageRates);
		this.yearToDateRates = new HashMap<>(copy.yearToDateRates);
		// Only months in the time level's range are filled, and only where the original has no
		// rate. A missing average rate takes the original's end rate. When that is missing too,
		// both become DEFAULT_RATE (1.0). Year-to-date rates are copied but never filled.
		for (Month month : this.timeLevel.getTimeLevelMonthRange()) {
			if (!hasEndRate(month)) {
				setEndRate(month, copy.getEndRate(month));
			}
			if (!hasAverageRate(month)) {
				setAverageRate(month, copy.getEndRate(month));
			}
		}
	}

	public IdentifiableView getTimeLevel() {
		return timeLevel;
	}

	/**
	 * Add the given rate to the year to date rates map.
	 * See {@link Map#put(Object, Object)}
	 * @param month month associated with the rate
	 * @param rate rate to add
	 * @return {@code true} if the map value has been changed
	 */
	public boolean setYearToDateRate(Month month, double rate) {
		// Returns true for a new month or a different value. The old Double is unboxed for the
		// comparison, so equal values count as unchanged, while NaN always counts as changed.
		Double oldValue = this.yearToDateRates.put(month, rate);
		return oldValue == null || oldValue != rate;
	}

	/**
	 * Return the rate associated with the given month.
	 * @param month month to get rate of
	 * @return the rate, or {@link #DEFAULT_RATE} if no rate exists
	 */
	public double getYearToDateRate(Month month) {
		Double rate = yearToDateRates.get(month);
		return rate != null ? rate : DEFAULT_RATE;
	}

	public boolean setEndRate(Month month, double endRate) {
		Double oldValue = endRates.put(month, endRate);
		return oldValue == null || oldValue != endRate;
	}

	@Override
	public double getEndRate(Month month) {
		// A missing month yields 1.0, which looks the same as a stored rate of 1.0. Use hasEndRate
		// to tell them apart.
		Double entry = endRates.get(month);
		return (entry != null ? entry.doubleValue() : DEFAULT_RATE);
	}

	/**
	 * Add the given rate to the average rates map.
	 * See {@link Map#put(Object, Object)}
	 * @param month month associated with the rate
	 * @param averageRate rate to add
	 * @return {@code true} if the map value has been changed
	 */
	public boolean setAverageRate(Month month, double averageRate) {
		Double oldValue = averageRates.put(month, averageRate);
		return oldValue == null || oldValue != averageRate;
	}

	@Override
	public boolean hasEndRate(Month month) {
		return endRates.containsKey(month);
	}

	@Override
	public boolean hasAverageRate(Month month) {
		return averageRates.containsKey(month);
	}

	@Override
	public double getAverageRate(Month month) {
		Double entry = averageRates.get(month);
		return (entry != null ? entry.doubleValue() : DEFAULT_RATE);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TimeLevel = ").append(timeLevel).append('\n');
		// Months that only have a year-to-date rate are listed too and print DEFAULT_RATE for both
		// end and average rate. Year-to-date values themselves are not printed.
		Set<Month> allMonths = new HashSet<Month>();
		allMonths.addAll(endRates.keySet());
		allMonths.addAll(averageRates.keySet());
		allMonths.addAll(yearToDateRates.keySet());
		List<Month> monthList = new ArrayList<Month>(allMonths);
		Collections.sort(monthList);
		for (Month month : monthList) {
			Double endRate = getEndRate(month);
			Double avgRate = getAverageRate(month);
			sb.append("Month: ").append(month).append("  EndRate = ").append(endRate).append(", AverageRate = ")
					.append(avgRate).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Returns all Month objects that specific rates are associated with.
	 * @return A sorted set with all associated months.
	 */
	public SortedSet<Month> getMonths() {
		// Union of the months of all three maps, in Month's natural order. A new set is built on
		// each call, so changes to it do not affect this container.
		SortedSet<Month> months = new TreeSet<Month>();
		months.addAll(endRates.keySet());
		months.addAll(averageRates.keySet());
		months.addAll(yearToDateRates.keySet());
		return months;
	}

	/**
	 * Is this currency rate container empty?
	 * @return false, iff there are rates in this currency rate container.
	 */
	public boolean isEmpty() {
		// True only if none of the three maps holds a rate.
		return averageRates.isEmpty() && endRates.isEmpty() && yearToDateRates.isEmpty();
	}

	/**
	 * Unlike a plain map copy, this fills gaps for the time level's months as described in the
	 * copy constructor.
	 */
	public CurrencyRateContainer createAndFillCopy() {
		return new CurrencyRateContainer(this);
	}
}
