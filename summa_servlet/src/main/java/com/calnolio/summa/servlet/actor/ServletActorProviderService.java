package com.calnolio.summa.servlet.actor;

import com.calnolio.lisa.actor.spi.ActorAppender;
import com.calnolio.lisa.actor.spi.ActorProviderService;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.FiCoActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.SummaAccessActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.YouniversalAppsActor;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data.MasterDataActor;

import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class ServletActorProviderService implements ActorProviderService {

    /**
     * Starts the three actors in this order, then the apps actors. The debug line is logged only after all
     * startActor calls return without throwing.
     */
    public void registerInitialActors(@NotNull ActorAppender appender) {
        appender.startActor(new SummaAccessActor());
        appender.startActor(new FiCoActor());
        appender.startActor(new MasterDataActor());
        // one apps actor per open model, addressed by its model key
        IMDBManager.instance().getAllBaseIMDBs(true).forEach(model -> appender.startActor(new YouniversalAppsActor(model)));
        Logger.debug(getClass().getSimpleName(), Text.valueOf("youniverse actors loaded for servlet package."));
    }

}
