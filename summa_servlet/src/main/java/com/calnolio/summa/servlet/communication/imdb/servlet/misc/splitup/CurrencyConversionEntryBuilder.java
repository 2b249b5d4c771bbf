/*
 * Produces split-up correction entries that show how currency conversion adjustments add up to an
 * account's display-currency value. addEntries walks each organisation element reference relevant
 * to the valuation level, then each booked legal entity partner item matching the requested
 * partner, and then either the given transaction currency or every booked one. addItemEntries
 * drops currency pairs that need no conversion, gathers rates and one shared parameter builder,
 * and hands each bottom-level value holder to addHolderEntries. That method re-points the caller's
 * shared MutableValueKey at the holder, reads the stored value for each of four value sources, and
 * turns each non-zero month into an entry on the SplitUpFacade.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.server.session.ScaledProgressBarStatusUpdater;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.accountvalue.database.DatabaseValueHandler;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.CurrencyConversionMethodManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsManager;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.currencyconversiondetails.CurrencyConversionDetailsUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.splitup.SplitUpEntryParameter;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;
import ln.imdb.Revision;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state besides the value source list, so per-call data travels in parameters, in the
 * transaction context and in the caller's details manager map.
 */
class CurrencyConversionEntryBuilder implements ValueSourceBasedEntryBuilder {

    /**
     * Used here only for its length, which drives progress reporting and getValueSourceCount;
     * addHolderEntries reads values from its own local list of the same four sources.
     */
    private ValueSource[] valueSources = new ValueSource[] {
            ValueSource.YTD_CURRENCY_CONVERSION,
            ValueSource.PERIOD_END,
            ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
            ValueSource.CURRENCY_ROUNDING_ERROR
    };

    /**
     * Works inside the current transaction, whose context also holds the partner cache. A
     * reference yields nothing when it fails the valuation level check or when no booked partner
     * item matches legalEntityPartner.
     */
    @Override
    public void addEntries(Account account, Period period, TimeLevel timeLevel, ValuationLevel valuationLevel,
                           LegalEntityPartner legalEntityPartner, TransactionType transactionType,
                           Set<OrganisationElementReferenceWrapper> organisationElementReferences,
                           SplitUpFacade splitUpFacade, IdentifiableViewCache viewCache,
                           Map<FinancialArea, CurrencyConversionDetailsManager> currencyConversionDetailsManagerMap,
                           MutableValueKey valueKey, SplitUpBuilder.SaldoSwitchContextType saldoSwitchContextType,
                           TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency, @Nullable ScaledProgressBarStatusUpdater statusUpdater) {
        Transaction transaction = Transaction.current();
        for (OrganisationElementReferenceWrapper referenceWrapper : organisationElementReferences) {
            if (!SplitUpBuilder.isRelevantForValuationLevel(referenceWrapper.getOrganisationElementReference(), valuationLevel)) {
                continue;
            }
            // Progress advances by the number of value sources for each relevant reference, before
            // partners are looked up, so it also counts references that end up producing no
            // entries.
            if (statusUpdater!=null) statusUpdater.progressedElements(valueSources.length);
            OrganisationElementReference<?, ?> reference = referenceWrapper.getOrganisationElementReference();
            // The context name includes the time level's byte ID, the account and the partner
            // because the booked partners are read and filtered by them. The set is cached per
            // reference in the transaction context, so later calls in the same transaction reuse it.
            String cachedTypeContextName = "partnerCache" + timeLevel.getByteID() + "_" + account.getObjectID() + "_" + legalEntityPartner.getObjectID();
            Set<LegalEntityPartnerItem> cachedPartner = (Set<LegalEntityPartnerItem>) transaction.getContext(
                    reference, cachedTypeContextName, null);
            // On a cache miss the booked partner items are read from the holder hierarchy of the
            // reference for this account and time level. Only items that legalEntityPartner equals
            // or contains are kept. The account is cast to BookableAccount, so a non-bookable
            // account fails here with a ClassCastException.
            if (cachedPartner == null) {
                cachedPartner = LNValueStorage.current().getBookedDimensionUsage().
                        getBookedLegalEntityPartnerItemsInFinancialValueHolderHierarchy(
                                reference, (BookableAccount) account, timeLevel).stream().
                        filter(legalEntityPartner::equalsOrContains).
                        collect(Collectors.toSet());
                transaction.setContext(reference, cachedTypeContextName, cachedPartner);
            }

            for (LegalEntityPartnerItem partnerItem : cachedPartner) {
                FinancialArea financialArea = referenceWrapper.getFinancialArea();
                // this currency id stands for all booked transaction currencies of the area
                if (transactionCurrency.getObjectID() == 1355L) {
                    // Each transaction currency booked on the account in this financial area gets
                    // its own pass through addItemEntries, with the same partner item and display
                    // currency.
                    for (TransactionCurrency bookedTransactionCurrency : LNValueStorage.current().getBookedDimensionUsage()
                            .getBookedTransactionCurrencies(account, financialArea)) {
                        addItemEntries(account, period, timeLevel, valuationLevel, referenceWrapper,
                                transactionType, partnerItem, bookedTransactionCurrency, displayCurrency, financialArea,
                                splitUpFacade, viewCache, currencyConversionDetailsManagerMap, valueKey,
                                saldoSwitchContextType);
                    }
                } else {
                    addItemEntries(account, period, timeLevel, valuationLevel, referenceWrapper,
                            transactionType, partnerItem, transactionCurrency, displayCurrency, financialArea,
                            splitUpFacade, viewCache, currencyConversionDetailsManagerMap, valueKey,
                            saldoSwitchContextType);
                }
            }
        }
    }

