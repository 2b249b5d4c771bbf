package com.calnolio.sarah.database.model.nodetype;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.calnolio.lisa.application.preview.FeaturePreviewKey;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.shared.misc.TreeDimension;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the server knows of a node type: its ID, name, symbol, licence module and the
 * dimensions of the trees it may stand in, and how its nodes are made. The node types are those
 * of all NodeMetaInfoService services.
 */
public abstract class NodeMetaInfo {

	private static volatile Map<NodeID, NodeMetaInfo> registry;

	@NotNull
	public abstract NodeID getNodeId();

	/** The name of the node type. */
	@NotNull
	public abstract UIName getTypeName();

	@NotNull
	public abstract Symbol getSymbol();

	@NotNull
	public abstract LicenseModule getLicenseModule();

	/** The dimensions a multidimensional tree needs to hold nodes of this type (empty: any tree). */
	@NotNull
	public abstract List<TreeDimension> getTreeDimensions();

	/** The preview the type belongs to; null for a released type. */
	@Nullable
	public abstract FeaturePreviewKey getFeaturePreviewKey();

	/** Whether nodes of this type can be made by the user (have a creator). */
	public abstract boolean isCreatable();

	/** A new node of this type. */
	@NotNull
	public abstract Node createNode();

	/** A node of this type read from its XML element. */
	@NotNull
	public abstract Node createNode(@NotNull LNElement element);

	/**
	 * @throws IllegalArgumentException if no service knows the node type
	 */
	@NotNull
	public static NodeMetaInfo getNodeMetaInfo(@NotNull NodeID nodeID) {
		NodeMetaInfo info = getRegistry().get(nodeID);
		if (info == null) {
			throw new IllegalArgumentException("unknown node type " + nodeID);
		}
		return info;
	}

	public static boolean nodeMetaInfoExists(@NotNull NodeID nodeID) {
		return getRegistry().containsKey(nodeID);
	}

	private static Map<NodeID, NodeMetaInfo> getRegistry() {
		Map<NodeID, NodeMetaInfo> current = registry;
		if (current == null) {
			synchronized (NodeMetaInfo.class) {
				current = registry;
				if (current == null) {
					current = new HashMap<>();
					for (NodeMetaInfoService service : ServiceLoader.load(NodeMetaInfoService.class, NodeMetaInfo.class.getClassLoader())) {
						current.putAll(service.getNodeMetaInfos());
					}
					registry = current;
				}
			}
		}
		return current;
	}

	@Override
	public String toString() {
		return "NodeMetaInfo[" + getNodeId() + "]";
	}
}
