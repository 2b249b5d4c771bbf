package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.adjustmentlevel;

import com.calnolio.fi_api.adjustment_level.AdjustmentLevelGroupRef;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelRef;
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
 * A filter for possibly forbidden valuation levels or valuation level groups.
 */
public final class AdjustmentLevelTreePermissionFilter implements Predicate<NamedRef>
{
    /**
     * Resolved once from the session when the filter is built, so later checks use that session's
     * permissions.
     */
    private final SecurityManager securityManager;

    /**
     * Creates a PermissionFilter to filter out valuation levels or valuation level groups, which should not be
     * visible to the user.
     *
     * @param sessionId the id of the session associated with the user using the filter
     */
    public AdjustmentLevelTreePermissionFilter(@NotNull String sessionId)
    {
        // An unknown session id makes requireNonNull throw NullPointerException here.
        this.securityManager = ((Session) Objects.requireNonNull(SessionManager.instance().getSession(sessionId))).getSecurityManager();
    }

    /**
     * Levels and groups need their own access permission; folders and any other refs always pass.
     * Unlike the handler's show check, a group is not tested against its member deltas.
     */
    @Override
    public boolean test(NamedRef namedRef)
    {
        Ref ref = namedRef.getRef();
        if (ref instanceof AdjustmentLevelRef) {
            return securityManager.hasPermission(SummaPermissions
                    .createValuationLevelDeltaAccessPermission(ref.oid, false));
        }
        else if (ref instanceof AdjustmentLevelGroupRef) {
            return securityManager.hasPermission(SummaPermissions
                    .createValuationLevelGroupAccessPermission(ref.oid, false));
        }
        return true;
    }
}
