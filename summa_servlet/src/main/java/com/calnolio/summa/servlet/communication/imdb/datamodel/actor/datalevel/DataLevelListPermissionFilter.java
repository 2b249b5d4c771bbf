/*
 * Keeps only the data levels for which the session's security manager grants time-level access.
 * The manager is resolved once, when the filter is built, and is reused for every test.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel;

import com.calnolio.fi_api.datalevel.DataLevel;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Objects;
import java.util.function.Predicate;

public final class DataLevelListPermissionFilter implements Predicate<DataLevel> {

    private final com.calnolio.permission.SecurityManager securityManager;

    public DataLevelListPermissionFilter(String sessionID) {
        final Session session = (Session) SessionManager.instance().getSession(sessionID);
        // If the session ID has no session, requireNonNull throws NullPointerException here rather
        // than during filtering.
        this.securityManager = Objects.requireNonNull(session).getSecurityManager();
    }

    @Override
    public boolean test(DataLevel dataLevel) {
        // The cast requires every data level ref to be a DataLevelRef, whose oid identifies the
        // time level for the permission check.
        final DataLevelRef ref = (DataLevelRef) dataLevel.ref();
        return this.securityManager.hasPermission(SummaPermissions.createTimeLevelAccessPermission(ref.oid, false));
    }
}
