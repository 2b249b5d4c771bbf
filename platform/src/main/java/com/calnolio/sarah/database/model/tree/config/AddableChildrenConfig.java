package com.calnolio.sarah.database.model.tree.config;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import com.calnolio.sarah.database.model.tree.Node;

import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which kinds of node (by node ID) may be added as children of a node, in the order they are
 * offered.
 */
public final class AddableChildrenConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final AddableChildrenConfig EMPTY = new AddableChildrenConfig(Collections.emptyList(), null);

	private final List<NodeID> addableNodeIDs;
	private final transient Predicate<NodeID> enabled;

	/**
	 * @param enabled tells which of the addable node IDs may be added now (e.g. by license); null
	 *            enables all
	 */
	public AddableChildrenConfig(@NotNull List<NodeID> addableNodeIDs, @Nullable Predicate<NodeID> enabled) {
		this.addableNodeIDs = Collections.unmodifiableList(addableNodeIDs);
		this.enabled = enabled;
	}

	@NotNull
	public static AddableChildrenConfig empty() {
		return EMPTY;
	}

	@NotNull
	public static AddableChildrenConfig of(@NotNull NodeID... addableNodeIDs) {
		return new AddableChildrenConfig(Arrays.asList(addableNodeIDs.clone()), null);
	}

	@NotNull
	public List<NodeID> getAddableNodeIDs() {
		return addableNodeIDs;
	}

	public boolean isEmpty() {
		return addableNodeIDs.isEmpty();
	}

	public boolean isAddable(@Nullable NodeID nodeID) {
		return nodeID != null && addableNodeIDs.contains(nodeID) && (enabled == null || enabled.test(nodeID));
	}

	public boolean isAddable(@NotNull Node node) {
		return isAddable(node.getNodeID());
	}

	@Override
	public String toString() {
		return "AddableChildrenConfig" + addableNodeIDs;
	}
}
