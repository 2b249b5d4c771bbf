/*
 * Asynchronous operations on the partner tree: each method returns a Promise, or for the tree
 * itself an ObservePromise, instead of a direct result. The static helpers hand out shared
 * PartnerItemRef constants and need no implementing object.
 */
package com.calnolio.fi_api.partner;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Access to the partner tree: creating, renaming, moving, ordering, deleting and looking up partners.
 */
public interface PartnerApi {

	/** Query constant standing for all partners. */
	static PartnerItemRef queryAll() {
		// Returns the same static instance on every call, so comparing by identity gives the same
		// answer as equals for this constant.
		return PartnerItemRef.QUERY_ALL;
	}

	/** Constant standing for the default partner item. */
	static PartnerItemRef partnerItemDefaultRef() {
		return PartnerItemRef.DEFAULT_ITEM;
	}

	/**
	 * parentRef may be null, as its annotation allows, and its type Ref lets any kind of reference
	 * be passed as the parent.
	 */
	@NotNull Promise<PartnerItemRef> newPartnerItem(String initialName, @Nullable Ref parentRef);

	@NotNull Promise<PartnerGroupRef> newPartnerGroup(String initialName, @Nullable Ref parentRef);

	@NotNull Promise<FolderRef> newFolder(String initialName, @Nullable Ref parentRef);

	@NotNull ObservePromise<RTree<NamedRef>> partnerTree();

	@NotNull Promise<IList<? extends NamedRef>> getChildrenListToSort(@NotNull NamedRef ref);

	@NotNull Promise<Void> orderChildren(@NotNull NamedRef ref, @NotNull IIntList newOrder);

	@NotNull Promise<Void> delete(@NotNull Ref ref);

	@NotNull Promise<Void> changeName(@NotNull Ref ref, @NotNull String name);

	@NotNull Promise<Void> paste(@NotNull Ref target, @NotNull Ref source, @NotNull PasteType pasteType);

	Promise<IList<PartnerItemRef>> partnerItemRefList();

	Promise<Partner> lookupPartner(PartnerRef reference);
}
