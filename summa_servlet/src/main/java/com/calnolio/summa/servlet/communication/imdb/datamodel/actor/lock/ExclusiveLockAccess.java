/*
 * Exposes lock acquisition and release as write accesses run by AbstractActorAccess, with a
 * LockHandler created for the same id keeping the bookkeeping. The UniqueLock that acquireLock
 * resolves to is the token that releaseLock needs, so the two calls are used as a pair on one
 * instance.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.lock;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Promise;
import com.calnolio.fi_api.category.LockApi;
import com.calnolio.fi_api.category.UniqueLock;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;

import java.util.concurrent.Callable;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

public final class ExclusiveLockAccess extends AbstractActorAccess<Void> implements LockApi {
    private final LockHandler lockHandler;

    public ExclusiveLockAccess(@NotNull String id, @NotNull Actor actor) {
        super(AccessRegistry.Type.LOCK, id, actor);
        // Construction fails with IllegalStateException when id names no live session, because
        // LockHandler looks that session up in its constructor.
        this.lockHandler = new LockHandler(id);
    }

    @Override
    public Promise<UniqueLock> acquireLock(Ref ref) {
        // The cast picks the Callable overload, so the handler's UniqueLock becomes the promise
        // value.
        return this.executeWriteAccess("actor/fi/lockApi/acquireLock",
                (Callable<UniqueLock>) () -> this.lockHandler.getUniqueLock(ref));
    }

    @Override
    public Promise<Void> releaseLock(UniqueLock uniqueLock) {
        // A token this handler never issued, or has already released, makes the handler throw
        // IllegalArgumentException inside the access.
        return this.executeWriteAccess("actor/fi/lockApi/releaseLock",
                (DatabaseAccess.Executable) () -> this.lockHandler.releaseLock(uniqueLock));
    }

    @NotNull
    @Override
    public Void convert(@NotNull Identifiable identifiable) {
        throw new UnsupportedOperationException("method not implemented");
    }

    public void modelChanged(@NotNull ModelEvent modelEvent) {
        throw new UnsupportedOperationException("method not implemented");
    }
}
