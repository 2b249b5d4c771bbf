/*
 * Declares the asynchronous operations on data levels. The list and the tree come back as
 * ObservePromise values, while creating a planning level and looking one up return a plain
 * Promise.
 */
package com.calnolio.fi_api.datalevel;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.common.NamedRef;
import org.jetbrains.annotations.NotNull;

public interface DataLevelApi {
	@NotNull ObservePromise<RList<DataLevel>> dataLevelList();
	Promise<DataLevelRef> newPlanningDataLevel(String name, MonthOfYearInterval interval);
	Promise<DataLevel> lookupDataLevel(DataLevelRef ref);
	ObservePromise<RTree<NamedRef>> dataLevelTree();
}

