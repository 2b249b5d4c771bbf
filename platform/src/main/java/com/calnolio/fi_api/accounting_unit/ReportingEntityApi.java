/*
 * Asynchronous read access to reporting entities: an observable tree of named refs, and lookups
 * that each resolve a typed ref to its full object through a Promise.
 */
package com.calnolio.fi_api.accounting_unit;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.common.NamedRef;
import org.jetbrains.annotations.NotNull;

public interface ReportingEntityApi {
	@NotNull ObservePromise<RTree<NamedRef>> reportingEntityTree();
	Promise<ReportingEntity> lookupReportingEntity(ReportingEntityRef ref);
	Promise<CostCenter> lookupCostCenter(CostCenterRef ref);
	Promise<CostCenterGroup> lookupCostCenterGroup(CostCenterGroupRef ref);
	Promise<ConsolidationReportingEntity> lookupConsolidationReportingEntity( ConsolidationReportingEntityRef ref );
}