    /**
     * This builder names no successor and returns null.
     */
    @Override
    public ValueSourceBasedEntryBuilder getNextValueSourceBasedEntryBuilder() {
        return null;
    }

    /**
     * Four, the length of the value source list.
     */
    @Override
    public int getValueSourceCount() {
        return valueSources.length;
    }

    private CurrencyConversionDetailsManager getOrCreateDetailsManager(
            FinancialArea financialArea, Map<FinancialArea,
            CurrencyConversionDetailsManager> currencyConversionDetailsManagerMap) {
        // Creates at most one manager per financial area in the caller's map, so later items and
        // calls for the same area reuse it. The lambda ignores its argument and uses
        // financialArea, which is the same value.
        return currencyConversionDetailsManagerMap.computeIfAbsent(financialArea, fa -> new CurrencyConversionDetailsManager(financialArea));
    }

    /**
     * Adds the entries for one reference, partner item and currency pair across all bottom-level
     * value holders of the reference's target. The rates and the conversion method manager are
     * computed once here and shared by every holder through the SplitUpEntryContext.
     */
    private void addItemEntries(Account account, Period period,
                                TimeLevel timeLevel, ValuationLevel valuationLevel,
                                OrganisationElementReferenceWrapper organisationElementReference,
                                TransactionType transactionType, LegalEntityPartnerItem legalEntityPartnerItem,
                                TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency,
                                FinancialArea financialArea,
                                SplitUpFacade splitUpFacade, IdentifiableViewCache viewCache,
                                Map<FinancialArea, CurrencyConversionDetailsManager> currencyConversionDetailsManagerMap,
                                MutableValueKey valueKey, SplitUpBuilder.SaldoSwitchContextType saldoSwitchContext) {
        // The currencies are compared by the object ID of the transaction currency's display
        // currency. When it is already the target display currency, no conversion applies and
        // nothing is added.
        if (transactionCurrency.getDisplayCurrency().getObjectID() == displayCurrency.getObjectID()) {
            return;
        }
        // Without an active conversion between the two currencies in this area, there are no
        // conversion values to split up.
        if (financialArea.getCurrencySupport().getActiveCurrencyConversion(transactionCurrency, displayCurrency) == null) {
            return;
        }
        CurrencyConversionDetailsManager currencyConversionDetailsManager = getOrCreateDetailsManager(financialArea,
                currencyConversionDetailsManagerMap);
        CurrencyConversionMethodManager currencyConversionMethodManager = currencyConversionDetailsManager.
                getCurrencyConversionMethodManager(transactionCurrency, displayCurrency);

        // Decides the sign of every entry. For a DEBIT account the result is true unless the
        // context is NEGATIVE. For a CREDIT account it is true only in a NEGATIVE context. A
        // stored 500 is therefore shown as 500 when this is true and as -500 otherwise.
        boolean isQuoteEntry = saldoSwitchContext == SplitUpBuilder.SaldoSwitchContextType.NEGATIVE
                ? account.getDebitCreditType() == DebitCreditType.CREDIT
                : account.getDebitCreditType() == DebitCreditType.DEBIT;

        Month[] months = period.toMonthRange().toArray();
        // Offset of the period's first month within the time level's month range. For example, if
        // the range starts in January and the period runs April to June, the offset is 3, and
        // months 0..2 map to year indexes 3..5.
        int monthOffset = timeLevel.getMonthRange().indexOf(months[0]);
        double[] ytdCurrencyConversionRates = currencyConversionDetailsManager.getYearToDateRates(timeLevel,
                transactionCurrency, displayCurrency);
        double[] periodEndCurrencyConversionRates = currencyConversionDetailsManager.getPeriodEndRates(timeLevel,
                transactionCurrency, displayCurrency);

        // Built once per item and shared by all holders and value sources. The fields set here
        // stay fixed, while addHolderEntries overwrites the per-entry fields before each build.
        SplitUpEntryParameter.Builder parameterBuilder = new SplitUpEntryParameter.Builder();
        parameterBuilder.
                setFinancialArea((FinancialAreaTreeDataNode) viewCache.getIdentifiableView(
                        financialArea)).
                setFinancialValueHolder(viewCache.getIdentifiableView(
                        organisationElementReference.getFinancialValueHolderForSplitUp())).
                setDisplayCurrencyOfTransactionCurrency((DisplayCurrencyTreeDataNode) viewCache.getIdentifiableView(
                        transactionCurrency.getDisplayCurrency())).
                setTimeLevel(viewCache.getIdentifiableView(
                        timeLevel)).
                setValuationLevel(viewCache.getIdentifiableView(
                        valuationLevel)).
                setLegalEntityPartner(viewCache.getIdentifiableView(
                        legalEntityPartnerItem)).
                setTransactionType(viewCache.getIdentifiableView(
                        transactionType)).
                isConsolidationUnitStornoReference(organisationElementReference.isConsolidationUnitStornoReference());

        // The holders are taken from the reference's target, while the value holder shown in the
        // entries comes from getFinancialValueHolderForSplitUp and may be the reference itself.
        Iterator<FinancialValueHolder> bottomLevelFinancialValueHolders = organisationElementReference.getTarget().getBottomLevelChildrenIterator();
        SplitUpEntryContext splitUpEntryContext = new SplitUpEntryContext(valueKey, account, timeLevel, valuationLevel,
                transactionType, legalEntityPartnerItem, transactionCurrency, displayCurrency, splitUpFacade,
        currencyConversionMethodManager, isQuoteEntry, months, monthOffset, ytdCurrencyConversionRates,
                periodEndCurrencyConversionRates, parameterBuilder);
        bottomLevelFinancialValueHolders.forEachRemaining(bottomLevelFinancialValueHolder -> {
            addHolderEntries(splitUpEntryContext, bottomLevelFinancialValueHolder);
        });
    }

