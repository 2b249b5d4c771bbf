/*
 * Runs queries for one user session as read accesses delegated to QueryExecutor, and is created
 * through the Query entry of AccessRegistry. It is not meant to observe or convert model elements,
 * so those hooks throw.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Promise;
import com.calnolio.fi_api.values.query.Query;
import com.calnolio.fi_api.values.query.QueryApi;
import com.calnolio.fi_api.values.query.QueryResult;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.QueryExecutor;

import org.jetbrains.annotations.NotNull;

public class QueryAccess extends AbstractActorAccess<QueryResult> implements QueryApi {


    public QueryAccess(@NotNull String sessionID, @NotNull Actor actor) {
        super(AccessRegistry.Type.Query, sessionID, actor);
    }

    @Override
    public Promise<QueryResult> execute(Query query) {
        return
            executeReadAccess(
                "actor/fi/queryApi/execute",
                () -> QueryExecutor.execute(query)
            );
    }

    public void modelChanged(@NotNull ModelEvent event) {
        throw new UnsupportedOperationException("method not implemented, query actor is not observing any data");
    }

    @Override
    @NotNull
    public QueryResult convert(@NotNull Identifiable identifiable) {
        throw new UnsupportedOperationException("method not implemented, query actor is not supposed to convert identifiables");
    }
}
