/*
 * Reports which financial areas each account has booked values in, and whether the caller has a
 * particular viewing permission.
 */
package com.calnolio.fi_api.category;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.fi_api.common.Ref;
import org.jetbrains.annotations.NotNull;

public interface UsageApi {
	/**
	 * The map is observable; type chooses whether its sets hold accounting areas or consolidation
	 * areas.
	 */
	@NotNull ObservePromise<RMap<AccountRef, RSet<Ref>>> getAccountToBookedFinancialAreaMap(@NotNull BookedAreasType type);
	@NotNull Promise<Boolean> hasViewNotBookedAccountsPermission();
}

