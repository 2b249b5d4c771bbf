/*
 * Gives an app access to the host's transaction type support: the create actions offered below a
 * ref and a rename dialog completing through a promise. Unlike the other facades, getNewActions
 * takes a plain Ref rather than a NamedRef.
 */
package com.calnolio.fi_app_ui.dimensionsupport;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.string.Qid;
import com.calnolio.document.element.window.Surface;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.transaction_type.TransactionTypeApi;

import org.jetbrains.annotations.NotNull;

/**
 * The dialogs and actions of the hosting application for transaction types.
 */
public interface TransactionTypeSupportFacade {

	/**
	 * Action id a create action reports when it adds a transaction type.
	 */
	Qid NEW_TRANSACTION_TYPE = Qid.of("fi.transactionType.newTransactionType");

	IList<CreateElementAction> getNewActions(@NotNull Ref ref, @NotNull TransactionTypeApi api);

	Promise<Void> renameDialog(@NotNull Surface surface, @NotNull NamedRef ref, @NotNull TransactionTypeApi api);
}
