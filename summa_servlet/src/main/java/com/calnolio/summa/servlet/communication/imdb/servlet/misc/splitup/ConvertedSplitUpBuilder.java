/*
 * Collects split-up entries for the context's account by running a chain of value-source-based
 * entry builders, starting at a VariableColumnsEntryBuilder, once for each transaction type.
 * collect2 picks either the context's single transaction type or every type of the account's
 * transaction category. For each type it hands the same MutableValueKey, view cache and per-area
 * conversion details to every builder in the chain. The number of value sources, summed over the
 * whole chain, scales both the progress bar and the split count reported by countSplitsWithFlags.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.session.ScaledProgressBarStatusUpdater;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup.SplitUpBuilder.SaldoSwitchContextType;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

final class ConvertedSplitUpBuilder
		extends SplitUpCollector {

	private final IdentifiableViewCache converter;
	private final Map<FinancialArea, CurrencyConversionDetailsManager> conversionDetailsByArea;
	/**
	 * Head of the builder chain: each builder links to the next through
	 * getNextValueSourceBasedEntryBuilder, and a null link ends the chain. Being final and
	 * initialised here, the head is never null, so both do-while loops below may use it without a
	 * check.
	 */
	private final ValueSourceBasedEntryBuilder entryBuilder = new VariableColumnsEntryBuilder();

	ConvertedSplitUpBuilder(SplitUpFacade facade, SplitUpEntryContext2 context,
			IdentifiableViewCache identifiableViewCache,
			Map<FinancialArea, CurrencyConversionDetailsManager> conversionDetailsByArea) {
		super(facade, context);
		this.converter = identifiableViewCache;
		this.conversionDetailsByArea = conversionDetailsByArea;
	}

	@Override
	void collect2(TimeLevel timeLevel, ValuationLevel valuationLevel, Period valuationLevelPeriod,
			SaldoSwitchContextType saldoSwitchContextType,
			Set<OrganisationElementReferenceWrapper> organisationElementReferenceWrappers,
			@Nullable ScaledProgressBarStatusUpdater updater2) {
		Account account = getContext2().getAccount();
		// One key instance is shared by every transaction type and every builder in the chain, so
		// fields set on it by one addEntries call are still present when the next call starts.
		MutableValueKey valueKey = new MutableValueKey();

		java.util.Collection<TransactionType> txTypes = account.getTransactionCategory().getTransactionTypes();
		if (updater2 != null) {
			int values = countValueSources();
			// The first argument multiplies category types by references by value sources, for
			// example 3 types × 2 references × 4 sources = 24, and the second argument is the
			// value-source count. The category size is used even when only the context's explicit
			// type is processed below, so the total is an upper bound.
			updater2.setCurrentScale(
					txTypes.size() /* maximum for transaction types */
							* organisationElementReferenceWrappers.size()
							* values,
					values);
		}
		// A transaction type fixed in the context restricts output to that type alone; otherwise
		// every type of the account's category is processed in iteration order.
		if (getContext2().getTransactionType() != null) {
			addEntriesForTransactionType(valueKey, account, organisationElementReferenceWrappers, timeLevel,
					valuationLevel, getContext2().getTransactionType(), valuationLevelPeriod, saldoSwitchContextType, updater2);
		} else {
			for (TransactionType transactionType : txTypes) {
				addEntriesForTransactionType(valueKey, account, organisationElementReferenceWrappers, timeLevel,
						valuationLevel, transactionType, valuationLevelPeriod, saldoSwitchContextType, updater2);
			}
		}
	}

	@Override
	int countSplitsWithFlags(BookableAccount account, ValuationLevel valuationLevel2, boolean considerQuote, boolean considerCurrencyConversion) {
		// Each split counted by the superclass yields one entry per value source here, so the
		// count is scaled by the chain total; for example 5 splits with 3 sources gives 15.
		return super.countSplitsWithFlags(account, valuationLevel2, considerQuote, considerCurrencyConversion) * countValueSources();
	}

	private int countValueSources() {
		int values = 0;
		ValueSourceBasedEntryBuilder builder = entryBuilder;
		// The do-while counts the head builder before following any link, and each builder
		// contributes its own getValueSourceCount.
		do {
			values += builder.getValueSourceCount();
		} while ((builder = builder.getNextValueSourceBasedEntryBuilder()) != null);
		return values;
	}

	private void addEntriesForTransactionType(
			MutableValueKey valueKey,
			Account account, Set<OrganisationElementReferenceWrapper> organisationElementReferenceWrappers,
			TimeLevel timeLevel, ValuationLevel valuationLevel, TransactionType transactionType, Period period, SaldoSwitchContextType saldoSwitchContextType, @Nullable ScaledProgressBarStatusUpdater updater2) {
		ValueSourceBasedEntryBuilder builder = entryBuilder;
		// Every builder in the chain receives the same arguments, including the shared key and the
		// context's partner and currencies, and adds its entries to the split-up facade.
		do {
			builder.addEntries(account, period, timeLevel, valuationLevel, getContext2().getLegalEntityPartner(), transactionType,
					organisationElementReferenceWrappers,
					getSplitUpFacade(),
					converter, conversionDetailsByArea, valueKey, saldoSwitchContextType, getContext2().getTransactionCurrency(), getContext2().getDisplayCurrency(), updater2);
		} while ((builder = builder.getNextValueSourceBasedEntryBuilder()) != null);
	}

}