    /**
     * Every field of the shared value key is overwritten before any read, because the same key
     * object is reused across holders, items and calls. Each of the four sources is read once per
     * holder, and only non-zero months become entries.
     */
    private void addHolderEntries(
            SplitUpEntryContext splitUpEntryContext,
            FinancialValueHolder financialValueHolder) {
        MutableValueKey valueKey = splitUpEntryContext.getValueKey();
        valueKey.setValueHolder(splitUpEntryContext.getAccount());
        valueKey.setTimeLevel(splitUpEntryContext.getTimeLevel());
        valueKey.setValuationLevel(splitUpEntryContext.getValuationLevel());
        valueKey.setFinancialValueHolder(financialValueHolder);
        valueKey.setLegalEntityPartner(splitUpEntryContext.getLegalEntityPartner());
        // The key takes transaction types as an array; here it always holds the single type's
        // object ID.
        valueKey.setTransactionType(new long[]{splitUpEntryContext.getTransactionType().getObjectID()});
        valueKey.setTransactionCurrency(splitUpEntryContext.getTransactionCurrency());
        valueKey.setDisplayCurrency(splitUpEntryContext.getDisplayCurrency());
        LNValueStorage valueStorage = LNValueStorage.current();
        Revision revision = Transaction.current().getRevision();

        ValueSource[] equityValueSources = new ValueSource[] {
                ValueSource.YTD_CURRENCY_CONVERSION,
                ValueSource.PERIOD_END,
                ValueSource.CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO,
                ValueSource.CURRENCY_ROUNDING_ERROR
        };
        for (ValueSource valueSource : equityValueSources) {
            // Only the value source group changes between the four reads; the rest of the key
            // stays as set above.
            valueKey.setValueSourceGroup(ValueSourceGroup.getGroupFromValueSource(valueSource));
            TechnicalValueArray value = DatabaseValueHandler.getInstance().getValue(valueKey, valueStorage,
                    revision);
            for (int i=0; i < splitUpEntryContext.getMonths().length; i++) {
                // Converts the position within the period into an index within the time level's
                // year, for example i = 1 with offset 3 reads year index 4.
                int yearIdx = i + splitUpEntryContext.getMonthOffset();
                Month month = splitUpEntryContext.getMonths()[i];
                final long amount = value.getValue(yearIdx);
                // Zero amounts produce no entry, so a holder with no stored value for a source
                // adds nothing.
                if (amount != 0L) {
                    // Range for the year-to-date tooltip. It starts at the month shifted by the
                    // financial-year period's start index minus yearIdx and ends at the current
                    // month, for example start index 0 and yearIdx 3 shift back by 3.
                    MonthRange monthRange = PeriodFactory.createMonthRange(
                            month.createMonth(splitUpEntryContext.getConversionMethodManager().getFinancialYearPeriod(yearIdx).getStartIndex()-yearIdx),
                            month);
                    SplitUpEntryParameter.Builder builder = splitUpEntryContext.getParameterBuilder();
                    // Quote entries keep the stored sign and others are negated, following
                    // isQuoteEntry.
                    builder.setDisplayCurrencyValue(splitUpEntryContext.isQuoteEntry() ? amount : -amount);
                    // The base and counter values are passed to rateFor in the order of its ytd
                    // and period-end parameters and are indexed by the year index, not by i.
                    builder.setRate(rateFor(valueSource, splitUpEntryContext.getBaseValues(), splitUpEntryContext.getCounterValues(), yearIdx));
                    builder.setMonth(month);
                    builder.setBookingText(bookingText(valueSource));
                    builder.setRateToolTipText(rateToolTipText(valueSource, monthRange, month));
                    builder.isCorrectionEntry(true);
                    builder.setValueSource(valueSource.getByteID());
                    // Each call builds from the shared builder's current state, so any per-entry
                    // field that is not reset above would carry over from the previous entry.
                    splitUpEntryContext.getFacade().addSplitUpEntry(builder.buildParameter(),
                            splitUpEntryContext.getDisplayCurrency().createIdentifiableView());
                }
            }
        }
    }

