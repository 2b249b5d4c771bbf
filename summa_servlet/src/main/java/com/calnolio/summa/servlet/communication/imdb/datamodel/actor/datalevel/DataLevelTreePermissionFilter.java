package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel;

import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Tree predicate for named refs: data level entries pass only with time-level access permission
 * for their oid, and all other entries pass. The security manager is looked up once per filter
 * from the session ID.
 */
public final class DataLevelTreePermissionFilter implements Predicate<NamedRef> {

    private final com.calnolio.permission.SecurityManager securityManager;

    public DataLevelTreePermissionFilter(String sessionID) {
        final Session session = (Session) SessionManager.instance().getSession(sessionID);
        // An unknown session ID fails here with NullPointerException, so a filter built without
        // one can never be used.
        this.securityManager = Objects.requireNonNull(session).getSecurityManager();
    }

    @Override
    public boolean test(NamedRef nodeRef) {
        final Ref ref = nodeRef.getRef();
        // Only data level refs are checked; folder refs and any other ref type fall through and
        // are kept.
        if (ref instanceof DataLevelRef) {
            return this.securityManager.hasPermission(SummaPermissions.createTimeLevelAccessPermission(ref.oid, false));
        }
        return true;
    }
}
