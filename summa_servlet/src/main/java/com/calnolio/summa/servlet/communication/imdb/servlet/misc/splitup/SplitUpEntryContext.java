/*
 * Holds the inputs of one split-up entry computation: the value key, account, data levels,
 * transaction type, partner, currencies, facade, conversion method manager, quote flag, month
 * window, base and counter value arrays, and parameter builder. The constructor stores each
 * reference as given and every getter returns that same reference. The fields are final, but the
 * key, arrays and builder stay mutable objects shared with whoever created them or reads them.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.CurrencyConversionMethodManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import org.jetbrains.annotations.NotNull;

/**
 * Only the references are final: changes made to the key, the arrays or the builder through a
 * getter are seen by every holder of the same objects.
 */
final class SplitUpEntryContext {
	private final MutableValueKey valueKey;
	private final Account account;
	private final TimeLevel timeLevel;
	private final ValuationLevel valuationLevel;
	private final TransactionType transactionType;
	private final LegalEntityPartnerItem legalEntityPartner;
	private final TransactionCurrency transactionCurrency;
	private final DisplayCurrency displayCurrency;
	private final SplitUpFacade facade;
	private final CurrencyConversionMethodManager conversionMethodManager;
	private final boolean quoteEntry;
	private final Month[] months;
	/**
	 * Index in the time level's month range of months[0]. Adding it to a position in months gives
	 * the index into per-month value arrays, in the same way as in the quoted builder.
	 */
	private final int monthOffset;
	/**
	 * Passed in by reference and returned as is, so writes through getBaseValues or
	 * getCounterValues change the caller's arrays.
	 */
	private final double[] baseValues;
	private final double[] counterValues;
	private final SplitUpEntryParameter.Builder parameterBuilder;

	SplitUpEntryContext(@NotNull MutableValueKey valueKey, @NotNull Account account,
			@NotNull TimeLevel timeLevel, @NotNull ValuationLevel valuationLevel,
			@NotNull TransactionType transactionType, @NotNull LegalEntityPartnerItem legalEntityPartner,
			@NotNull TransactionCurrency transactionCurrency, @NotNull DisplayCurrency displayCurrency,
			@NotNull SplitUpFacade facade, @NotNull CurrencyConversionMethodManager conversionMethodManager,
			boolean quoteEntry, @NotNull Month[] months, int monthOffset, @NotNull double[] baseValues,
			@NotNull double[] counterValues, @NotNull SplitUpEntryParameter.Builder parameterBuilder) {
		this.valueKey = valueKey;
		this.account = account;
		this.timeLevel = timeLevel;
		this.valuationLevel = valuationLevel;
		this.transactionType = transactionType;
		this.legalEntityPartner = legalEntityPartner;
		this.transactionCurrency = transactionCurrency;
		this.displayCurrency = displayCurrency;
		this.facade = facade;
		this.conversionMethodManager = conversionMethodManager;
		this.quoteEntry = quoteEntry;
		this.months = months;
		this.monthOffset = monthOffset;
		this.baseValues = baseValues;
		this.counterValues = counterValues;
		this.parameterBuilder = parameterBuilder;
	}

	@NotNull
	MutableValueKey getValueKey() {
		return valueKey;
	}

	@NotNull
	Account getAccount() {
		return account;
	}

	@NotNull
	TimeLevel getTimeLevel() {
		return timeLevel;
	}

	@NotNull
	ValuationLevel getValuationLevel() {
		return valuationLevel;
	}

	@NotNull
	TransactionType getTransactionType() {
		return transactionType;
	}

	@NotNull
	LegalEntityPartnerItem getLegalEntityPartner() {
		return legalEntityPartner;
	}

	@NotNull
	TransactionCurrency getTransactionCurrency() {
		return transactionCurrency;
	}

	@NotNull
	DisplayCurrency getDisplayCurrency() {
		return displayCurrency;
	}

	@NotNull
	SplitUpFacade getFacade() {
		return facade;
	}

	@NotNull
	CurrencyConversionMethodManager getConversionMethodManager() {
		return conversionMethodManager;
	}

	boolean isQuoteEntry() {
		return quoteEntry;
	}

	@NotNull
	Month[] getMonths() {
		return months;
	}

	int getMonthOffset() {
		return monthOffset;
	}

	@NotNull
	double[] getBaseValues() {
		return baseValues;
	}

	@NotNull
	double[] getCounterValues() {
		return counterValues;
	}

	@NotNull
	SplitUpEntryParameter.Builder getParameterBuilder() {
		return parameterBuilder;
	}
}
