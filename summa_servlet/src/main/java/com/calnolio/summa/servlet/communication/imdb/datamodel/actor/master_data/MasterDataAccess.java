/*
 * Answers read-only master-data queries by running each call to a MasterDataHistoryService inside
 * executeReadAccess and returning the resulting Promise. Group history, direct consolidation scope
 * history, historical exchange rates and first periods of inclusion are all loaded this way, with
 * the arguments passed through unchanged. Model events and conversion of identifiables are not
 * supported and throw UnsupportedOperationException. MasterDataActor builds a new instance for
 * every request, so no state outlives one call.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.currency.HistoricalExchangeRates;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.DirectConsolidationScopeHistory;
import com.calnolio.fi_api.group.GroupHistory;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.AbstractActorAccess;

import org.jetbrains.annotations.NotNull;

/**
 * GroupHistory as type argument only fixes convert's return type, and convert never produces one.
 */
public class MasterDataAccess extends AbstractActorAccess<GroupHistory> {

  private final MasterDataHistoryService fetcher;

  public MasterDataAccess(@NotNull Actor actor, @NotNull String sessionId) {
    super(actor, "MasterDataAccess", sessionId);

    // Each access owns its own service; nothing is shared between instances.
    this.fetcher = new MasterDataHistoryService();
  }

  public void modelChanged(@NotNull ModelEvent modelEvent) {
    throw new UnsupportedOperationException("method not implemented, masterdataccess does not " +
        "observe data");
  }

  @Override
  @NotNull
  public GroupHistory convert(@NotNull Identifiable identifiable) {
    throw new UnsupportedOperationException("method not implemented, masterdataccess does not " +
        "convert");
  }

  public Promise<GroupHistory> fetchGroupHistory(GroupRef groupRef,
      DataLevelRef dataLevelRef) {
    // The lambda defers the load until executeReadAccess runs it; the string is the label passed
    // with the access.
    return this.executeReadAccess("actor/fi/masterData/fetchGroupHistory",
        () -> this.fetcher.loadGroupHistory(groupRef, dataLevelRef));
  }

  public Promise<DirectConsolidationScopeHistory> fetchDirectConsolidationScopeHistory(
      GroupRef groupRef, DataLevelRef dataLevelRef) {
    return this.executeReadAccess("actor/fi/masterData/fetchDirectConsolidationScopeHistory",
        () -> this.fetcher.loadDirectConsolidationScopeHistory(groupRef, dataLevelRef));
  }

  public Promise<HistoricalExchangeRates> fetchHistoricalExchangeRates(GroupRef groupRef,
      DataLevelRef dataLevelRef, MonthOfYearInterval timeFrame) {
    // timeFrame is not checked or narrowed here; it is handed on to loadHistoricalRates as is.
    return this.executeReadAccess("actor/fi/masterData/fetchHistoricalExchangeRates",
        () -> this.fetcher.loadHistoricalRates(groupRef, dataLevelRef, timeFrame));
  }

  public Promise<IMap<ConsolidationUnitRef,MonthOfYear>> firstPeriodsOfInclusion(
      GroupRef groupRef,
      DataLevelRef dataLevelRef,
      IList<ConsolidationUnitRef> consolidationUnitRefs
  ) {
    // consolidationUnitRefs is passed through unchanged, and the resulting map is keyed by those
    // unit refs with a MonthOfYear for each.
    return this.executeReadAccess("master-data-api-get-first-period",
        () -> this.fetcher.loadFirstPeriodsOfInclusion(groupRef, dataLevelRef,
            consolidationUnitRefs));
  }
}
