/*
 * Exposes the posting API for one user session. Each posting operation runs as a write access that
 * delegates to PostingExecutor, and the result is the set of named refs the executor returns.
 * Instances are built through the POSTING entry of AccessRegistry.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.fi_api.common.MasterCapableRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.values.posting.Posting;
import com.calnolio.fi_api.values.posting.PostingApi;
import com.calnolio.fi_api.values.posting.ReportContainer;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.PostingExecutor;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public class PostingAccess extends AbstractActorAccess<Void> implements PostingApi {


    public PostingAccess(@NotNull String sessionID, @NotNull Actor actor) {
        super(AccessRegistry.Type.POSTING, sessionID, actor);
    }

    /**
     * Each posting is paired with the report containers passed for it, and the flag tells the
     * executor whether audited contributions may be updated. The whole map is handled in one write
     * access.
     */
    @Override
    public Promise<ISet<NamedRef>> post(
        @NotNull IMap<@NotNull Posting, @NotNull IList<ReportContainer>> postingToReports,
        boolean allowUpdateAuditedContributions
    ) {
        return
            executeWriteAccess("actor/fi/postingApi/post", (Callable<ISet<NamedRef>>) () ->
            PostingExecutor.post(postingToReports, allowUpdateAuditedContributions)
        );
    }

    /**
     * Removes every element depending on the given master entity inside a single write access and
     * yields the refs the executor returns.
     */
    @Override
    public Promise<ISet<NamedRef>> killAllDependentElements(@NotNull MasterCapableRef masterEntity) {
        return
            executeWriteAccess(
            "actor/fi/postingApi/killDependentElements", (Callable<ISet<NamedRef>>) () ->
            PostingExecutor.killAllDependentElements(masterEntity)
        );
    }

    public void modelChanged(@NotNull ModelEvent event) {
        throw new UnsupportedOperationException("method not implemented");
    }

    @Override
    @NotNull
    public Void convert(@NotNull Identifiable identifiable) {
        throw new UnsupportedOperationException("method not implemented");
    }
}
