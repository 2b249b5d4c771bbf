/*
 * Carries the move of one account under Account.NOTIFICATION_KEY: the account is fixed at
 * construction, while the old and new parent and workspace OIDs are filled in afterwards through
 * four setters. The four getters turn those OIDs back into objects through the current
 * IdentifiableManager, so every setter must run before its getter, and checkIsObsolete treats a
 * partly filled event as obsolete.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AccountModelMoveEvent extends ModelEvent implements  AccountModelEvent{
    /**
     * Kept as OIDs rather than objects; each stays null until its setter is called.
     */
    @Nullable private Long oldParentOID;
    @Nullable private Long oldWorkspaceOID;

    @Nullable private Long newParentOID;
    @Nullable private Long newWorkspaceOID;
    
    @NotNull private final Account account;

    public AccountModelMoveEvent(@NotNull final Account account) {
        super(Account.NOTIFICATION_KEY);
        this.account = account;
    }

    public void oldParentOID(@NotNull final Long oldParentOID) {
        this.oldParentOID = oldParentOID;
    }

    public void oldWorkspaceOID(@NotNull final Long oldWorkspaceOID) {
        this.oldWorkspaceOID = oldWorkspaceOID;
    }

    public void newParentOID(@NotNull final Long newParentOID) {
        this.newParentOID = newParentOID;
    }

    public void newWorkspaceOID(@NotNull final Long newWorkspaceOID) {
        this.newWorkspaceOID = newWorkspaceOID;
    }

    @NotNull
    public FinancialPosition oldParent() {
        // This guard only runs when assertions are enabled.
        assert oldParentOID != null : "event not properly initialized";
        // The lookup is repeated on every call against IdentifiableManager.current(), and the cast
        // throws ClassCastException if the OID names an object of another type.
        return (FinancialPosition) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oldParentOID);
    }

    @NotNull
    public FinancialPositionModel oldWorkspace() {
        assert oldWorkspaceOID != null : "event not properly initialized";
        return (FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oldWorkspaceOID);
    }

    @NotNull
    public FinancialPosition newParent() {
        assert newParentOID != null : "event not properly initialized";
        return (FinancialPosition) IdentifiableManager.current().getIdentifiableThrowRuntimeException(newParentOID);
    }

    @NotNull
    public FinancialPositionModel newWorkspace() {
        assert newWorkspaceOID != null : "event not properly initialized";
        return (FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(newWorkspaceOID);
    }

    @NotNull
    public Account account() {
        return account;
    }

    /**
     * True while any of the four OIDs is unset; for example, setting only oldParentOID and
     * newParentOID still gives true. The rootModel argument is not consulted.
     */
    public boolean checkIsObsolete(AbstractModelRoot rootModel) {
        if (oldWorkspaceOID == null || newWorkspaceOID == null || oldParentOID == null || newParentOID == null) {
            return true;
        }

        return false;
    }
}
