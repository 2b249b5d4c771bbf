package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.consolidationareaelement;

import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Filter which filters access on certain permissions.
 */
public final class ConsolidationAreaPermissionFilter implements Predicate<NamedRef> {

    private final SecurityManager securityManager;

    /**
     * Constructor.
     *
     * @param sessionId the id of the session for which the permissions should be checked
     */
    public ConsolidationAreaPermissionFilter(@NotNull final String sessionId) {
        // An unknown session id fails right here with a NullPointerException. The security manager
        // is read once, so this filter stays bound to that session.
        final Session session = (Session) Objects.requireNonNull(SessionManager.instance().getSession(sessionId));
        this.securityManager = session.getSecurityManager();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean test(final NamedRef ref) {
        final Ref objectRef = ref.getRef();
        // Folders pass without any permission check. Only non-folder refs are tested against the
        // consolidation area access permission.
        if (objectRef instanceof FolderRef) {
            // Folders should always be visible
            return true;
        }

        return securityManager
                .hasPermission(SummaPermissions.createConsolidationAreaAccessPermission(ref.oid(), false));
    }
}
