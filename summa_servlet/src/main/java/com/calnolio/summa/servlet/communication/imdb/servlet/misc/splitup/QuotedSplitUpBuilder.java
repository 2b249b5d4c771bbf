/*
 * Builds split-up entries for quoted values of the context's account. collect2 first gathers the
 * references to process: a reference whose profit-center reference is quoted, or else a wrapper
 * around its quoted parent. For each such reference it walks the matching booked partners, the
 * transaction currencies and the transaction types. For each combination it reads five
 * quote-related value-source groups from DatabaseValueHandler, each once in the display currency
 * of the transaction currency and once in the requested display currency. For each month and
 * source whose display value is non-zero it adds one entry to the SplitUpFacade. One
 * SplitUpEntryParameter.Builder and one MutableValueKey per reference are overwritten level by
 * level as the loops descend.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import static com.calnolio.summa.database.accountvalue.database.ValueSource.QUOTE;
import static com.calnolio.summa.database.accountvalue.database.ValueSource.QUOTED_CARRY_FORWARD;
import static com.calnolio.summa.database.accountvalue.database.ValueSource.QUOTED_CONSOLIDATION_SALDO_SWITCH;
import static com.calnolio.summa.database.accountvalue.database.ValueSource.QUOTE_ROUNDING_ERROR;
import static com.calnolio.summa.database.accountvalue.database.ValueSource.QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.session.ScaledProgressBarStatusUpdater;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.DatabaseValueHandler;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.Tuple;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitStornoReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup.SplitUpBuilder.SaldoSwitchContextType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class QuotedSplitUpBuilder
		extends SplitUpCollector {

	private final IdentifiableViewCache converter;
	/**
	 * Kept as a field, so the set still holds every reference added by earlier collect2 calls on
	 * this instance. Being a Set, repeated adds of an equal wrapper keep a single element.
	 */
	private final Set<OrganisationElementReferenceWrapper> quotedElements = new HashSet<>();

	QuotedSplitUpBuilder(SplitUpFacade splitUpFacade, SplitUpEntryContext2 context2, IdentifiableViewCache identifiableViewCache) {
		super(splitUpFacade, context2);
		this.converter = identifiableViewCache;
	}

	@Override
	void collect2(TimeLevel timeLevel, ValuationLevel valuationLevel, Period valuationLevelPeriod,
			SaldoSwitchContextType saldoSwitchContextType,
			Set<OrganisationElementReferenceWrapper> organisationElementReferenceWrappers,
			@Nullable ScaledProgressBarStatusUpdater updater2) {
		Account account = getContext2().getAccount();
		for (OrganisationElementReferenceWrapper reference : organisationElementReferenceWrappers) {
			// A reference that is neither quoted itself nor has a quoted parent adds nothing. A
			// quoted parent is wrapped with a null second argument rather than reusing the child's
			// wrapper.
			if (reference.isProfitCenterReferenceQuoted()) {
				quotedElements.add(reference);
			} else if (reference.hasQuotedParent()) {
				OrganisationElementReference quotedParent = reference.getQuotedParent();
				quotedElements.add(new OrganisationElementReferenceWrapper(quotedParent, null));
			}
		}
		boolean hasUpdater = updater2 != null;
		if (hasUpdater) {
			// One unit per collected reference, and each unit is reported before that reference is
			// processed.
			updater2.setCurrentScale(quotedElements.size()/* progressed elements */, 1);
		}
		quotedElements.forEach(reference -> {
			if (hasUpdater) {
				updater2.progressedElements(1);
			}
			addEntriesForReference(account, reference, timeLevel, valuationLevel, valuationLevelPeriod, saldoSwitchContextType);
		});
	}

	private void addEntriesForReference(Account account, OrganisationElementReferenceWrapper quotedReference, TimeLevel timeLevel, ValuationLevel valuationLevel, Period period, SaldoSwitchContextType saldoSwitchContextType) {
		final OrganisationElementReference quotedElement = quotedReference.getOrganisationElementReference();
		final FinancialArea area = quotedElement.getTarget().getFinancialArea();
		// Partners are the first element of each booked partner/value-holder combination at this
		// time level for the quoted element, kept only if the context's partner equals or contains
		// them. Collecting into a set drops repeats.
		Set<LegalEntityPartnerItem> partners = account.getBookedPartnerAndFinancialValueHolderCombinations(timeLevel, quotedElement).map(Tuple::getA).filter(p -> getContext2().getLegalEntityPartner().equalsOrContains(p)).collect(Collectors.toSet());
		DisplayCurrency displayCurrency = getContext2().getDisplayCurrency();
		TransactionCurrency transactionCurrency = getContext2().getTransactionCurrency();

		Month[] months = period.toMonthRange().toArray();
		// Converts a position in the period into an index into the time level's value arrays. For
		// example, a time level running January to December and a period of April to June give
		// offset 3, so period months 0..2 read array indexes 3..5.
		int monthOffset = timeLevel.getMonthRange().indexOf(months[0]);

		TransactionType explicitTransactionType = getContext2().getTransactionType();

		// Fields that hold for the whole reference are set once here; partner, currency,
		// transaction type and month are overwritten inside the loops, so each entry carries
		// whatever values were set last.
		SplitUpEntryParameter.Builder builder = new SplitUpEntryParameter.Builder();
		builder.isQuoteEntry(true)
				.isCorrectionEntry(true)
				.setFinancialArea((FinancialAreaTreeDataNode) converter.getIdentifiableView(area))
				.setTimeLevel(converter.getIdentifiableView(timeLevel))
				.setValuationLevel(converter.getIdentifiableView(valuationLevel))
				.setFinancialValueHolder(converter.getIdentifiableView(quotedReference.getFinancialValueHolderForSplitUp()));
		// Partner, transaction currency, transaction type, value-source group and display currency
		// are set on this key later, level by level, before each database read.
		MutableValueKey valueKey = new MutableValueKey();
		valueKey.setValueHolder(account)
				.setTimeLevel(timeLevel)
				.setValuationLevel(valuationLevel)
				.setFinancialValueHolder(quotedElement);

		for (LegalEntityPartnerItem item : partners) {
			valueKey.setLegalEntityPartner(item);
			builder.setLegalEntityPartner(converter.getIdentifiableView(item));

			// With all transaction currencies selected, every currency booked for this account and
			// element is processed. A technical currency gets a null display currency of
			// transaction currency on the builder.
			if (transactionCurrency.isAllTransactionCurrencies()) {
				Set<TransactionCurrency> bookedTransactionCurrencies = LNValueStorage.current().getBookedDimensionUsage().getBookedTransactionCurrencies(account, quotedElement, true);
				for (TransactionCurrency bookedTransactionCurrency : bookedTransactionCurrencies) {
					valueKey.setTransactionCurrency(bookedTransactionCurrency);
					builder.setDisplayCurrencyOfTransactionCurrency(bookedTransactionCurrency.isTechnicalTransactionCurrency() ? null : bookedTransactionCurrency.getDisplayCurrency().createIdentifiableView());

					// In this branch a non-null explicit type is always used alone. In the
					// single-currency branch below, an explicit type that is the default type
					// falls back to all types of the category.
					if (explicitTransactionType != null) {
						addEntriesForTransactionType(explicitTransactionType, bookedTransactionCurrency, displayCurrency, months, monthOffset, builder, valueKey, saldoSwitchContextType);
					} else {
						Iterator<TransactionType> transactionTypesAsIterator = account.getTransactionCategory().getTransactionTypesAsIterator();
						while (transactionTypesAsIterator.hasNext()) {
							TransactionType transactionType = transactionTypesAsIterator.next();
							addEntriesForTransactionType(transactionType, bookedTransactionCurrency, displayCurrency, months, monthOffset, builder, valueKey, saldoSwitchContextType);
						}
					}
				}
			} else {
				valueKey.setTransactionCurrency(transactionCurrency);
				if (explicitTransactionType != null && !explicitTransactionType.isDefaultTransactionType()) {
					addEntriesForTransactionType(explicitTransactionType, transactionCurrency, displayCurrency, months, monthOffset, builder, valueKey, saldoSwitchContextType);
				} else {
					Iterator<TransactionType> transactionTypesAsIterator = account.getTransactionCategory().getTransactionTypesAsIterator();
					while (transactionTypesAsIterator.hasNext()) {
						TransactionType transactionType = transactionTypesAsIterator.next();
						addEntriesForTransactionType(transactionType, transactionCurrency, displayCurrency, months, monthOffset, builder, valueKey, saldoSwitchContextType);
					}
				}
			}
		}
	}

	private void addEntriesForTransactionType(TransactionType type, TransactionCurrency transactionCurrency,
			DisplayCurrency displayCurrency, Month[] months, int monthOffset, SplitUpEntryParameter.Builder builder,
			MutableValueKey valueKey, SaldoSwitchContextType saldoSwitchContextType) {
		// Any debit/credit type other than CREDIT counts as debit here.
		boolean hasDebitValue = valueKey.getValueHolder().getDebitCreditType() != DebitCreditType.CREDIT;
		builder.setTransactionType(converter.getIdentifiableView(type));
		valueKey.setTransactionType(type.getObjectID());

		// fetch the display currency of transaction currency
		DisplayCurrency displayCurrencyOfTransactionCurrency;
		// For a technical transaction currency both display currencies become null. Each pair of
		// reads below then uses the same key twice, and the null short-circuits the
		// isOtherTransactionCurrency test before displayCurrency would be dereferenced.
		if (!transactionCurrency.isTechnicalTransactionCurrency()) {
			displayCurrencyOfTransactionCurrency = transactionCurrency.getDisplayCurrency();
		} else {
			displayCurrencyOfTransactionCurrency = null;
			displayCurrency = null;
		}

		// Each source group is read twice: first with the transaction currency's display currency,
		// then with the requested display currency. The setDisplayCurrency call must stay inside
		// each read, because the key is shared and changed between reads.
		valueKey.setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(QUOTE));
		TechnicalValueArray quoteArray = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrencyOfTransactionCurrency));
		TechnicalValueArray quoteArrayDisplay = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrency));

		valueKey.setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(QUOTED_CARRY_FORWARD));
		TechnicalValueArray quoteCarryForwardArray = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrencyOfTransactionCurrency));
		TechnicalValueArray quoteCarryForwardArrayDisplay = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrency));

		valueKey.setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(QUOTE_ROUNDING_ERROR));
		TechnicalValueArray roundingErrorArray = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrencyOfTransactionCurrency));
		TechnicalValueArray roundingErrorArrayDisplay = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrency));

		valueKey.setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT));
		TechnicalValueArray groupAdjustmentArray = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrencyOfTransactionCurrency));
		TechnicalValueArray groupAdjustmentArrayDisplay = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrency));

		valueKey.setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(QUOTED_CONSOLIDATION_SALDO_SWITCH));
		TechnicalValueArray saldoSwitchArray = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrencyOfTransactionCurrency));
		TechnicalValueArray saldoSwitchDisplayArray = DatabaseValueHandler.getInstance().getValueFromDatabase(valueKey.setDisplayCurrency(displayCurrency));

		// True only for a non-technical transaction currency whose display currency has a
		// different object id from the requested one. Only then are transaction-currency values
		// written into entries.
		boolean isOtherTransactionCurrency = !transactionCurrency.isTechnicalTransactionCurrency()
				&& transactionCurrency.getDisplayCurrency().getObjectID() != displayCurrency.getObjectID();

		for (int i = 0; i < months.length; i++) {
			Month month = months[i];
			int index = i + monthOffset;
			builder.setMonth(month);

			// Quote and quoted carry-forward are summed into one QUOTE entry, for example 100 + 20
			// = 120 at that index, so QUOTED_CARRY_FORWARD never produces an entry of its own.
			long valueQuote = quoteArray.getValue(index) + quoteCarryForwardArray.getValue(index);
			long valueRoundingError = roundingErrorArray.getValue(index);
			long valueQuoteDisplay = quoteArrayDisplay.getValue(index) + quoteCarryForwardArrayDisplay.getValue(index);
			long valueRoundingErrorDisplay = roundingErrorArrayDisplay.getValue(index);
			long groupAdjustment = groupAdjustmentArray.getValue(index);
			long groupAdjustmentDisplay = groupAdjustmentArrayDisplay.getValue(index);
			long valuesSaldoSwitch = saldoSwitchArray.getValue(index);
			long valuesSaldoSwitchDisplay = saldoSwitchDisplayArray.getValue(index);

			// Up to four entries per month are added in this fixed order: quote, group adjustment,
			// rounding error, saldo switch.
			addEntry(builder, isOtherTransactionCurrency, valueQuote, valueQuoteDisplay, QUOTE, hasDebitValue, saldoSwitchContextType);
			addEntry(builder, isOtherTransactionCurrency, groupAdjustment, groupAdjustmentDisplay, QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT, hasDebitValue, saldoSwitchContextType);
			addEntry(builder, isOtherTransactionCurrency, valueRoundingError, valueRoundingErrorDisplay, QUOTE_ROUNDING_ERROR, hasDebitValue, saldoSwitchContextType);
			addEntry(builder, isOtherTransactionCurrency, valuesSaldoSwitch, valuesSaldoSwitchDisplay, QUOTED_CONSOLIDATION_SALDO_SWITCH, hasDebitValue, saldoSwitchContextType);
		}
	}

	private void addEntry(SplitUpEntryParameter.Builder builder, boolean createTransactionCurrencyEntries,
			long valuePayment, long valuePaymentDisplay, ValueSource valueSource, boolean hasDebitValue, SaldoSwitchContextType saldoSwitchContextType) {
		// For a storno reference in the context, both values are negated after the inherited
		// applySaldoSwitch has been applied.
		boolean isStorno = getContext2().getFinancialValueHolder() instanceof ConsolidationUnitStornoReference;
		// The display-currency value alone decides whether an entry is created. A non-zero
		// transaction-currency value with a zero display value is dropped.
		if (valuePaymentDisplay != 0) {
			valuePaymentDisplay = applySaldoSwitch(valuePaymentDisplay, hasDebitValue, saldoSwitchContextType);
			builder.setDisplayCurrencyValue(isStorno ? -valuePaymentDisplay : valuePaymentDisplay);
			builder.setBookingText(describeValueSource(valueSource));
			builder.setValueSource(valueSource.getByteID());
			if (createTransactionCurrencyEntries) {
				valuePayment = applySaldoSwitch(valuePayment, hasDebitValue, saldoSwitchContextType);
				builder.setDisplayCurrencyOfTransactionCurrencyValue(isStorno ? -valuePayment : valuePayment);
			} else {
				// The value is reset explicitly because the builder is reused, and it would
				// otherwise keep the previous entry's amount.
				builder.setDisplayCurrencyOfTransactionCurrencyValue(0L);
			}
			// The entry is tagged with the context's display currency, not with the display
			// currency local to addEntriesForTransactionType, which is null for technical
			// currencies.
			getSplitUpFacade().addSplitUpEntry(builder.buildParameter(), getContext2().getDisplayCurrency().createIdentifiableView());
		}
	}

	@NotNull
	private UIText describeValueSource(ValueSource valueSource) {
		// QUOTED_CARRY_FORWARD shares the QUOTE text. Any source without a case here throws
		// IllegalStateException, so a new source passed to addEntry needs its own case.
		switch (valueSource) {
			case QUOTED_CARRY_FORWARD:
			case QUOTE: {
				return UIText.DE("Quotierung der Verkehrszahlen");
			}
			case QUOTE_ROUNDING_ERROR: {
				return UIText.DE("Rundungsfehler (Quotierung)");
			}
			case QUOTE_TRANSACTION_TYPE_GROUP_ADJUSTMENT: {
				return UIText.DE("Rundungsfehler (Quotierung der Verkehrszahlen)");
			}
			case QUOTED_CONSOLIDATION_SALDO_SWITCH: {
				return UIText.DE("Quotierung der Konsolidierungssaldowechselzahlen");
			}
			default: {
				throw new IllegalStateException("unexpected ValueSource :" + valueSource);
			}
		}
	}
}
