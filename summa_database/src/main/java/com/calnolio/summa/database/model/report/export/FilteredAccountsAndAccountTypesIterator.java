package com.calnolio.summa.database.model.report.export;

import com.calnolio.summa.database.model.account.Account;

import java.util.Iterator;

/**
 * An iterator that iterates only over sub ledger accounts and general ledger accounts
 * accepted by the base filter.
 */
public class FilteredAccountsAndAccountTypesIterator extends FilteredAccountsIterator {

    public FilteredAccountsAndAccountTypesIterator(Iterator iterator) {
        super(iterator);
    }
    
    @Override
    protected boolean filterOK(Account account) {
        // The base filter is checked first, so the ledger type tests only run on accounts it
        // already accepts.
        return super.filterOK(account) && (account.isSubLedger() || account.isGeneralLedger(false));
    }

}
