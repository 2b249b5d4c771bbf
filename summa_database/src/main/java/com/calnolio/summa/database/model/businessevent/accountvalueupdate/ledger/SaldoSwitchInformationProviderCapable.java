package com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger;

import com.calnolio.summa.database.accountvalue.database.ValueSource;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.AVUpdateEnhancer;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

/**
 * This interface provides functionality used in several places in the
 * saldo switch system.
 */
interface SaldoSwitchInformationProviderCapable {

    /**
     * The value cache used to store the results
     * of the individual booking calls.
     *
     * @return the value cache
     */
    ValueCache getValueCache();

    /**
     * Store a new booking in the value cache.
     *
     * @param valueHolder the value holder
     * @param level the values level
     * @param year the period of the value
     * @param currency the currency the value is in
     * @param partner the partner the value is booked against
     * @param value the value itself
     * @param source the source the value is from
     * @param valueCategory the values value category
     * @param type in which slot this value should be stored
     */
    default void cacheBooking(FinancialValueHolder valueHolder,
                             ValuationLevel level,
                             int year,
                             DisplayCurrency currency,
                             LegalEntityPartnerItem partner,
                             long value,
                             ValueSource source,
                             TransactionType valueCategory,
                             SaldoSwitchValueType type) {
        // The cache is always keyed by getAccount(), so every booking cached through this method
        // is filed under the switched account, whatever holder or partner it concerns.
        this.getValueCache().addValue(getAccount(),
                                      valueHolder,
                                      level,
                                      year,
                                      currency,
                                      partner,
                                      value,
                                      source,
                                      valueCategory,
                                      type);
    }

    /**
     * The account itself for ACCOUNT_SALDO_SWITCH, otherwise the account's parent position
     * @return the base of the saldo switch
     */
    ValueHolder getSaldoswitchBase();

    /**
     * @return the account the saldo switched for
     */
    BookableAccount getAccount();


    /**
     * Type to determine if we're handling a Debit or Credit case
     */
    enum DebitCreditType {
        /**
         * Chooses the side throughout the saldo switch: which account, which saldo values and
         * which per-tuple totals are used.
         */
        DEBIT,
        CREDIT
    }

    /**
     * Holds the account, its value cache and the saldo switch base.
     */
    class SaldoSwitchInformationContext implements SaldoSwitchInformationProviderCapable {

        private final BookableAccount account;

        private final ValueCache valueCache;

        private final ValueHolder saldoswitchBase;

        /**
         * Builds the cache and resolves the saldo switch base once, so each getter returns the
         * same instance for the whole context.
         */
        public SaldoSwitchInformationContext(final SaldoSwitchType saldoSwitchType,
                                             final BookableAccount account,
                                             final TimeLevel timeLevel,
                                             final AVUpdateEnhancer.Context avUpdateContext) {

            this.account        = account;
            // One cache per context, built from the same account and saldo switch type that also
            // decide the base below.
            this.valueCache     = new ValueCache(account, timeLevel, saldoSwitchType, avUpdateContext);
            // Any type other than ACCOUNT_SALDO_SWITCH takes the parent position, so the account
            // must have one in that case.
            this.saldoswitchBase = saldoSwitchType == SaldoSwitchType.ACCOUNT_SALDO_SWITCH ? account : account.getParentPosition();

        }

        @Override
        public ValueHolder getSaldoswitchBase() {
            return this.saldoswitchBase;
        }

        @Override
        public BookableAccount getAccount() {
            return this.account;
        }

        @Override
        public ValueCache getValueCache() {
            return this.valueCache;
        }

    }

}
