package com.calnolio.fi_api.transaction_type;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * Access to the transaction types, their groups and categories.
 */
public interface TransactionTypeApi {

	/** Query constant standing for all transaction types. */
	static TransactionTypeRef queryAll() {
		return TransactionTypeRef.QUERY_ALL;
	}

	/** Query constant standing for the balance. */
	static TransactionTypeRef querySaldo() {
		return TransactionTypeRef.QUERY_SALDO;
	}

	/** Query constant standing for the opening value. */
	static TransactionTypeRef queryStart() {
		return TransactionTypeRef.QUERY_START;
	}

	/** Query constant VZ. */
	static TransactionTypeRef queryVZ() {
		return TransactionTypeRef.QUERY_VZ;
	}

	/** Constant standing for the default transaction type. */
	static TransactionTypeRef transactionTypeDefault() {
		return TransactionTypeRef.DEFAULT;
	}

	/** Query constant standing for the default query transaction type. */
	static TransactionTypeRef queryDefault() {
		return TransactionTypeRef.QUERY_DEFAULT;
	}

	/** Constant standing for "no transaction type category". */
	static TransactionTypeCategoryRef transactionTypeCategoryNone() {
		return TransactionTypeCategoryRef.NONE;
	}

	Promise<IList<? extends NamedRef>> getSortableChildren(NamedRef root);

	Promise<Void> orderChildren(NamedRef root, IIntList order);

	Promise<Void> changeName(@NotNull Ref element, @NotNull String name);

	@NotNull ObservePromise<RTree<NamedRef>> transactionTypeTree();

	Promise<TransactionTypeRef> newTransactionType(TransactionTypeGroupRef parent, String name);

	Promise<TransactionTypeRef> newTransactionType(TransactionTypeCategoryRef parent, String name);

	Promise<TransactionTypeCategoryRef> newTransactionTypeCategory(String name, int numberGroup);

	Promise<Void> deleteTransactionType(TransactionTypeRef element);

	Promise<Void> deleteTransactionTypeCategory(TransactionTypeCategoryRef element);

	Promise<TransactionType> lookupTransactionType(TransactionTypeRef element);

	Promise<TransactionTypeGroup> lookupTransactionTypeGroup(TransactionTypeGroupRef element);

	Promise<TransactionTypeCategory> lookupTransactionTypeCategory(@NotNull TransactionTypeCategoryRef element);

	Promise<IMap<TransactionTypeGroupRef, TransactionTypeRef>> consolidationScopeAdditionTransactionTypes();

	Promise<IMap<TransactionTypeGroupRef, TransactionTypeRef>> consolidationScopeDisposalTransactionTypes();

	Promise<IMap<TransactionTypeGroupRef, TransactionTypeRef>> currencyTranslationTransactionTypes();
}
