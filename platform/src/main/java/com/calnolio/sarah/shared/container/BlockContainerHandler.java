package com.calnolio.sarah.shared.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The blocks the children of an element form, in the children's order.
 */
public final class BlockContainerHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<BlockContainer> blockContainers;

	public BlockContainerHandler(@NotNull List<BlockContainer> blockContainers) {
		this.blockContainers = new ArrayList<>(blockContainers);
	}

	@NotNull
	public List<BlockContainer> getBlockContainers() {
		return Collections.unmodifiableList(blockContainers);
	}

	/** Same as getBlockContainers. */
	@NotNull
	public List<BlockContainer> getBlockContainerList() {
		return getBlockContainers();
	}

	/** Same as getBlockContainer: the block of the child with the object ID; null if it is in none. */
	@Nullable
	public BlockContainer getBlockContainerElements(long objectID) {
		return getBlockContainer(objectID);
	}

	/** Whether no block has more than one member. */
	public boolean areOnlySingleBlocks() {
		for (BlockContainer block : blockContainers) {
			if (block.getObjectIDs().size() > 1) {
				return false;
			}
		}
		return true;
	}

	/** The block the child with the object ID belongs to; null if it is in none. */
	@Nullable
	public BlockContainer getBlockContainer(long objectID) {
		for (BlockContainer block : blockContainers) {
			if (block.contains(objectID)) {
				return block;
			}
		}
		return null;
	}
}
