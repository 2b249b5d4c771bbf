/*
 * Adds currency-difference entries to a batch of account value updates, through the enhance method
 * of the AVUpdateEnhancer interface. The branch taken depends on the context type. A
 * disclosure-account change moves leaf ProfitCenter values from the old account to the new one. A
 * rate change first collects values into PeriodEndCalculators keyed by account, profit center,
 * time, valuation level and transaction currency. It then clears values from the first changed
 * month onwards and only afterwards computes differences. Any other context computes differences
 * right away for each qualifying update. A CurrencyRoundingErrorEnhancer with the same context
 * then follows in the chain.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate.periodendcurrencydifference;

import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateMap;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AccountValueUpdate;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.CurrencyRoundingErrorEnhancer;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.DisclosureAccountChangeContext;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.RateChangeContext;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_util.IteratorUtil;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.NotNull;

public class PeriodEndCurrencyDifferenceEnhancer implements AVUpdateEnhancer {
	/**
	 * Shared by every branch and passed on to each PeriodEndCalculator and to the next enhancer;
	 * its runtime type selects the branch in enhance.
	 */
	private final Context context;

	public static PeriodEndCurrencyDifferenceEnhancer createDisclosureChangeEnhancer(
			@NotNull BookableAccount profitAndLossAccount, @NotNull BookableAccount oldDisclosureAccount,
			@NotNull BookableAccount newDisclosureAccount) {
		return new PeriodEndCurrencyDifferenceEnhancer(new DisclosureAccountChangeContext(profitAndLossAccount,
				oldDisclosureAccount, newDisclosureAccount));
	}

	public PeriodEndCurrencyDifferenceEnhancer(Context context) {
		this.context = context;
	}

	/**
	 * Rate-change and disclosure contexts are checked before the general case, so the final branch
	 * covers every other Context type.
	 */
	@Override
	public void enhance(AVUpdateMap updates) {
		if (context instanceof RateChangeContext) {
			applyRateChanges((RateChangeContext) context, updates);
		} else if (context instanceof DisclosureAccountChangeContext) {
			applyDisclosureAccountChange((DisclosureAccountChangeContext) context, updates);
		} else {
			createPeriodEndCalculators(updates, false);
		}
	}

	/**
	 * Chains rounding-error handling after this enhancer and hands it the same context instance.
	 */
	@Override
	public AVUpdateEnhancer getNextEnhancer() {
		return new CurrencyRoundingErrorEnhancer(this.context);
	}

	/**
	 * Each qualifying value is booked twice: once with sign +1 into the new disclosure account's
	 * update, once with -1 into the old one's. The two updates share profit center, time level,
	 * valuation level and transaction currency, so the pair nets to zero across the two accounts.
	 */
	private void applyDisclosureAccountChange(DisclosureAccountChangeContext context, AVUpdateMap updates) {
		Iterator<PersistentValue> values = ValueDatabaseFacade.getAllValueHolderValues(
				context.getOldDisclosureAccount());
		// One data map, keyed by the master account's object ID, is registered under both
		// period-end sources, so values from either source are attributed to that master account.
		AdditionalValueSourceDataMap accountValueMap = new AdditionalValueSourceDataMap(
				context.getMasterAccount().getObjectID());
		Map<ValueSource, AdditionalValueSourceDataMap> additionalValueSources = new UnifiedMap();
		additionalValueSources.put(ValueSource.PERIOD_END, accountValueMap);
		additionalValueSources.put(ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO, accountValueMap);

		while (values.hasNext()) {
			PersistentValue value = values.next();
			FinancialValueHolder relevantValueHolder = value.getFinancialValueHolder();

			// only update relevant value holder (the ProfitCenter, not its children)
			if (!relevantValueHolder.getValueChildren().hasNext()
					&& relevantValueHolder instanceof ProfitCenter) {
				AccountValueUpdate removeProfitAndLoss = updates.getOrCreateUpdate(context.getOldDisclosureAccount(),
						relevantValueHolder, value.getTimeLevel(), value.getValuationLevel(),
						value.getTransactionCurrency());
				AccountValueUpdate addProfitAndLoss =
						updates.getOrCreateUpdate(context.getNewDisclosureAccount(),
								relevantValueHolder, value.getTimeLevel(), value.getValuationLevel(),
								value.getTransactionCurrency());

				value.fillAccountValueUpdate(additionalValueSources, addProfitAndLoss, +1);
				value.fillAccountValueUpdate(additionalValueSources, removeProfitAndLoss, -1);
			}
		}
	}

	/**
	 * Returns the calculator cache in the rate-change case and null otherwise; enhance ignores the
	 * null. Without rate change, a fresh calculator per update computes its differences at once.
	 * With rate change, updates that share a key accumulate into one cached calculator, and
	 * nothing is computed until applyRateChanges has cleared the changed months.
	 */
	private Map<PeriodEndCalculatorKey, PeriodEndCalculator> createPeriodEndCalculators(AVUpdateMap updates,
			boolean rateChangeCase) {
		Map<PeriodEndCalculatorKey, PeriodEndCalculator> cache = rateChangeCase ? new UnifiedMap<>() : null;

		for (AccountValueUpdate update : updates.getUpdates()) {
			Account account = update.getValueHolder();
			// Updates carrying only the corresponding display currency add nothing to these
			// calculators.
			if (update.hasOnlyCorrespondingDisplayCurrency())
				continue;
			AccountType accountType = account.getAccountType();
			// With assertions disabled, a null type fails with a NullPointerException on the next
			// line instead.
			assert (accountType != null) : "snh: accounts accountType is null";
			// Only accounts of unit type 11 whose value type is not 1 qualify;
			// getAccountsForCurrencyDifference applies the same filter.
			if (accountType.getUnitType() != 11 || accountType.getValueType() == 1)
				continue;

			ProfitCenter profitCenter = update.getProfitCenter();
			TimeLevel timeLevel = update.getTimeLevel();
			ValuationLevel valuationLevel = update.getValuationLevel();
			TransactionCurrency transactionCurrency = update.getTransactionCurrency();
			PeriodEndCalculator periodEndCalculator = rateChangeCase ? cache.computeIfAbsent(
					new PeriodEndCalculatorKey(account, profitCenter, timeLevel, valuationLevel, transactionCurrency),
					key -> new PeriodEndCalculator(account, profitCenter, timeLevel, valuationLevel,
							transactionCurrency, context)) : new PeriodEndCalculator(account, update.getProfitCenter(),
					update.getTimeLevel(), update.getValuationLevel(), update.getTransactionCurrency(), context);

			// For general-ledger position models, carry-forward sources and entries already
			// attributed to the account's currency-difference master are skipped below, so they
			// are not fed into the calculator.
			boolean carryForwardMaster = account.getPositionModel().getPositionModelType()
					== PositionModelType.General_Ledger;

			update.iterateValueInformationEntries((values, duplicate, displayCurrency, valueHolder, additionalSources,
					valueSource) -> {
				if (carryForwardMaster) {
					// ignore some irrelevant sources
					if (isCarryForwardSource(valueSource) || isCurrencyDifferenceMaster(account, additionalSources)) {
						return;
					}
				}
				// The value holder of each entry is cast to LegalEntityPartnerItem, so every entry
				// reaching here must carry a partner item.
				periodEndCalculator.addValues(values, displayCurrency, duplicate, (LegalEntityPartnerItem) valueHolder);
			});
			if (!rateChangeCase) {
				periodEndCalculator.calculateDifferences(updates);
			}
		}

		return cache;
	}

	private boolean isCarryForwardSource(ValueSource valueSource) {
		return valueSource == ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO || valueSource
				== ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO;

	}

	/**
	 * True only for a bookable account whose currency-difference master exists, with a non-null
	 * source map whose OID equals that master's object ID.
	 */
	private boolean isCurrencyDifferenceMaster(Account account, AdditionalValueSourceDataMap additionalValueSources) {
		if (!(account instanceof BookableAccount)) {
			return false;
		}

		Account masterAccount = ((BookableAccount) account).getCurrencyDifferenceMasterAccount();
		return masterAccount != null && additionalValueSources != null && masterAccount.getObjectID()
				== additionalValueSources.getOid();
	}

	/**
	 * Steps must run in order. Calculators are first filled from the updates, then the
	 * end-rate-changed months are cleared, and only then are differences calculated, so they
	 * reflect the new rates.
	 */
	private void applyRateChanges(RateChangeContext context, AVUpdateMap updates) {
		Map<PeriodEndCalculatorKey, PeriodEndCalculator> calculators = createPeriodEndCalculators(updates, true);

		// remove existing values
		if (!context.getEndRateChanges().isEmpty()) {
			TimeLevel timeLevel = context.getTimeLevel();
			TransactionCurrency transactionCurrency = context.getCurrencyConversion().getTransactionCurrency();
			DisplayCurrency displayCurrency = context.getCurrencyConversion().getDisplayCurrency();
			// The position of the first changed month relative to the first month of the time
			// level's range; clearValue uses it as the index from which values are removed.
			int removeAt = context.getEndRateChanges().getFirstChangedMonth().subtract(
					timeLevel.getMonthRange().getFirstMonth());

			Set<?> affectedFinancialAreas = context.getAffectedFinancialAreas();
			Set<ValuationLevelDelta> allDeltas = SummaRoot.current().getValuationLevelModel()
					.getAllDeltaValuationLevels();

			// This scans every qualifying bookable account, not just those in the updates.
			// Calculators can therefore be created below for keys that had no update.
			Iterator<Account> accounts = getAccountsForCurrencyDifference();
			while (accounts.hasNext()) {
				Account account = accounts.next();
				List<TransactionGroup> transactionGroups = account.getTransactionCategory().getTransactionGroups();

				Iterator<Journal> journals = account.getBookedJournals();
				while (journals.hasNext()) {
					Journal journal = journals.next();
					// Double check that the account is booked in this currency and
					// this time level and in relevant financial areas.
					if (LNValueStorage.current().getBookedDimensionUsage().getBookedTransactionCurrencies(account,
							journal.getFinancialArea()).contains(transactionCurrency)
							&& journal.getTimeLevel().equals(timeLevel)
							&& affectedFinancialAreas.contains(journal.getFinancialArea())) {
						// Collected into a set so each partner and value holder pair is visited
						// once per journal.
						Set<Tuple<LegalEntityPartnerItem, FinancialValueHolder>> partnerValueHolders = account
								.getBookedPartnerAndFinancialValueHolderCombinations(timeLevel,
										journal.getFinancialArea().getFinancialArea()).collect(Collectors.toSet());
						partnerValueHolders.forEach(tuple -> {
							// currency differences are only calculated at ProfitCenter level
							if (!(tuple.getB() instanceof ProfitCenter)) {
								return;
							}
							ProfitCenter profitCenter = (ProfitCenter) tuple.getB();

							// Every delta valuation level gets a calculator for the key, created
							// through the same cache so existing calculators from the updates are
							// reused.
							for (ValuationLevelDelta valuationLevel : allDeltas) {
								PeriodEndCalculator calculator = calculators.computeIfAbsent(
										new PeriodEndCalculatorKey(account, profitCenter, timeLevel,
												valuationLevel, transactionCurrency),
										key -> new PeriodEndCalculator(account, profitCenter, timeLevel,
												valuationLevel, transactionCurrency, this.context));

								for (TransactionGroup transactionGroup : transactionGroups) {
									// remove end rate change values
									calculator.clearValue(displayCurrency, transactionGroup, tuple.getA(), removeAt);
								}
							}
						});
					}
				}
			}
		}

		// Covers calculators from the updates as well as those added during clearing, so each
		// computes its differences exactly once here.
		for (PeriodEndCalculator calculator : calculators.values()) {
			calculator.calculateDifferences(updates);
		}
	}

	/**
	 * Lazily filters all bookable accounts by unit type 11 and value type other than 1. The unwrap
	 * iterator only widens BookableAccount to Account for the caller.
	 */
	@SuppressWarnings("unchecked")
	private Iterator<Account> getAccountsForCurrencyDifference() {
		IteratorUtil.MultipleIterator accounts = new IteratorUtil.MultipleIterator();
		Iterator<BookableAccount> bookableAccounts = AccountUtil.getAllBookableAccounts();
		Iterator<BookableAccount> currencyValueAccounts = new IteratorUtil.FilterIterator<BookableAccount>(
				bookableAccounts) {
			@Override
			public boolean accept(BookableAccount account) {
				return account.getAccountType().getUnitType() == 11
						&& account.getAccountType().getValueType() != 1;
			}
		};
		accounts.addIterator(new IteratorUtil.UnwrapIterator<Account, BookableAccount>(currencyValueAccounts) {
			@Override
			public Account unwrap(BookableAccount bookableAccount) {
				return bookableAccount;
			}
		});
		return accounts;
	}
}
