/*
 * Asynchronous operations on the adjustment level tree; each method returns a Promise, and the
 * tree itself is exposed as an observable promise of named refs.
 */
package com.calnolio.fi_api.adjustment_level;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.PasteType;
import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * Access to the adjustment level tree: creating, renaming, moving, ordering, deleting and looking up adjustment levels and groups.
 */
public interface AdjustmentLevelElementApi {

	@NotNull ObservePromise<RTree<NamedRef>> adjustmentLevelElementTree();

	/**
	 * Only the parent and name are given; the promise yields the ref of the created level.
	 */
	Promise<AdjustmentLevelRef> newAdjustmentLevel(@NotNull Ref parentRef, @NotNull String name);

	/**
	 * The new group receives its child adjustment levels at creation, together with the parent it
	 * is placed under.
	 */
	Promise<AdjustmentLevelGroupRef> newAdjustmentLevelGroup(@NotNull Ref parentRef, @NotNull String name, @NotNull RList<AdjustmentLevelRef> children);

	Promise<Void> delete(@NotNull NamedRef item);

	Promise<IList<IList<? extends NamedRef>>> getSortableChildrenLists(@NotNull NamedRef parent);

	Promise<Void> orderChildren(@NotNull NamedRef parent, @NotNull IList<IIntList> newIndices);

	@NotNull Promise<Void> changeName(@NotNull Ref item, @NotNull String newName);

	Promise<Void> paste(@NotNull Ref source, @NotNull Ref targetFolder, @NotNull PasteType mode);

	/**
	 * Resolves either kind of element, because the ref type is the common base of level and group
	 * refs and the result is their common base class.
	 */
	Promise<AdjustmentLevelElement> lookupAdjustmentLevelElement(AdjustmentLevelElementRef ref);
}
