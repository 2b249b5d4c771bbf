/*
 * Offsets display-currency totals that do not net to zero, by posting their negation to the
 * position model's currency rounding error account. The enhancer walks the map one general ledger
 * OID at a time. For each OID it sums the display-currency values of all qualifying updates into a
 * Key-indexed map of LongArray totals, then posts the negated nonzero totals and clears the map
 * for the next OID. The Key deliberately leaves out transaction type, partner item and value
 * source, so those all collapse into one total. Afterwards the chain continues with
 * QuoteConsolidationUpdateEnhancer.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.CurrencyDifferenceTransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Map;

import ln.base_util.Util;
import ln.imdb.persistent.LongArray;

import org.eclipse.collections.api.iterator.LongIterator;
import org.eclipse.collections.impl.map.mutable.UnifiedMap;

/**
 * This enhancer fills up the {@link AVUpdateMap} so that the currency rounding error gets offset. Hereby, it takes
 * account value updates with a display currency which differs from the default one. If the calculated display currency
 * value of these updates do not add up to the transaction currency value, the difference will be offset in the
 * currency difference account (of the particular company code financial area).
 */
public class CurrencyRoundingErrorEnhancer implements AVUpdateEnhancer {

    /**
     * Not read by this class; it is only handed on to the next enhancer in the chain.
     */
    private Context context;
    /**
     * Looked up once per enhancer instance. Every offset entry is booked on this partner item,
     * which is why the Key has no partner item and totals from different partners merge.
     */
    private final LegalEntityPartnerItem defaultLegalEntityPartnerItem =
            SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();

    public CurrencyRoundingErrorEnhancer (Context context) {
        this.context = context;
    }

    @Override public void enhance (AVUpdateMap avUpdateMap) {
        // Reused for each position model OID and cleared after its entries are posted, so totals
        // never mix across position models.
        Map<Key, LongArray> roundingErrorEntries = new UnifiedMap<>();

        LongIterator oidIt = avUpdateMap.getGeneralLedgerOIDs().longIterator();
        while (oidIt.hasNext()) {
            Long positionModelOID = oidIt.next();
            for (final AccountValueUpdate avu : avUpdateMap.getAccountValueUpdatesForPositionModelOID(positionModelOID)) {

                // Check if any of the values which should be calculated for the relevant (display) currency has a
                // currency rounding error
                AccountType accountType = avu.getValueHolder().getAccountType();
                // Skips updates that carry only their corresponding display currency and updates
                // whose account type is null or has a unit type other than 11.
                if (!avu.hasOnlyCorrespondingDisplayCurrency() && accountType != null &&
                            accountType.getUnitType() == 11) {

                    final ValuationLevel valuationLevel = avu.getValuationLevel();
                    // The valuation level is read as a ValuationLevelDelta so that consolidation
                    // deltas can be told apart from other deltas.
                    boolean isConsolidationDelta =
                            ((ValuationLevelDelta) valuationLevel).getValuationLevelDeltaType() ==
                                    ValuationLevelDeltaType.CONSOLIDATION_DELTA;

                    final ProfitCenter profitCenter = avu.getProfitCenter();
                    // Consolidation deltas and plain profit centers collect on their financial
                    // area; only a ConsolidationAreaElement outside a consolidation delta keeps
                    // its own key. Example: two non-consolidation updates on different profit
                    // centers of one financial area share a single total.
                    final ProfitCenter error_profitCenter =
                            isConsolidationDelta || !(profitCenter instanceof ConsolidationAreaElement) ? profitCenter.getFinancialArea() :
                                    profitCenter;

                    final TimeLevel timeLevel = avu.getTimeLevel();
                    final TransactionCurrency transactionCurrency = avu.getTransactionCurrency();

                    // Visits each value information entry of the update; transaction type, partner
                    // item and value source are ignored here.
                    avu.iterateValueInformationEntries((values, transactionType, displayCurrency, legalEntityPartnerItem,
                                    additionalValueSourceDataMap, valueSource) -> {


                        // The values will only have a currency rounding error if the there is a difference between the
                        // display currency and the transaction currency display currency
                        if (!Util.equals(displayCurrency, transactionCurrency.getDisplayCurrency())) {
                            // Built only for display currencies that differ from the transaction
                            // currency's own display currency, because the transaction currency
                            // values themselves cannot carry a conversion rounding error.
                            Key key = new Key(error_profitCenter, timeLevel, valuationLevel, transactionCurrency,
                                    displayCurrency);

                            // Creates the totals array the first time a key is seen, so later
                            // entries with an equal Key add into the same array.
                            LongArray roundingErrors = roundingErrorEntries.get(key);
                            if (roundingErrors == null) {
                                roundingErrors = new LongArray();
                                roundingErrorEntries.put(key, roundingErrors);
                            }

                            // Adds this entry's values into the key's running totals, which
                            // addRoundingErrorEntries later reads index by index.
                            roundingErrors.sum(values);
                        }
                    });
                }
            }

            // Posting happens per OID because the rounding error account is looked up or created
            // per position model.
            addRoundingErrorEntries(positionModelOID, avUpdateMap, roundingErrorEntries);
            roundingErrorEntries.clear();
        }
    }

