/*
 * Immutable bundle of account, value holder, time and valuation level, currencies, period,
 * transaction type and legal entity partner, created only through its nested Builder.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.splitup;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import org.jetbrains.annotations.Nullable;

final class SplitUpEntryContext2 {

    private final Account account;
    private final FinancialValueHolder financialValueHolder;
    private final TimeLevel timeLevel;
    private final ValuationLevel valuationLevel;
    private final TransactionCurrency transactionCurrency;
    private final DisplayCurrency displayCurrency;
    private final Period period;
    private final TransactionType transactionType;
    private final LegalEntityPartner legalEntityPartner;

    /**
     * Copies the builder's current field values, so later setter calls on the same builder do not
     * change contexts that were already built.
     */
    private SplitUpEntryContext2(Builder builder) {
        this.account = builder.account;
        this.financialValueHolder = builder.financialValueHolder;
        this.timeLevel = builder.timeLevel;
        this.valuationLevel = builder.valuationLevel;
        this.transactionCurrency = builder.transactionCurrency;
        this.displayCurrency = builder.displayCurrency;
        this.period = builder.period;
        this.transactionType = builder.transactionType;
        this.legalEntityPartner = builder.legalEntityPartner;
    }

    Period getPeriod() {
        return period;
    }

    DisplayCurrency getDisplayCurrency() {
        return displayCurrency;
    }

    TransactionCurrency getTransactionCurrency() {
        return transactionCurrency;
    }

    ValuationLevel getValuationLevel() {
        return valuationLevel;
    }

    TimeLevel getTimeLevel() {
        return timeLevel;
    }

    FinancialValueHolder getFinancialValueHolder() {
        return financialValueHolder;
    }

    Account getAccount() {
        return account;
    }

    /**
     * Marked nullable because the builder lets the transaction type stay unset.
     */
    @Nullable
    public TransactionType getTransactionType() {
        return transactionType;
    }

    LegalEntityPartner getLegalEntityPartner() {
        return legalEntityPartner;
    }

    /**
     * Mutable and reusable; every setter returns the builder for chaining. Setter names mix the
     * set prefix and plain names, so callers must use each name exactly as declared.
     */
    static class Builder {
        private Account account;
        private FinancialValueHolder financialValueHolder;
        private TimeLevel timeLevel;
        private ValuationLevel valuationLevel;
        private TransactionCurrency transactionCurrency;
        private DisplayCurrency displayCurrency;
        private Period period;
        private TransactionType transactionType;
        private LegalEntityPartner legalEntityPartner;

        Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        Builder setFinancialValueHolder(FinancialValueHolder financialValueHolder) {
            this.financialValueHolder = financialValueHolder;
            return this;
        }

        Builder setTimeLevel(TimeLevel timeLevel) {
            this.timeLevel = timeLevel;
            return this;
        }

        Builder setValuationLevel(ValuationLevel valuationLevel) {
            this.valuationLevel = valuationLevel;
            return this;
        }

        public Builder transactionCurrency(TransactionCurrency transactionCurrency) {
            this.transactionCurrency = transactionCurrency;
            return this;
        }

        public Builder displayCurrency(DisplayCurrency displayCurrency) {
            this.displayCurrency = displayCurrency;
            return this;
        }

        Builder setTransactionType(TransactionType type) {
            this.transactionType = type;
            return this;
        }

        public Builder period(Period period) {
            this.period = period;
            return this;
        }

        /**
         * Despite its name, this stores the given partner as the context's legal entity partner.
         */
        public Builder legalEntityPartnerValueProvider(LegalEntityPartner legalEntityPartner) {
            this.legalEntityPartner = legalEntityPartner;
            return this;
        }

        /**
         * Performs no validation, so any field that was never set is null in the built context.
         */
        public SplitUpEntryContext2 build() {
            return new SplitUpEntryContext2(this);
        }
    }
}
