/*
 * Immutable value of one historical rate into one view currency. Both fields are required, and
 * equality and hashing cover both.
 */
package com.calnolio.lisa.actor.master_data;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.num.Decimal5;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * A historical exchange rate into one view (reporting) currency.
 */
public final class ViewCurrencyHistoricalRateContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final URIPath viewCurrency;
	@NotNull
	private final Decimal5 historicalRate;

	public ViewCurrencyHistoricalRateContainer(@NotNull URIPath viewCurrency, @NotNull Decimal5 historicalRate) {
		// Null for either argument throws, naming the parameter.
		this.viewCurrency = Objects.requireNonNull(viewCurrency, "viewCurrency");
		this.historicalRate = Objects.requireNonNull(historicalRate, "historicalRate");
	}

	@NotNull
	public URIPath viewCurrency() {
		return viewCurrency;
	}

	@NotNull
	public Decimal5 historicalRate() {
		return historicalRate;
	}

	@Override
	public boolean equals(Object o) {
		// The rates are compared with Decimal5.equals, so equality follows that type's own
		// definition.
		return o instanceof ViewCurrencyHistoricalRateContainer other && viewCurrency.equals(other.viewCurrency) && historicalRate.equals(other.historicalRate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(viewCurrency, historicalRate);
	}

	@Override
	public String toString() {
		return "ViewCurrencyHistoricalRateContainer[" + viewCurrency() + ", " + historicalRate() + "]";
	}
}