    /**
     * Always chains to QuoteConsolidationUpdateEnhancer with the same context.
     */
    @Override public AVUpdateEnhancer getNextEnhancer () {
        return new QuoteConsolidationUpdateEnhancer(context);
    }

    /**
     * Loads the position model, decides whether it takes offsets, fetches the rounding account and
     * its currency-difference transaction type, then adds one negated entry per nonzero index of
     * each key's totals.
     */
    private void addRoundingErrorEntries (Long positionModelOID, AVUpdateMap avUpdateMap,
                                          Map<Key, LongArray> roundingErrorEntries) {
        // With nothing to post, the position model is not loaded and no rounding account is
        // created.
        if (roundingErrorEntries.isEmpty())
            return;

        final FinancialPositionModel positionModel = (FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(positionModelOID);
        // A general ledger whose debit-credit configuration is not debit-equals-credit gets no
        // offset entries; every other position model type goes on to posting.
        if (positionModel.getPositionModelType() == PositionModelType.General_Ledger) {
            if (!((GeneralLedger) positionModel).getDebitCreditConfiguration().isDebitEqualsCredit())
                return;
        }

        // Reached only when there are totals to post, so the account is created only when it is
        // actually needed.
        final Account roundingErrorAccount = AccountUtil.getOrCreateCurrencyRoundingErrorAccount(positionModelOID);

        // All offset entries use this one transaction type, taken from the rounding account's
        // default transaction group.
        final CurrencyDifferenceTransactionType currencyDifferenceTT =
                roundingErrorAccount.getTransactionCategory().getDefaultTransactionGroup().getCurrencyDifferenceTT();

        for (Map.Entry<Key, LongArray> keyValueEntry : roundingErrorEntries.entrySet()) {

            Key key = keyValueEntry.getKey();

            // Totals collected on a financial area are booked on that area's default profit
            // center; consolidation area elements are booked on themselves.
            AccountValueUpdate accountValueUpdate = avUpdateMap
                    .getOrCreateUpdate(roundingErrorAccount, key.profitCenter instanceof FinancialArea ?
                                    ( (FinancialArea)key.profitCenter ).getDefaultProfitCenter() :
                                    key.profitCenter, key.timeLevel, key.valuationLevel,
                            key.transactionCurrency);

            LongArray values = keyValueEntry.getValue();
            int offset = values.getOffset();
            int length = values.getLength();

            // Each index of the totals is passed to addEntry as the month index. Indices whose
            // total is zero balance already and get no entry.
            for (int i = offset; i < length; ++i) {
                long value = values.getValue(i);
                if (value != 0) {
                    // Example: if the display-currency values at month index 3 sum to 2, an entry
                    // of -2 is added, so together they net to zero.
                    accountValueUpdate.addEntry(i, key.displayCurrency, currencyDifferenceTT,
                            defaultLegalEntityPartnerItem, -value, ValueSource.CURRENCY_ROUNDING_ERROR);
                }
            }
        }

    }

    /**
     * Immutable-in-practice grouping key; equals and hashCode both cover all five fields and treat
     * null fields as equal to null.
     */
    private static class Key {
        private ProfitCenter profitCenter;
        private TimeLevel timeLevel;
        private ValuationLevel valuationLevel;
        private TransactionCurrency transactionCurrency;
        private DisplayCurrency displayCurrency;

        private Key (ProfitCenter profitCenter, TimeLevel timeLevel, ValuationLevel valuationLevel,
                     TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency) {
            this.profitCenter = profitCenter;
            this.timeLevel = timeLevel;
            this.valuationLevel = valuationLevel;
            this.transactionCurrency = transactionCurrency;
            this.displayCurrency = displayCurrency;
        }

        @Override public boolean equals (Object o) {
            if (this == o)
                return true;
            if (!( o instanceof Key ))
                return false;

            Key key = (Key) o;

            if (transactionCurrency != null ? !transactionCurrency.equals(key.transactionCurrency) :
                        key.transactionCurrency != null)
                return false;
            if (displayCurrency != null ? !displayCurrency.equals(key.displayCurrency) : key.displayCurrency != null)
                return false;
            if (profitCenter != null ? !profitCenter.equals(key.profitCenter) : key.profitCenter != null)
                return false;
            if (timeLevel != null ? !timeLevel.equals(key.timeLevel) : key.timeLevel != null)
                return false;
            if (valuationLevel != null ? !valuationLevel.equals(key.valuationLevel) : key.valuationLevel != null)
                return false;

            return true;
        }

        /**
         * Uses the same five fields as equals, so equal keys always land in the same UnifiedMap
         * bucket.
         */
        @Override public int hashCode () {
            int result = ( profitCenter != null ? profitCenter.hashCode() : 0 );
            result = 31 * result + ( timeLevel != null ? timeLevel.hashCode() : 0 );
            result = 31 * result + ( valuationLevel != null ? valuationLevel.hashCode() : 0 );
            result = 31 * result + ( transactionCurrency != null ? transactionCurrency.hashCode() : 0 );
            result = 31 * result + ( displayCurrency != null ? displayCurrency.hashCode() : 0 );
            return result;
        }
    }
}
