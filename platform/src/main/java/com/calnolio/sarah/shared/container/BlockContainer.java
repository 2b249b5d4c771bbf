package com.calnolio.sarah.shared.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A block of children that stay together when the children of an element are sorted or moved on
 * the client: the object IDs of its members, in order.
 */
public final class BlockContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<Long> objectIDs;

	public BlockContainer(@NotNull List<Long> objectIDs) {
		this.objectIDs = new ArrayList<>(objectIDs);
	}

	@NotNull
	public List<Long> getObjectIDs() {
		return Collections.unmodifiableList(objectIDs);
	}

	/** The object IDs of the members, in order (same as getObjectIDs). */
	@NotNull
	public List<Long> getBlockElements() {
		return getObjectIDs();
	}

	/** The object ID of the first member. */
	public Long getFirst() {
		return objectIDs.get(0);
	}

	/** The object ID of the last member. */
	public Long getLast() {
		return objectIDs.get(objectIDs.size() - 1);
	}

	public boolean contains(long objectID) {
		return objectIDs.contains(objectID);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlockContainer && ((BlockContainer) o).objectIDs.equals(objectIDs);
	}

	@Override
	public int hashCode() {
		return objectIDs.hashCode();
	}

	@Override
	public String toString() {
		return "Block" + objectIDs;
	}
}
