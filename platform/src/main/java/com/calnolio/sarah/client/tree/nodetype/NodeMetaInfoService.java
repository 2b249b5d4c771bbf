package com.calnolio.sarah.client.tree.nodetype;

import java.util.Map;

import ln.modeling.node.NodeID;

/**
 * Contributes the meta information of a module's node types; found by the ServiceLoader.
 */
public interface NodeMetaInfoService {

	/** The name space of the node types this service describes. */
	String getNameSpace();

	Map<NodeID, NodeMetaInfo> getNodeMetaInfos();
}
