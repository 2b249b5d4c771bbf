/*
 * Asynchronous booking contract: post takes each posting mapped to its attached reports plus an
 * audited-contributions flag, killAllDependentElements takes one master, and both resolve to a set
 * of named references.
 */
package com.calnolio.fi_api.values.posting;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.fi_api.common.MasterCapableRef;
import com.calnolio.fi_api.common.NamedRef;
import org.jetbrains.annotations.NotNull;

public interface PostingApi {
	Promise<ISet<NamedRef>> post( @NotNull IMap<@NotNull Posting, @NotNull IList<ReportContainer>> postingToReports, boolean allowUpdateAuditedContributions );
	Promise<ISet<NamedRef>> killAllDependentElements(@NotNull MasterCapableRef masterEntity);
}

