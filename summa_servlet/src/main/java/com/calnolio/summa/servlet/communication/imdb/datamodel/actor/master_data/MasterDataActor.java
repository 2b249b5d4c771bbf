/*
 * Implements the master-data actor API by forwarding each request to a fresh MasterDataAccess
 * bound to this actor and the calling session, returning that access's Promise unchanged. The
 * actor keeps no state between calls. Every request needs the current avatar to be set by the
 * caller, because its avatarId is used as the session id. Without it, sessionId throws before any
 * access is created.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.master_data;

import com.calnolio.actor.Actor;
import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.currency.HistoricalExchangeRates;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.DirectConsolidationScopeHistory;
import com.calnolio.fi_api.group.GroupHistory;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.MasterDataActorApi;

import java.util.Objects;

@EnhancedBySuperJava
public class MasterDataActor extends Actor implements MasterDataActorApi {

  public MasterDataActor() {
    super(ACTOR_ADDRESS, "Master Data Access");
  }

  @Override
  public Promise<GroupHistory> fetchGroupHistory(GroupRef groupRef, DataLevelRef dataLevelRef) {
    // A new access per call means its MasterDataHistoryService is never reused across requests.
    return new MasterDataAccess(this, this.sessionId()).fetchGroupHistory(groupRef, dataLevelRef);
  }

  @Override
  public Promise<DirectConsolidationScopeHistory> fetchDirectConsolidationScopeHistory(
      GroupRef groupRef, DataLevelRef dataLevelRef) {
    return new MasterDataAccess(this, this.sessionId()).fetchDirectConsolidationScopeHistory(
        groupRef, dataLevelRef);
  }

  @Override
  public Promise<HistoricalExchangeRates> fetchHistoricalExchangeRates(GroupRef groupRef,
                                                                       DataLevelRef dataLevelRef,
                                                                       MonthOfYearInterval timeFrame) {
    return new MasterDataAccess(this, this.sessionId()).fetchHistoricalExchangeRates(groupRef,
        dataLevelRef, timeFrame);
  }

  @Override
  public Promise<IMap<ConsolidationUnitRef,MonthOfYear>> firstPeriodsOfInclusion(GroupRef groupRef,
      DataLevelRef dataLevelRef, IList<ConsolidationUnitRef> consolidationUnitRefs) {
    return new MasterDataAccess(this, this.sessionId()).firstPeriodsOfInclusion(groupRef,
        dataLevelRef, consolidationUnitRefs);
  }

  /**
   * Objects.requireNonNull throws NullPointerException with this message when no avatar is
   * current; otherwise the avatar id becomes the MasterDataAccess session id.
   */
  private String sessionId() {
    return Objects.requireNonNull(this.getCurrentAvatar(),
        "Session ID not present, has to be set by calling side.").avatarId();
  }
}
