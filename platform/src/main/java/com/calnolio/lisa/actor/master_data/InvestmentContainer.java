/*
 * Immutable record of one shareholder's quota in an investment for a posting period. It has an
 * optional historical rate and transaction currency. The constructor requires the first four
 * values and accepts null for the last two. period() derives the month from the posting period
 * rather than storing it. Equality covers all six fields, while hashing uses only the required
 * three.
 */
package com.calnolio.lisa.actor.master_data;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.base.time.MonthOfYear;

import ln.base_data.num.Decimal5;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The quota a shareholder holds in an investment from a period on, with the historical rate and
 * its transaction currency.
 */
public final class InvestmentContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final PostingPeriod postingPeriod;
	@NotNull
	private final URIPath shareholder;
	@NotNull
	private final URIPath investment;
	@NotNull
	private final Decimal5 shareholderQuota;
	@Nullable
	private final Decimal5 historicalRate;
	@Nullable
	private final URIPath transactionCurrency;

	public InvestmentContainer(@NotNull PostingPeriod postingPeriod, @NotNull URIPath shareholder, @NotNull URIPath investment,
			@NotNull Decimal5 shareholderQuota, @Nullable Decimal5 historicalRate, @Nullable URIPath transactionCurrency) {
		// Null is rejected here for the four required fields, each failing with its own name.
		this.postingPeriod = Objects.requireNonNull(postingPeriod, "postingPeriod");
		this.shareholder = Objects.requireNonNull(shareholder, "shareholder");
		this.investment = Objects.requireNonNull(investment, "investment");
		this.shareholderQuota = Objects.requireNonNull(shareholderQuota, "shareholderQuota");
		// No check here: a null rate and a null currency are both accepted and returned as is.
		this.historicalRate = historicalRate;
		this.transactionCurrency = transactionCurrency;
	}

	/**
	 * The month the entry takes effect in.
	 */
	@NotNull
	public MonthOfYear period() {
		// Computed on every call from the posting period's year and month. A posting period of
		// year y and month m gives MonthOfYear.of(y, m).
		return MonthOfYear.of(postingPeriod.getYear(), postingPeriod.getMonthOfYear());
	}

	@NotNull
	public PostingPeriod postingPeriod() {
		return postingPeriod;
	}

	@NotNull
	public URIPath shareholder() {
		return shareholder;
	}

	@NotNull
	public URIPath investment() {
		return investment;
	}

	@NotNull
	public Decimal5 shareholderQuota() {
		return shareholderQuota;
	}

	@Nullable
	public Decimal5 historicalRate() {
		return historicalRate;
	}

	@Nullable
	public URIPath transactionCurrency() {
		return transactionCurrency;
	}

	@Override
	public boolean equals(Object o) {
		// The optional fields are compared with Objects.equals, so two nulls count as equal and
		// null against a value as unequal.
		return o instanceof InvestmentContainer other && postingPeriod.equals(other.postingPeriod)
				&& shareholder.equals(other.shareholder) && investment.equals(other.investment)
				&& shareholderQuota.equals(other.shareholderQuota) && Objects.equals(historicalRate, other.historicalRate)
				&& Objects.equals(transactionCurrency, other.transactionCurrency);
	}

	@Override
	public int hashCode() {
		// Uses only the three required fields. All three are part of equals, so equal containers
		// still hash alike. Containers differing only in quota, rate or currency share a hash.
		return Objects.hash(postingPeriod, shareholder, investment);
	}

	@Override
	public String toString() {
		return "InvestmentContainer[" + period() + ", " + shareholder + " -> " + investment + ": " + shareholderQuota + "]";
	}
}
