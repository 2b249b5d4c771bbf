/*
 * Immutable value describing a transaction currency: its reference, name, the reporting currency
 * it is shown as, and a non-negative number of decimal digits. Besides the of factory, the two
 * query constants build instances from the query refs in CurrencyApi. They cross sides, so the
 * all-transaction-currencies entry points at the all-target-currencies reporting ref and the
 * default one at the default reporting ref, both with two digits.
 */
package com.calnolio.fi_api.currency;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.fi_api.common.Referenceable;

import org.jetbrains.annotations.NotNull;

/**
 * A transaction currency: a currency values are booked in, with the reporting currency it is
 * shown as and the number of decimal digits.
 */
public final class TransactionCurrency implements Referenceable<TransactionCurrencyRef>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Stands for all transaction currencies. */
	public static final TransactionCurrency QUERY_ALL = new TransactionCurrency(
			CurrencyApi.queryAllTransactionCurrencies(), "*", CurrencyApi.queryAllTargetCurrencies(), 2);
	/** Stands for the default transaction currency. */
	public static final TransactionCurrency QUERY_DEFAULT = new TransactionCurrency(
			CurrencyApi.queryDefaultTransactionCurrency(), "Default", CurrencyApi.queryDefaultReportingCurrency(), 2);

	@NotNull
	private final TransactionCurrencyRef ref;
	@NotNull
	private final String name;
	@NotNull
	private final ReportingCurrencyRef reportingCurrency;
	private final int decimalDigits;

	private TransactionCurrency(@NotNull TransactionCurrencyRef ref, @NotNull String name,
			@NotNull ReportingCurrencyRef reportingCurrency, int decimalDigits) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.reportingCurrency = Objects.requireNonNull(reportingCurrency, "reportingCurrency");
		// This check runs after the null checks, so a null ref combined with a negative count
		// reports the null ref first; a count of 0 passes.
		if (decimalDigits < 0) {
			throw new IllegalArgumentException("negative number of decimal digits: " + decimalDigits);
		}
		this.decimalDigits = decimalDigits;
	}

	@NotNull
	public static TransactionCurrency of(@NotNull TransactionCurrencyRef ref, @NotNull String name,
			@NotNull ReportingCurrencyRef reportingCurrency, int decimalDigits) {
		return new TransactionCurrency(ref, name, reportingCurrency, decimalDigits);
	}

	@NotNull
	@Override
	public TransactionCurrencyRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@NotNull
	public ReportingCurrencyRef reportingCurrency() {
		return reportingCurrency;
	}

	public int decimalDigits() {
		return decimalDigits;
	}

	@Override
	public boolean equals(Object o) {
		// The pattern-matching instanceof returns false for null and for other types before any
		// field is read. hashCode hashes only ref, which stays consistent because equal objects
		// must share a ref.
		return o instanceof TransactionCurrency other && ref.equals(other.ref) && name.equals(other.name)
				&& reportingCurrency.equals(other.reportingCurrency) && decimalDigits == other.decimalDigits;
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return "TransactionCurrency[" + ref + ", " + name + "]";
	}
}
