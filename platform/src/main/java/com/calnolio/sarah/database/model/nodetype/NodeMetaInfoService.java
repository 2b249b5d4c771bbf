package com.calnolio.sarah.database.model.nodetype;

import java.util.Map;

import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;

/**
 * A service (found with the ServiceLoader) that tells the node types of one namespace.
 */
public interface NodeMetaInfoService {

	@NotNull
	String getNameSpace();

	/** Whether the node types apply to one database only rather than to every model. */
	default boolean isDatabaseSpecific() {
		return false;
	}

	@NotNull
	Map<NodeID, NodeMetaInfo> getNodeMetaInfos();
}
