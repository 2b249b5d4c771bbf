/*
 * Asynchronous ledger queries. workspaceList, lookupLedger and transferAccounts each answer one
 * request through a Promise, while the five listing methods return an ObservePromise of named
 * refs, four of them for a single kind of ledger.
 */
package com.calnolio.fi_api.ledger;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.common.NamedRef;
import org.jetbrains.annotations.NotNull;

public interface LedgerApi {
	/**
	 * The options choose which kinds of ledger and which refs are listed, and which cross product
	 * filters apply.
	 */
	@NotNull Promise<IList<LedgerRef>> workspaceList( @NotNull WorkspaceRetrievalOptions options);
	Promise<Ledger> lookupLedger(LedgerRef ledgerRef);
	@NotNull ObservePromise<RList<NamedRef>> ledgerList();
	@NotNull ObservePromise<RList<NamedRef>> generalLedgerList();
	@NotNull ObservePromise<RList<NamedRef>> subLedgerList();
	@NotNull ObservePromise<RList<NamedRef>> scheduleList();
	@NotNull ObservePromise<RList<NamedRef>> statisticBookList();
	@NotNull Promise<ISet<AccountRef>> transferAccounts(LedgerRef ledgerRef);
}

