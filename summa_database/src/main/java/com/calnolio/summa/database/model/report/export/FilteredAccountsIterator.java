/*
 * Wraps a raw iterator of accounts and yields only those accepted by the overridable filterOK
 * hook, so subclasses narrow the set by overriding that one method. hasNext looks ahead and caches
 * the next accepted account in nextAccount, and next hands it out and clears the cache, so the two
 * calls may be interleaved freely.
 */
package com.calnolio.summa.database.model.report.export;

import com.calnolio.summa.database.model.account.Account;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilteredAccountsIterator implements Iterator<Account> {
    
    private Iterator iterator;
    private Account nextAccount;

    public FilteredAccountsIterator(Iterator iterator) {
        this.iterator = iterator;
        nextAccount = null;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Iterator interface
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean hasNext() {
        // Advances the source only while no accepted account is cached, so repeated hasNext calls
        // skip nothing; rejected accounts are passed over until one is accepted or the source runs
        // out.
        if (nextAccount == null && iterator.hasNext()) {
            Account account;
            do {
                account = (Account)iterator.next();
                if (filterOK(account)) {
                    nextAccount = account;
                }
            } while (nextAccount == null && iterator.hasNext());
        }
        return nextAccount != null;
    }

    @Override
    public Account next() {
        // Throws NoSuchElementException once the source holds no further accepted account.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Account result = nextAccount;
        nextAccount = null;
        return result;
    }

    @Override
    public void remove() {
        iterator.remove();
    }

    /**
     * Base filter accepts every account.
     */
    protected boolean filterOK(Account account) {
        return true;
    }

}
