/*
 * Turns a serialized byte list into an AssistantModel whose named references are filled in before
 * the model is handed out. The bytes are materialized with a NamedRefCollector installed as
 * reference handler, so each NamedRef met while reading is recorded. A NamedRefUpdater bound to
 * the given actor address then supplies name, icon source and row format for each of them. The
 * returned promise yields the model only after that update has completed. Read errors become a
 * failed promise instead of a thrown exception.
 */
package com.calnolio.summa.client.program.model;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.io.ram.RRamTunnel;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.scotty.MaterializerSettings;
import com.calnolio.base.scotty.SafeMaterializer;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.fi_api.FiBasisActorApi;
import com.calnolio.fi_api.common.NamedRefApi;
import com.calnolio.fi_app_shared.assistant.AssistantModel;
import com.calnolio.fi_app_shared.assistant.NamedRefUpdater;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Utility for loading the AssistantModel from ram-tunnel bytes. */
@EnhancedBySuperJava
public final class AssistantModelLoader {
    public static Promise<AssistantModel> loadData(@NotNull IByteList data, ActorAddress actorAddress) {
        RRamTunnel tunnel = RamTunnels.wrap(data);
        NamedRefCollector namedRefCollector = new NamedRefCollector();
        SafeMaterializer<?> materializer = Scotty.newMaterializer(tunnel)
                .settings(MaterializerSettings.of().referenceHandlerSupplier(() -> {
                    namedRefCollector.namedRefs().clear();
                    return namedRefCollector;
                }));
        try {
            AssistantModel model = materializer.materializeObjectGraph(AssistantModel.class);
            // complete name, icon and row format of every collected NamedRef before handing out the model
            NamedRefApi namedRefApi = FiBasisActorApi.of(actorAddress).namedRefApi();
            NamedRefUpdater namedRefUpdater = new NamedRefUpdater(namedRefApi);
            // With no collected references nothing is registered with the updater, but
            // executeUpdate is still called and the model is still delivered through its promise.
            namedRefCollector.namedRefs()
                    .forEach(namedRef -> namedRefUpdater.addNamedRef(namedRef,
                            namedRefInfo -> {
                                namedRef.setName(namedRefInfo.name());
                                namedRef.setIconSource(namedRefInfo.iconSource());
                                namedRef.setRowFormatID(namedRefInfo.rowFormatID());
                            }));

            return namedRefUpdater.executeUpdate().thenMap(() -> model);
        } catch (IOException e) {
            // An IOException is logged as a bug on the current actor and wrapped into a failed
            // promise, so callers see the error through the promise.
            return Promise.failed(Failure.error(Actor.current().logBug(e))).comment();
        }
    }
}
