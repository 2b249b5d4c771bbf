/*
 * Asynchronous operations on the account and item elements of a ledger's category: reading its
 * structure and elements, creating, renaming, reordering, pasting and deleting them. Every method
 * except usageApi returns a Promise, and accountTree returns an ObservePromise, so results arrive
 * later. The two update methods take a UniqueLock, the token that LockApi hands out through
 * acquireLock and takes back through releaseLock.
 */
package com.calnolio.fi_api.category;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.category.container.CategoryShiftConfiguration;
import com.calnolio.fi_api.category.implementation.AccountProperties;
import com.calnolio.fi_api.category.implementation.ItemProperties;
import com.calnolio.fi_api.category.paste.CategoryPasteResult;
import com.calnolio.fi_api.category.paste.PasteErrorCode;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategoryRef;

import org.jetbrains.annotations.NotNull;

/**
 * Access to the account and item categories of the ledgers.
 */
public interface CategoryApi {

	/**
	 * The tree's payloads are NamedRefs, which compare by ref only, so a node is found by its ref
	 * even after its name changes.
	 */
	@NotNull ObservePromise<RTree<NamedRef>> accountTree(@NotNull LedgerRef ledgerRef);

	Promise<IList<CategoryRef>> categories(LedgerRef officeData);

	Promise<IList<CategoryRef>> childCategoriesOf(ItemRef itemRef);

	Promise<Boolean> isGeneralLedgerCategory(CategoryRef categoryRef);

	Promise<Boolean> isProfitLossCategory(CategoryRef categoryRef);

	Promise<AccountRef> newAccount(Ref containingFolderOrAnotherAccount, @NotNull String nameData);

	Promise<ItemRef> newItem(Ref containingFolder, @NotNull String nameData);

	/**
	 * The account to change and its new name both come from properties; the lock is passed
	 * alongside them.
	 */
	Promise<Void> updateAccount(AccountProperties properties, UniqueLock uniqueLock);

	Promise<Void> updateItem(ItemProperties properties, UniqueLock uniqueLock);

	Promise<Category> lookupCategory(CategoryRef categoryRef);

	Promise<Account> lookupAccount(AccountRef accountRef);

	Promise<Item> lookupItem(ItemRef itemRef);

	Promise<IList<CategoryShiftConfiguration>> lookUpCategoryShiftConfigurations(LedgerRef officeRef);

	Promise<TransactionTypeCategoryRef> transactionTypeCategoryRefForAccount(CategoryRef accountRef);

	Promise<Void> deleteCategoryElement(Ref fiCategoryType);

	Promise<IList<IList<? extends NamedRef>>> getSortableChildrenLists(NamedRef parentRef);

	Promise<Void> orderChildren(@NotNull NamedRef parentRef, @NotNull IList<IIntList> orderPerFoldersAndPositions);

	/**
	 * registeredErrorCode holds the PasteErrorCodes the caller accepts. The result is either
	 * success or one error code with the name of the element it concerns.
	 */
	Promise<CategoryPasteResult> paste(@NotNull Ref targetLocation, @NotNull Ref source, @NotNull PasteType pasteType, @NotNull ISet<PasteErrorCode> registeredErrorCode);

	/**
	 * Usage queries on accounts are reached through the separate UsageApi returned here.
	 */
	UsageApi usageApi();
}
