/*
 * Decides whether a named reference is visible to the session user in a given section. Non-account
 * references pass whenever the user has section access permission. An account reference with no
 * visible financial areas counts as a business account, and it also needs the permission to view
 * accounts that are not booked. The visibility lookup uses the current transaction if one is
 * active, otherwise a new read access run on the session.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.servlet.communication.imdb.datamodel.AccountFinancialAreaHelper;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Objects;
import java.util.function.Predicate;

import ln.base_log.Logger;
import ln.imdb.txn.Transaction;

public final class NamedRefFilter implements Predicate<NamedRef> {
    private final com.calnolio.permission.SecurityManager securityManager;
    private final long sectionId;
    private final DatabaseUserSession session;
    private final String anonymousUser;

    /**
     * Resolves the session once, and requireNonNull throws if none is registered. The anonymous
     * user name and the security manager are kept for every later test call.
     */
    public NamedRefFilter(String userSession, long sectionId) {
        this.session = (DatabaseUserSession) Objects.requireNonNull(SessionManager.instance().getSession(userSession));
        this.anonymousUser = this.session.getSessionUser().getAnonymousUser();
        this.securityManager = this.session.getSecurityManager();
        this.sectionId = sectionId;
    }

    @Override
    public boolean test(NamedRef namedRef) {
        Ref ref = namedRef.getRef();
        if (ref instanceof AccountRef) {
            SarahReadAccess<Boolean> transaction = null;
            boolean businessAccount;
            // Reuses the surrounding transaction when one is active. Otherwise the same lookup is
            // wrapped in a read access that the session executes.
            if (Transaction.containsTransaction()) {
                businessAccount = AccountFinancialAreaHelper.getVisibleFinancialAreas((Account) findIdentifiable(ref.oid)).isEmpty();
            } else {
                transaction = SarahReadAccess.createSarahReadAccess(anonymousUser,
                        "actor/fi/categoryApi/accountTree/filter",
                        () -> {
                            return AccountFinancialAreaHelper.getVisibleFinancialAreas((Account) findIdentifiable(ref.oid)).isEmpty();
                        });
                try {
                    Boolean execute = session.execute(transaction);
                    businessAccount = execute;
                } catch (Exception e) {
                    Logger.fatal(e);
                    businessAccount = true;
                }
            }
            // A business account needs both section access and the unbooked-accounts permission;
            // lacking either gives false.
            if (businessAccount) {
                if (securityManager.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(sectionId))) {
                    if (securityManager.hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS)) {
                        return true;
                    }
                }
                return false;
            }
        }

        // Non-account references, and accounts with at least one visible financial area, need only
        // section access.
        return securityManager.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(sectionId));

    }

    /**
     * Resolves the oid through the current identifiable manager, which turns lookup errors into
     * runtime exceptions.
     */
    private Identifiable findIdentifiable(long orId) {
        return IdentifiableManager.current().getIdentifiableThrowRuntimeException(orId);
    }

}
