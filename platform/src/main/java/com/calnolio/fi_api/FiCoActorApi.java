/*
 * Declares the consolidation API served by an actor; of() wraps a given address in a local proxy
 * of this interface. Lookups and histories answer through a Promise. The group tree, the dimension
 * tree and the scope tree come as ObservePromise values. History queries take either a group
 * reference with a data level or a retrieval options object.
 */
package com.calnolio.fi_api;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.api.LocalActorApiProxy;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.currency.HistoricalExchangeRates;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.group.ConsolidationScope;
import com.calnolio.fi_api.group.ConsolidationScopeRef;
import com.calnolio.fi_api.group.ConsolidationScopeRetrievalOptions;
import com.calnolio.fi_api.group.ConsolidationUnit;
import com.calnolio.fi_api.group.ConsolidationUnitGroup;
import com.calnolio.fi_api.group.ConsolidationUnitGroupRef;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.DirectConsolidationScopeHistory;
import com.calnolio.fi_api.group.Group;
import com.calnolio.fi_api.group.GroupHistory;
import com.calnolio.fi_api.group.GroupHistoryRetrievalOptions;
import com.calnolio.fi_api.group.GroupRef;

import org.jetbrains.annotations.NotNull;

/**
 * The consolidation (FiCo) API of the server: groups, consolidation scopes and units, their histories and the
 * historical exchange rates.
 */
public interface FiCoActorApi extends ActorApi {

	/**
	 * The actor address for this API; it differs from the basic API's address, 4475.
	 */
	ActorAddress ADDRESS = ActorAddress.of(4476);

	/** The API of the actor at the address (see {@link LocalActorApiProxy}). */
	static FiCoActorApi of(ActorAddress address) {
		// Builds the proxy through LocalActorApiProxy for this interface's class and passes the
		// address on unchanged.
		return LocalActorApiProxy.of(FiCoActorApi.class, address);
	}

	Promise<Group> lookupGroup(GroupRef groupRef);

	Promise<ConsolidationUnit> lookupConsolidationUnit(ConsolidationUnitRef consolidationUnitRef);

	/**
	 * Asks for a group's history by group and data level; the overload below takes an options
	 * object instead.
	 */
	Promise<GroupHistory> groupHistory(GroupRef groupRef, DataLevelRef dataLevelRef);

	Promise<GroupHistory> groupHistory(GroupHistoryRetrievalOptions retrievalOptions);

	/**
	 * Same pair of overloads as groupHistory, but for the direct consolidation scope history.
	 */
	Promise<DirectConsolidationScopeHistory> directConsolidationScopeHistory(GroupRef groupRef, DataLevelRef dataLevelRef);

	Promise<DirectConsolidationScopeHistory> directConsolidationScopeHistory(GroupHistoryRetrievalOptions retrievalOptions);

	/**
	 * The interval limits the months for which rates are returned within the given group and data
	 * level.
	 */
	Promise<HistoricalExchangeRates> historicalExchangeRates(GroupRef groupRef, DataLevelRef dataLevelRef,
			MonthOfYearInterval interval);

	ObservePromise<RTree<NamedRef>> groupTree();

	/**
	 * Goes from a consolidation scope to a dimension tree; the next method goes from a dimension
	 * to a scope tree.
	 */
	ObservePromise<RTree<NamedRef>> consolidationDimensionTree(NamedRef consolidationScope);

	ObservePromise<RTree<NamedRef>> consolidationScopeTree(@NotNull NamedRef consolidationDimension);

	Promise<IListSet<ConsolidationScope>> consolidationScopeListSet(@NotNull ConsolidationScopeRetrievalOptions retrievalOptions);

	Promise<ConsolidationScope> lookupConsolidationScope(@NotNull ConsolidationScopeRef consolidationScopeRef);

	Promise<IList<ConsolidationUnit>> lookupConsolidationUnits(ConsolidationScopeRef consolidationScopeRef);

	Promise<ConsolidationUnitGroup> lookupConsolidationUnitGroup(@NotNull ConsolidationUnitGroupRef consolidationUnitGroupRef);

	/**
	 * Takes a list of unit references at once within one group and data level and answers with a
	 * map keyed by those references.
	 */
	Promise<IMap<ConsolidationUnitRef, MonthOfYear>> firstPeriodsOfInclusion(GroupRef groupRef, DataLevelRef dataLevelRef,
			IList<ConsolidationUnitRef> consolidationUnitRefs);
}