    /**
     * Year-to-date shows the first and last month of the given range, the period-end and
     * carried-forward sources show the last day of the month, and the rounding error source shows
     * no text. Any other source throws IllegalStateException.
     */
    @NotNull
    private UIText rateToolTipText(ValueSource valueSource, Period periodForToolTip, Month month) {
        switch (valueSource){
            case YTD_CURRENCY_CONVERSION:
                return UIText.textDE("Year-To-Date-Kurs (%1 - %2)")
                        .param("%1", Text.safeValueOf(periodForToolTip.getFirstMonth().getShortName()))
                        .param("%2", Text.safeValueOf(periodForToolTip.getLastMonth().getShortName()))
                        .build();
            case PERIOD_END:
            case CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO:
                return UIText.textDE("Stichtagskurs (%1)")
                        .param("%1", month.getLastDay().toData()).build();
            case CURRENCY_ROUNDING_ERROR:
                return UIText.NIL;
            default:
                throw new IllegalStateException("unexpected ValueSource :" + valueSource);
        }
    }

    @NotNull
    private TextData bookingText(ValueSource valueSource) {
        switch (valueSource){
            case PERIOD_END:
                return UIText.DE("Anpassung an Stichtagskurs");
            case YTD_CURRENCY_CONVERSION:
                return UIText.DE("Anpassung an Year-To-Date-Kurs");
            case CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO:
                return UIText.DE("\u00dcbertrag von Stichtagskursanpassungen");
            case CURRENCY_ROUNDING_ERROR:
                return UIText.DE("Rundungsfehler (W\u00e4hrungsumrechnung)");
            default:
                throw new IllegalArgumentException("unexpected valueSource " + valueSource);
        }
    }

    /**
     * The period-end and carried-forward sources both take the period-end rate for index i,
     * year-to-date takes the year-to-date rate, and the rounding error source always gets rate 0.
     * Any other source throws.
     */
    private Double rateFor(ValueSource valueSource, double[] ytdCurrencyConversionRates, double[] periodEndCurrencyConversionRates, int i) {
        switch (valueSource) {
            case PERIOD_END:
            case CARRIED_FORWARD_PERIOD_END_ACCOUNT_TYPE_SALDO:
                return CurrencyConversionDetailsUtil.getRate(periodEndCurrencyConversionRates, i);
            case YTD_CURRENCY_CONVERSION:
                return CurrencyConversionDetailsUtil.getRate(ytdCurrencyConversionRates, i);
            case CURRENCY_ROUNDING_ERROR:
                return 0.;
            default:
                throw new IllegalArgumentException("unexpected valueSource " + valueSource);
        }
    }
}
