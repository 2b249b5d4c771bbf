/*
 * Turns a batch of refs into named refs for display by handing each ref to NamedRefHandler. The
 * only supported operation is list conversion: the other two interface methods throw
 * UnsupportedOperationException. Results keep the input order, so an empty input yields an empty
 * list and a duplicated ref yields duplicated entries.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.namedref;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.NamedRefApi;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AccessRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * Access actor for NamedRefApi.
 */
public final class NamedRefAccess extends AbstractActorAccess<NamedRef> implements NamedRefApi
{
    public NamedRefAccess(@NotNull String actorPath, @NotNull Actor server)
    {
        super(AccessRegistry.Type.NAMED_REF, actorPath, server);
    }

    @Override
    @NotNull
    public Promise<IList<NamedRef>> namedRefList(@NotNull IList<Ref> refs)
    {
        // The list is built inside the lambda passed to executeReadAccess under this path string,
        // and the promise that call returns is handed to the caller. Missing or forbidden elements
        // come back as placeholder entries, not as failures.
        return executeReadAccess("actor/fi/nameRefApi/namedRefs", () ->
        {
            IListBuilder<NamedRef> list = IListBuilder.of();
            for (Ref ref : refs)
                list.inject(NamedRefHandler.convertToNamedRef(ref));

            return list.build();
        });
    }

    @Override
    @NotNull
    public NamedRef convert(@NotNull Identifiable identifiable)
    {
        // This access builds named refs only from refs, not from an identifiable, so every call
        // throws.
        throw new UnsupportedOperationException();
    }

    public void modelChanged(@NotNull ModelEvent event)
    {
        // Model events are not handled here, and every call throws.
        throw new UnsupportedOperationException();
    }
}
