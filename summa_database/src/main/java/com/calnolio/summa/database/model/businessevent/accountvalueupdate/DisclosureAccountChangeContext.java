/*
 * Changes what the enhancer context reports as booked when a disclosure account is replaced. For
 * the old disclosure account, the booked journals, transaction currencies and legal entity partner
 * items are the union of its own and the master account's; any other account gets the base
 * context's answer. The three accounts are fixed at construction and exposed through getters.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_util.IteratorUtil;

/**
 * Context for a disclosure account change: for the old disclosure account, the booked journals, transaction
 * currencies and legal entity partner items of the master account are taken into account as well.
 */
public class DisclosureAccountChangeContext extends AVUpdateEnhancer.Context {
    private final BookableAccount oldDisclosureAccount;
    private final BookableAccount newDisclosureAccount;
    private final BookableAccount masterAccount;

    public DisclosureAccountChangeContext(BookableAccount oldDisclosureAccount, BookableAccount newDisclosureAccount,
                                          BookableAccount masterAccount) {
        this.oldDisclosureAccount = oldDisclosureAccount;
        this.newDisclosureAccount = newDisclosureAccount;
        this.masterAccount = masterAccount;
    }

    /**
     * Chains the old account's journals with the master account's, and filters the chain so that a
     * journal booked on both is returned once.
     */
    @Override Iterator<Journal> bookedJournals(Account account) {
        if (!account.equals(oldDisclosureAccount)) {
            return super.bookedJournals(account);
        }
        IteratorUtil.MultipleIterator<Journal> mi = new IteratorUtil.MultipleIterator<>(account.getBookedJournals());
        mi.addIterator(masterAccount.getBookedJournals());
        return new IteratorUtil.RemoveDuplicateIterator<>(mi);
    }

    /**
     * Collects both accounts' booked transaction currencies for the company code into one HashSet,
     * so a currency booked on both appears once.
     */
    @Override Set<TransactionCurrency> bookedTransactionCurrencies(Account account,
            FinancialArea companyCode) {
        if (!account.equals(oldDisclosureAccount)) {
            return super.bookedTransactionCurrencies(account, companyCode);
        }
        Set<TransactionCurrency> transactionCurrencies = new HashSet<>();
        for (TransactionCurrency tc : LNValueStorage.current().getBookedDimensionUsage().
                getBookedTransactionCurrencies(account, companyCode, true)) {
            transactionCurrencies.add(tc);
        }
        for (TransactionCurrency tc : LNValueStorage.current().getBookedDimensionUsage().
                getBookedTransactionCurrencies(masterAccount, companyCode, true)) {
            transactionCurrencies.add(tc);
        }
        return transactionCurrencies;
    }

    public BookableAccount getNewDisclosureAccount() {
        return newDisclosureAccount;
    }

    public BookableAccount getOldDisclosureAccount() {
        return oldDisclosureAccount;
    }

    /**
     * Merges the partner items booked on both accounts for the given time level and financial
     * area; the set removes duplicates.
     */
    @Override Set<LegalEntityPartnerItem> bookedLegalEntityPartnerItems(Account account, TimeLevel timeLevel,
            FinancialArea financialArea) {
        if (!account.equals(oldDisclosureAccount)) {
            return super.bookedLegalEntityPartnerItems(account, timeLevel, financialArea);
        }
        Set<LegalEntityPartnerItem> partnerItems = new HashSet<>();
        partnerItems.addAll(account.getBookedLegalEntityPartnerItems(timeLevel, financialArea));
        partnerItems.addAll(masterAccount.getBookedLegalEntityPartnerItems(timeLevel, financialArea));
        return partnerItems;
    }

    public BookableAccount getMasterAccount() {
        return masterAccount;
    }
}
