/*
 * Copies the booked values of sub-ledger account updates onto their general ledger carried forward
 * accounts within the same update map, as one step in a chain of enhancers. enhance walks the
 * map's sub-ledger updates and skips accounts whose type is not the carried-forward unit type. For
 * each remaining account it gets or creates an update on the carried-forward account with the same
 * profit center, time level, valuation level and transaction currency, then adds each value entry
 * to that update. The partner and transaction type of the copied entries follow the account and
 * sub-ledger configuration, and getNextEnhancer picks the following step from the periodEnd flag
 * given at construction.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.accountvalue.database.AdditionalValueSourceDataMap;
import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.periodendcurrencydifference.PeriodEndCurrencyDifferenceEnhancer;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.container.accounttype.AccountType;

/**
 * The general ledger carried forward enhancer adds booking values to the general ledger carried forward account for all
 * accounts whose account type has the general ledger carried forward unit type.
 */
public class GeneralLedgerCarriedForwardEnhancer implements AVUpdateEnhancer {

    /**
     * Passed on unchanged to whichever enhancer getNextEnhancer creates; enhance itself does not
     * read it.
     */
    private Context context;
    /**
     * Only decides which enhancer follows this one, not how values are copied.
     */
    private boolean periodEnd;


    GeneralLedgerCarriedForwardEnhancer(Context context, boolean periodEnd) {
        this.context = context;
        this.periodEnd = periodEnd;
    }


    @Override
    public void enhance(AVUpdateMap avUpdateMap) {
        // Looked up once before the loop because every copied entry that does not keep its
        // original partner gets this same default partner.
        LegalEntityPartnerItem defaultPartner = SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();

        for (AccountValueUpdate accountUpdate : avUpdateMap.getSubLedgerAccountUpdates()) {
            BookableAccount bookableAccount = accountUpdate.getValueHolder();

            AccountType type = bookableAccount.getAccountType();
            assert type != null : "snh: account type is null";
            // value type 1: delta values
            ValueSource sourceToUse = type.getValueType() == 1 ?
                    ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_DELTA : ValueSource.CARRY_FORWARD_ACCOUNT_TYPE_SALDO;

            // unit type 11: general ledger carried forward
            if (type.getUnitType() == 11) {
                // An account of the carried-forward unit type must name a target account; a
                // missing one aborts the whole enhance call with an exception instead of skipping
                // this update.
                BookableAccount glCarriedForwardAcc = bookableAccount.getGeneralLedgerCarriedForwardAccount();

                if (glCarriedForwardAcc == null) {
                    throw new IllegalStateException("snh: account '" + bookableAccount.getNameAsString() + "'"
                            + " (OID: " + bookableAccount.getObjectID() + ") has no general ledger carried forward account!");
                }

                // Fixed transaction type for copied entries, used only when the account does not
                // ask to keep each entry's original transaction type.
                TransactionType transactionTypeToUse = bookableAccount.getGeneralLedgerCarriedForwardAccountTransactionType();
                boolean useOriginalTTForEnhancedEntries =  bookableAccount.usesOriginalTransactionTypeForGeneralLedgerCarriedForward();
                ProfitCenter profitCenter = accountUpdate.getProfitCenter();
                TimeLevel timeLevel = accountUpdate.getTimeLevel();
                TransactionCurrency txCurrency = accountUpdate.getTransactionCurrency();

                // Reusing an existing update for the same key lets values from several sub-ledger
                // accounts that share one carried-forward account add up in a single update
                // instead of in duplicates.
                AccountValueUpdate entry = avUpdateMap.getOrCreateUpdate(glCarriedForwardAcc, profitCenter, timeLevel,
                        accountUpdate.getValuationLevel(), txCurrency);

                // the carried forward configuration of the sub ledger decides whether the original partner is kept
                FinancialPositionModel positionModel = bookableAccount.getPositionModel();
                // The cast below depends on this; with assertions disabled, a position model that
                // is not a sub-ledger fails there with a ClassCastException instead.
                assert positionModel instanceof SubLedger : "snh: iterating over non subledger update to carry forward " + positionModel;
                final boolean useOriginalPartner = ((SubLedger) positionModel).getGeneralLedgerCarriedForwardConfiguration().useOriginalPartner();
                // Built once per account update from the position model's object ID and passed
                // along with every entry added below.
                final AdditionalValueSourceDataMap additionalSourceData =
                        new AdditionalValueSourceDataMap(positionModel.getObjectID());

                // The lambda runs once per value information entry of the source update, which
                // supplies the partner, currency id and original transaction type.
                accountUpdate.iterateValueInformationEntries((hotValues, origTT, curId, partner, additionalData, ttCandidates) -> {
                    // Depending on the configuration we use the full partner or the legalEntity default partner.
                    LegalEntityPartner partnerToUse = useOriginalPartner ? partner : defaultPartner;

                    // Each index from the offset up to, but not including, the length is copied
                    // under the same index, so offset 2 and length 5 copies positions 2, 3 and 4.
                    for (int i = hotValues.getOffset(); i < hotValues.getLength(); i++) {
                        TransactionType ttToUse = useOriginalTTForEnhancedEntries ? origTT : transactionTypeToUse;
                        entry.addEntry(i, curId, ttToUse, partnerToUse, hotValues.getValue(i), sourceToUse, additionalSourceData);
                    }
                });

            }
        } // end for all account updates
    }


    @Override
    public AVUpdateEnhancer getNextEnhancer() {
        // Period-end runs continue with the currency difference step, and all other runs go on to
        // quote consolidation.
        if (periodEnd) {
            return new PeriodEndCurrencyDifferenceEnhancer(context);
        } else {
            return new QuoteConsolidationUpdateEnhancer(context);
        }
    }
}
