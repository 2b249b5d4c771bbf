package com.calnolio.summa.database.model.account.saldoswitch;

import com.calnolio.summa.database.model.account.Account;

import java.util.Iterator;
import java.util.Set;

/**
 * Supplies, per account, an iterator over items of type T, limited to the given legs.
 */
interface AccountItemIterator<T>
{
    /**
     * Returns the iterator of an item for an account and one of its legs
     *
     * @param account  the account to be checked
     * @param legs      the legs belonging to this account for which the
     *                  iterator should be created
     *
     * @return the relevant iterator
     */
    Iterator<T> getItemIterator(Account account, Set<Account> legs);
}
