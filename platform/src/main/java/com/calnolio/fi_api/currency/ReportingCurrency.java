/*
 * Immutable value describing a reporting currency: its reference, display name, the transaction
 * currency it is paired with, and a non-negative count of decimal digits. Instances come from the
 * static of factory or from the two query constants. Those constants pair the reporting-side query
 * refs with the matching transaction-side query refs and use two digits. Equality compares all
 * four fields while the hash uses only the ref, so equal objects hash alike.
 */
package com.calnolio.fi_api.currency;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.fi_api.common.Referenceable;

import org.jetbrains.annotations.NotNull;

/**
 * A reporting currency: a currency values are translated into, with the transaction currency it
 * belongs to and the number of decimal digits.
 */
public final class ReportingCurrency implements Referenceable<ReportingCurrencyRef>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Stands for all target currencies. */
	public static final ReportingCurrency QUERY_ALL = new ReportingCurrency(
			CurrencyApi.queryAllTargetCurrencies(), "*", CurrencyApi.queryAllTransactionCurrencies(), 2);
	/** Stands for the default reporting currency. */
	public static final ReportingCurrency QUERY_DEFAULT = new ReportingCurrency(
			CurrencyApi.queryDefaultReportingCurrency(), "Default", CurrencyApi.queryDefaultTransactionCurrency(), 2);

	@NotNull
	private final ReportingCurrencyRef ref;
	@NotNull
	private final String name;
	@NotNull
	private final TransactionCurrencyRef transactionCurrency;
	private final int decimalDigits;

	private ReportingCurrency(@NotNull ReportingCurrencyRef ref, @NotNull String name,
			@NotNull TransactionCurrencyRef transactionCurrency, int decimalDigits) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = Objects.requireNonNull(name, "name");
		this.transactionCurrency = Objects.requireNonNull(transactionCurrency, "transactionCurrency");
		// Zero digits is accepted and only a negative count, for example -1, is rejected, so
		// decimalDigits() never returns a negative number.
		if (decimalDigits < 0) {
			throw new IllegalArgumentException("negative number of decimal digits: " + decimalDigits);
		}
		this.decimalDigits = decimalDigits;
	}

	@NotNull
	public static ReportingCurrency of(@NotNull ReportingCurrencyRef ref, @NotNull String name,
			@NotNull TransactionCurrencyRef transactionCurrency, int decimalDigits) {
		return new ReportingCurrency(ref, name, transactionCurrency, decimalDigits);
	}

	@NotNull
	@Override
	public ReportingCurrencyRef ref() {
		return ref;
	}

	@NotNull
	public String name() {
		return name;
	}

	@NotNull
	public TransactionCurrencyRef transactionCurrency() {
		return transactionCurrency;
	}

	public int decimalDigits() {
		return decimalDigits;
	}

	@Override
	public boolean equals(Object o) {
		// All four fields must match, so two currencies that share a ref but differ in name, say
		// "EUR" and "Euro", are unequal yet share a hash code, which the hashCode contract
		// permits.
		return o instanceof ReportingCurrency other && ref.equals(other.ref) && name.equals(other.name)
				&& transactionCurrency.equals(other.transactionCurrency) && decimalDigits == other.decimalDigits;
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return "ReportingCurrency[" + ref + ", " + name + "]";
	}
}
