/*
 * Decides whether a NamedRef may pass. It builds an organization element access permission from
 * the ref's oid, with false as the second argument, through SummaPermissions, and returns what the
 * held SecurityManager answers for it.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.organizationelement;

import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.function.Predicate;

final class OrganizationElementAccessFilter implements Predicate<NamedRef> {

    private final SecurityManager hasPermission;

    public OrganizationElementAccessFilter(SecurityManager hasPermission) {
        this.hasPermission = hasPermission;
    }

    @Override
    public boolean test(NamedRef ref) {
        return hasPermission.hasPermission(SummaPermissions.createOrganizationElementAccessPermission(ref.oid(), false));
    }
}
