/*
 * Decides whether a NamedRef may be shown by asking the session's security manager for
 * accounting-area access permission on the ref's oid. ReportingEntityHandler passes it to its tree
 * filter.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.reportingentity;

import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.function.Predicate;

final class PermissionPredicate implements Predicate<NamedRef> {
    private final SecurityManager securityManager;

    public PermissionPredicate(SecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Override
    public boolean test(NamedRef namedRef) {
        return securityManager
                .hasPermission(SummaPermissions.createAccountingAreaAccessPermission(namedRef.getRef().oid, false));
    }
}
