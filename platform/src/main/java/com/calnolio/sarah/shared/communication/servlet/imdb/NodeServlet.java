package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.text.Name;
import ln.modeling.node.NodeID;

/**
 * Nodes of the trees.
 */
@Servlet(4017)
public interface NodeServlet extends PackagedResponseServlet {

	@Read @MethodKey(40144)
	NavigationPoint[] readNavigationPointPath(long objectID) throws ServerAccessException;

	/** A new node of the type with the name below the node; returns its object ID. */
	@Create @MethodKey(40178)
	long createNode(long parentObjectID, NodeID nodeID, Name name) throws ServerAccessException;
}
