/*
 * Immutable record of the historical rates of one consolidation unit and transaction currency for
 * a period. It holds the category and transaction-type pairs the rates apply to, and one rate per
 * view currency. The constructor takes any Iterable for the two collections and stores each as its
 * own unmodifiable list. Equality, hashing and the accessors then work on fixed contents.
 */
package com.calnolio.lisa.actor.master_data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.base.time.MonthOfYear;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * The historical exchange rates of a consolidation unit in one transaction currency for a period, for the given categories and transaction types.
 */
public final class HistoricalRateContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final MonthOfYear period;
	@NotNull
	private final URIPath consolidationUnit;
	@NotNull
	private final URIPath transactionCurrency;
	@NotNull
	private final List<CategoryAndTransactionTypeContainer> categoryAndTransactionTypes;
	@NotNull
	private final List<ViewCurrencyHistoricalRateContainer> viewCurrencyHistoricalRates;

	public HistoricalRateContainer(@NotNull MonthOfYear period, @NotNull URIPath consolidationUnit, @NotNull URIPath transactionCurrency, @NotNull Iterable<? extends CategoryAndTransactionTypeContainer> categoryAndTransactionTypes, @NotNull Iterable<? extends ViewCurrencyHistoricalRateContainer> viewCurrencyHistoricalRates) {
		this.period = Objects.requireNonNull(period, "period");
		this.consolidationUnit = Objects.requireNonNull(consolidationUnit, "consolidationUnit");
		this.transactionCurrency = Objects.requireNonNull(transactionCurrency, "transactionCurrency");
		// The caller's Iterable is read once into a fresh list, so changing or reusing that source
		// afterwards doesn't alter this container. The elements themselves are shared.
		List<CategoryAndTransactionTypeContainer> categoryAndTransactionTypesCopy = new ArrayList<>();
		// The null check comes before forEach, so a missing argument fails with the parameter
		// name. An empty Iterable is allowed and yields an empty list.
		Objects.requireNonNull(categoryAndTransactionTypes, "categoryAndTransactionTypes").forEach(categoryAndTransactionTypesCopy::add);
		// Wrapped unmodifiable, so the list returned by categoryAndTransactionTypes() throws on
		// add or remove.
		this.categoryAndTransactionTypes = Collections.unmodifiableList(categoryAndTransactionTypesCopy);
		List<ViewCurrencyHistoricalRateContainer> viewCurrencyHistoricalRatesCopy = new ArrayList<>();
		Objects.requireNonNull(viewCurrencyHistoricalRates, "viewCurrencyHistoricalRates").forEach(viewCurrencyHistoricalRatesCopy::add);
		// Same copy-and-wrap as above, for the view currency rates.
		this.viewCurrencyHistoricalRates = Collections.unmodifiableList(viewCurrencyHistoricalRatesCopy);
	}

	@NotNull
	public MonthOfYear period() {
		return period;
	}

	@NotNull
	public URIPath consolidationUnit() {
		return consolidationUnit;
	}

	@NotNull
	public URIPath transactionCurrency() {
		return transactionCurrency;
	}

	@NotNull
	public List<CategoryAndTransactionTypeContainer> categoryAndTransactionTypes() {
		// Returns the stored unmodifiable list itself, not a new copy.
		return categoryAndTransactionTypes;
	}

	@NotNull
	public List<ViewCurrencyHistoricalRateContainer> viewCurrencyHistoricalRates() {
		return viewCurrencyHistoricalRates;
	}

	@Override
	public boolean equals(Object o) {
		// List equality depends on order. The same rates listed in another order make the
		// containers unequal.
		return o instanceof HistoricalRateContainer other && period.equals(other.period) && consolidationUnit.equals(other.consolidationUnit) && transactionCurrency.equals(other.transactionCurrency) && categoryAndTransactionTypes.equals(other.categoryAndTransactionTypes) && viewCurrencyHistoricalRates.equals(other.viewCurrencyHistoricalRates);
	}

	@Override
	public int hashCode() {
		// Hashes the lists by content and order, matching equals.
		return Objects.hash(period, consolidationUnit, transactionCurrency, categoryAndTransactionTypes, viewCurrencyHistoricalRates);
	}

	@Override
	public String toString() {
		// Shows only the period and the consolidation unit.
		return "HistoricalRateContainer[" + period() + ", " + consolidationUnit() + "]";
	}
}
