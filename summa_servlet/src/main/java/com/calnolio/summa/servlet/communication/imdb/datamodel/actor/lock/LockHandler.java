/*
 * Records the exclusive locks taken through one actor access, keyed both by target oid and by
 * UniqueLock token, and takes or releases the matching database lock through LockingHandler.
 * getUniqueLock checks write permission and refuses a target already held here. It then locks the
 * target under a LockOwner made from the session user name and the token's UUID. releaseLock
 * rebuilds that owner from the token and drops both entries. The two maps mirror each other: each
 * oid-to-token entry has its token-to-oid reverse.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.lock;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.fi_api.category.UniqueLock;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.permission.DatabaseSecurityManager;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.servlet.communication.imdb.servlet.lock.LockingHandler;

import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.imdb.DatabaseException;
import ln.imdb.locking.LockManager;
import ln.imdb.locking.LockOwner;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LockHandler {
    /**
     * Taken once from the session named at construction and used only for the write permission
     * check; the database calls use the current session at call time instead.
     */
    private final com.calnolio.permission.SecurityManager securityManager;
    private final WMap<Long, UniqueLock> uniqueLocksById = WMap.of();
    private final WMap<UniqueLock, Long> idsByLock = WMap.of();

    /**
     * Throws IllegalStateException when no session exists for sessionId, so a constructed handler
     * always has a security manager.
     */
    public LockHandler(String sessionId) {
        Session session = SessionManager.instance().getSession(sessionId);
        if (session == null) {
            throw new IllegalStateException("No session found for ID " + sessionId + "!");
        } else {
            this.securityManager = session.getSecurityManager();
        }
    }

    @NotNull
    public UniqueLock getUniqueLock(Ref targetRef) throws DatabaseException, IdentifiableNotFoundException, LockingException {
        CalnoLioDatabaseUserSession session = (CalnoLioDatabaseUserSession) SessionManager.currentSession();

        // A non-null value means this handler already holds the target; it is read before the
        // permission check but acted on only after it.
        @Nullable UniqueLock targetLock = this.uniqueLocksById.getOrNull(targetRef.oid);
        LockManager lockManager = IMDBManager.instance().getBaseIMDB(session.getModelKey()).getLockManager();

        Identifiable targetIdentifiable = IdentifiableManager.current().getIdentifiable(targetRef.oid);

        // Targets without write permissions are open to everyone; otherwise the user needs one of them
        Set elementDataPermissions = targetIdentifiable.getWriteAccessPermissions();
        // Only a null set skips the check; for an empty set noneMatch is true, so the call is
        // refused.
        if (elementDataPermissions != null && elementDataPermissions.stream()
                .noneMatch(((DatabaseSecurityManager) securityManager)::hasPermission)) {
            throw new ActorRuntimeException(Failure.ofReason(CustomFailureReason.NO_PERMISSION, DisplayDataFormatContextManager.toDisplayString(UIText.DE("Sie verfügen nicht über die Berechtigung, das Ziel zu bearbeiten."))));
        }

        // A second acquire of the same oid through this handler is refused with a locking
        // exception naming the current owner, even from the same session.
        if (targetLock == null) {
            UniqueLock privateLock = new UniqueLock();
            LockOwner lockOwner = LockOwner.createIdentifierLockOwner(session.getSessionUser().getName(), privateLock.uuid.toString());
            // The maps are filled only after acquireLockOn returns, so a failed database lock
            // leaves no entry behind.
            LockingHandler.acquireLockOn(targetRef.oid, session, lockOwner);
            this.uniqueLocksById.inject(targetRef.oid, privateLock);
            this.idsByLock.inject(privateLock, targetRef.oid);
            return privateLock;
        } else {
            throw targetIdentifiable.createLockingException(lockManager.getLockOwner(targetIdentifiable), false);
        }
    }

    public void releaseLock(UniqueLock uniqueLock) throws IdentifiableNotFoundException {
        // Looking up the reverse map yields the target oid, which is needed to
        // release the database lock.
        Long targetId = this.idsByLock.getOrNull(uniqueLock);
        // Unknown or already released tokens stop here, before any database call.
        if (targetId == null) {
            throw new IllegalArgumentException("Lock was not issued by this handler or was already released!");
        }

        CalnoLioDatabaseUserSession session = (CalnoLioDatabaseUserSession) SessionManager.currentSession();

        // The owner is built the same way as in getUniqueLock; if releaseLockOn throws, both
        // entries stay and the same token can be passed again.
        LockingHandler.releaseLockOn(targetId, session,
                LockOwner.createIdentifierLockOwner(session.getSessionUser().getName(), uniqueLock.uuid.toString()));
        // Both entries are dropped only after the database lock has been released.
        this.idsByLock.extract(uniqueLock);
        this.uniqueLocksById.extract(targetId);
    }
}
