package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBEDetails;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBERates;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql._message._TranslationAtHistoricalRateRQLCapable;

import java.util.Iterator;

import ln.base_data.num.Float64;
import ln.base_data.time.financial.PostingPeriod;

/**
 * Builds up the "issues" iterators.
 */
class IssuesIteratorBuilder {
    /**
     * Instantiation makes no sense.
     */
    private IssuesIteratorBuilder() {
        // Throwing here means the class is never instantiated, not even by reflection. All entry
        // points are static.
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    /**
     * Builds up the iterator for _TranslationAtHistoricalRateRQLCapable.Read.Issues.
     *
     * @param me the business event containing the data
     * @param issues the template for the items returned by this iterator
     * @return the resulting iterator
     */
    static Iterator<_TranslationAtHistoricalRateRQLCapable.Read.Issues> createIssuesIterator(
            TranslationAtHistoricalRateRQLCapable me, _TranslationAtHistoricalRateRQLCapable.Read.Issues issues) {
        // Iterator returns issues templates, setting the iterators
        // below it.
        return new Iterator<_TranslationAtHistoricalRateRQLCapable.Read.Issues>() {

            // This is evaluated once, when the issues iterator is built, so every issue comes from
            // the BE list as it stood at read time.
            final Iterator<PersistentHistoricalRateBE> historicalRateBEs
                    = getHistoricalRateBEIterator(me);

            @Override
            public boolean hasNext() {
                return historicalRateBEs.hasNext();
            }

            @Override
            public _TranslationAtHistoricalRateRQLCapable.Read.Issues next() {
                // The same issues template is filled and returned on every call. Each item must be
                // consumed before the next call, because the previous values are overwritten.
                PersistentHistoricalRateBE currentBE = historicalRateBEs.next();

                // Setting the issue fields
                issues.setName(currentBE.getNameData().getGlobalName());
                Month month = currentBE.getMonth();
                // The BE's Month becomes a PostingPeriod built from its year and month-of-year.
                issues.setPeriod(PostingPeriod.valueOf(month.getYear(), month.getMonthOfYear()));
                issues.setAdjustmentLevel(currentBE.getValuationLevelDelta());
                issues.setTransactionCurrency(currentBE.getTransactionCurrency());

                // A fresh conversion iterator is fetched for every BE. Sharing one would leave it
                // exhausted after the first issue, and later issues would list no rates.
                Iterator<CurrencyConversion> conversions = getActiveCurrencyConversionIterator(me);
                
                // Rates are looked up per display currency of the active conversions, not per
                // entry stored in the BE.
                final PersistentHistoricalRateBERates rates = currentBE.getHistoricalBERates();

                // The nested rates template is also reused. Its iterator must be drained before
                // the outer next() is called again.
                issues.setHistoricalRatesIterator(createHistoricalRatesIterator(conversions, rates,
                        issues.getHistoricalRates()));

                // The details from the BE need to be converted into "Values"
                Iterator<PersistentHistoricalRateBEDetails> beDetails = currentBE.getPersistentHistoricalRateBEDetailList().iterator();

                // The financial area is the journal's. It provides the default profit center for
                // details that have none.
                issues.setValuesIterator(createValuesIterator(beDetails, issues.getValues(),
                        ((PersistentHistoricalRateJournalHandler) me).getJournal().getFinancialArea()));
                return issues;
            }
        };
    }


    /**
     * Builds up the iterator for _TranslationAtHistoricalRateRQLCapable.Read.Issues.HistoricalRates.
     *
     * @param activeCurrencyConversions iterator of the currently active currency conversions
     * @param historicalBERates the rate table for historical rates that is used in the historical rate BE to hold
     *                          historical rates
     * @param historicalRates the historical rates template that is returned at every point. It is modified before it's
     *                        being returned
     * @return the resulting iterator
     */
    private static Iterator<_TranslationAtHistoricalRateRQLCapable.Read.Issues.HistoricalRates>
    createHistoricalRatesIterator(
            Iterator<CurrencyConversion> activeCurrencyConversions,
            final PersistentHistoricalRateBERates historicalBERates,
            final _TranslationAtHistoricalRateRQLCapable.Read.Issues.HistoricalRates historicalRates) {
        // This iterator yields one item per active currency conversion, in the order the currency
        // support returns them.
        return new Iterator<_TranslationAtHistoricalRateRQLCapable.Read.Issues.HistoricalRates>() {


            @Override
            public boolean hasNext() {
                return activeCurrencyConversions.hasNext();
            }

            @Override
            public _TranslationAtHistoricalRateRQLCapable.Read.Issues.HistoricalRates next() {
                // Copy the data from the BERates object to the returned object
                DisplayCurrency currency = activeCurrencyConversions.next().getDisplayCurrency();
                // The value comes back as a primitive double and is wrapped as Float64 below.
                double rate = historicalBERates.getRate(currency);
                historicalRates.setDisplayCurrency(currency);
                historicalRates.setRate(Float64.valueOf(rate));

                // The same template object is returned each time, with only currency and rate
                // replaced.
                return historicalRates;
            }
        };
    }

    /**
     * Builds up the iterator for _TranslationAtHistoricalRateRQLCapable.Read.Issues.Values.
     *
     * @param historicalRateBEDetails iterator of the details of the corresponding business event
     * @param values the values template that is returned at every point. It is modified before it's
     *               being returned
     * @param financialArea financial area that is needed to fill the
     *                      _TranslationAtHistoricalRateRQLCapable.Read.Issues.Values. If a cost centre is not provided,
     *                      the default profit center of the financialArea is used.
     * @return the resulting iterator
     */
    private static Iterator<_TranslationAtHistoricalRateRQLCapable.Read.Issues.Values>
    createValuesIterator(
            final Iterator<PersistentHistoricalRateBEDetails> historicalRateBEDetails,
            final _TranslationAtHistoricalRateRQLCapable.Read.Issues.Values values,
            final FinancialArea financialArea) {
        // This iterator yields one item per BE detail. It is single-pass, like the detail iterator
        // it wraps.
        return new Iterator<_TranslationAtHistoricalRateRQLCapable.Read.Issues.Values>() {

            @Override
            public boolean hasNext() {
                return historicalRateBEDetails.hasNext();
            }

            @Override
            public _TranslationAtHistoricalRateRQLCapable.Read.Issues.Values next() {
                PersistentHistoricalRateBEDetails currentBEDetails = historicalRateBEDetails.next();
                // Copying the data from the BE Details to the values

                // If there is no transaction-type, we use the default one
                TransactionType transactionType = currentBEDetails.getTransactionType();

                // Transaction type, profit center and partner may each be null on a detail. Each
                // is defaulted independently below.
                ProfitCenter currentCostCentre = currentBEDetails.getProfitCenter();

                LegalEntityPartnerItem partner = currentBEDetails.getLegalEntityPartnerItem();

                // Defaults are only filled into the returned values. The BE detail itself is left
                // unchanged.
                if (transactionType == null) {
                    transactionType = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
                }
                if (partner == null) {
                    partner = SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();
                }
                if (currentCostCentre == null) {
                    // This takes the default of the journal's financial area, not a global
                    // default.
                    currentCostCentre = financialArea.getDefaultProfitCenter();
                }

                values.setAccount(currentBEDetails.getAccount());
                values.setPartner(partner);
                // Both a stored type and the default type must implement
                // PostingTransactionTypeRQLCapable, otherwise this cast throws ClassCastException.
                values.setTransactionType((PostingTransactionTypeRQLCapable) transactionType);
                values.setCostCentre(currentCostCentre);
                values.setValueTransactionCurrency(currentBEDetails.getValue());
                return values;
            }
        };
    }

    /**
     * Requires me to be a PersistentHistoricalRateJournalHandler, otherwise ClassCastException.
     */
    private static Iterator<PersistentHistoricalRateBE> getHistoricalRateBEIterator(
            TranslationAtHistoricalRateRQLCapable me) {
        return ((PersistentHistoricalRateJournalHandler) me).getAllHistoricalRateBEs().iterator();
    }

    private static Iterator<CurrencyConversion> getActiveCurrencyConversionIterator(
            TranslationAtHistoricalRateRQLCapable me) {
        // Only active conversions are listed, so inactive display currencies never appear in the
        // historical rates.
        return ((PersistentHistoricalRateJournalHandler) me).getJournal().getFinancialArea().getCurrencySupport()
                .getActiveCurrencyConversions().iterator();
    }
}
