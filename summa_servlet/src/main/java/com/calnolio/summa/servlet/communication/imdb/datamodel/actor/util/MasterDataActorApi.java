/*
 * Declares an actor API with four read-only queries on master data for a group at a given data
 * level: the group history, the direct consolidation scope history, the historical exchange rates
 * over an interval of months, and the first period of inclusion for each of a list of
 * consolidation units. Each query returns a Promise that completes with the result. Callers get an
 * instance for an actor address through of, which builds it with the generated proxy.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import syderex.com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util._MasterDataActorApiProxy;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Query;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.currency.HistoricalExchangeRates;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.DirectConsolidationScopeHistory;
import com.calnolio.fi_api.group.GroupHistory;
import com.calnolio.fi_api.group.GroupRef;

import org.jetbrains.annotations.NotNull;

/**
 * This interface provides methods for accessing master data.
 */
@ActorApiId(vendorId = 779, classId = 5047)
@EnhancedBySuperJava
public interface MasterDataActorApi extends ActorApi {

    @NotNull
    @GeneratedBySuperJava
    static MasterDataActorApi of(@NotNull ActorAddress actorAddress) {
        // getOrCreateApi is given the generated proxy constructor for the case where it must
        // create the API; the result is cast to this interface.
        return (MasterDataActorApi) ActorApi.getOrCreateApi(actorAddress,
                                                            MasterDataActorApi.class,
                                                            _MasterDataActorApiProxy::new);
    }

    /**
     * Fixed address of the actor that serves this API; it can be passed to of.
     */
    ActorAddress ACTOR_ADDRESS = ActorAddress.of(4477);

    @Query(1)
    @NotNull
    Promise<GroupHistory> fetchGroupHistory(@NotNull GroupRef group, @NotNull DataLevelRef dataLevel);

    @Query(2)
    @NotNull
    Promise<DirectConsolidationScopeHistory> fetchDirectConsolidationScopeHistory(@NotNull GroupRef groupRef,
                                                                                  @NotNull DataLevelRef dataLevel);

    /**
     * Unlike the other queries, this one also takes the interval of months for which rates are
     * wanted.
     */
    @Query(3)
    @NotNull
    Promise<HistoricalExchangeRates> fetchHistoricalExchangeRates(@NotNull GroupRef groupRef,
                                                                  @NotNull DataLevelRef dataLevel,
                                                                  @NotNull MonthOfYearInterval periodInterval);

    /**
     * Takes a list of consolidation units and answers with a map from consolidation unit to the
     * month in which that unit was first included.
     */
    @Query(4)
    Promise<IMap<ConsolidationUnitRef, MonthOfYear>> firstPeriodsOfInclusion(
            @NotNull GroupRef group,
            @NotNull DataLevelRef dataLevel,
            @NotNull IList<ConsolidationUnitRef> consolidationUnitRefs);
}
