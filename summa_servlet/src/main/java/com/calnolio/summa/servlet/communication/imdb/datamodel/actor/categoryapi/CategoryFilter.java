/*
 * Decides, as a predicate over category refs, whether the user of a session may see a category in
 * a given section. The session's security manager is read once in the constructor. test then
 * checks permissions against it: every category needs section access, and accounts with no visible
 * financial area also need the right to view unbooked accounts.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.categoryapi;

import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.CategoryRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.servlet.communication.imdb.datamodel.AccountFinancialAreaHelper;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Filter which checks if a category can be accessed by the user of the given session.
 */
public final class CategoryFilter implements Predicate<CategoryRef> {
    /**
     * Captured at construction, so the filter keeps checking against the security manager the
     * session had at that time.
     */
    private final com.calnolio.permission.SecurityManager securityManager;
    private final long sectionId;

    public CategoryFilter(final String sessionId, final long sectionId) {
        // An unknown session ID fails here with NullPointerException.
        this.securityManager = ((Session) Objects.requireNonNull(SessionManager.instance().getSession(sessionId))).getSecurityManager();
        this.sectionId = sectionId;
    }

    @Override
    public boolean test(final CategoryRef categoryRef) {
        // For example, an account with no visible financial areas, seen by a user who has section
        // access but not VIEW_NOT_BOOKED_ACCOUNTS, is rejected. An account with at least one
        // visible area needs section access alone.
        if (categoryRef instanceof AccountRef) {
            // Only account refs cause a database lookup; the found object is cast to the model
            // Account, and other refs are decided by permission alone.
            final Account account = (Account) lookupIdentifiable(categoryRef.oid);
            if (AccountFinancialAreaHelper.getVisibleFinancialAreas(account).isEmpty()) {
                return securityManager.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(
                    sectionId)) && securityManager.hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS);
            }
        }
        return securityManager.hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(
                sectionId));
    }

    private Identifiable lookupIdentifiable(final long oid) {
        return IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
    }
}
