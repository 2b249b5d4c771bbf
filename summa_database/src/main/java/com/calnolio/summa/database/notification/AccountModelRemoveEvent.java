/*
 * Announces the removal of an account under Account.NOTIFICATION_KEY and keeps only its object ID,
 * read once at construction. Two events are equal when the superclass state and the OID match, and
 * the event never reports itself obsolete.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.notification.ModelDeleteEvent;
import com.calnolio.summa.database.model.account.Account;

public class AccountModelRemoveEvent extends ModelDeleteEvent implements AccountModelEvent{
    private final long accountOID;

    public AccountModelRemoveEvent(Account account) {
        super(Account.NOTIFICATION_KEY);
        this.accountOID = account.getObjectID();
    }

    public boolean checkIsObsolete(AbstractModelRoot rootModel) {
        return false;
    }

    public long getAccountOID() {
        return accountOID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AccountModelRemoveEvent that = (AccountModelRemoveEvent) o;

        if (accountOID != that.accountOID) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds the 64-bit OID into the hash; for example, OID 5 gives 31 * super.hashCode() + 5.
        result = 31 * result + (int) (accountOID ^ (accountOID >>> 32));
        return result;
    }
}
