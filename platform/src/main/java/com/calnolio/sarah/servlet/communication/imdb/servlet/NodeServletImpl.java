package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.NodeServlet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.modeling.node.NodeID;

/**
 * Nodes of the trees: the path of navigation points leading to a node, and new nodes.
 */
public class NodeServletImpl extends AbstractIMDBServlet implements NodeServlet {

	/** The navigation points from the top of the node's path down to the node (see Node#getNavigationPath). */
	@Override
	public NavigationPoint[] readNavigationPointPath(long objectID) throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findReadable(objectID);
		if (!(identifiable instanceof Node)) {
			throw new ServerAccessException(UIText.DE("Das Element ist kein Knoten einer Verzeichnisstruktur."));
		}
		return ((Node) identifiable).getNavigationPath();
	}

	/**
	 * A new node of the type, made as its meta information makes it, with the name below the node. Needs write access
	 * to the parent, the licence module of the type and its feature preview.
	 */
	@Override
	public long createNode(long parentObjectID, NodeID nodeID, Name name) throws ServerAccessException {
		Identifiable parent = ServletObjects.findWritable(parentObjectID);
		if (!(parent instanceof Node)) {
			throw new ServerAccessException(UIText.DE("Das Element ist kein Knoten einer Verzeichnisstruktur."));
		}
		if (name == null || name.isNIL()) {
			throw new ServerAccessException(UIText.DE("Bitte geben Sie einen Namen an."));
		}
		NodeMetaInfo metaInfo = NodeMetaInfo.nodeMetaInfoExists(nodeID) ? NodeMetaInfo.getNodeMetaInfo(nodeID) : null;
		if (metaInfo == null || !metaInfo.isCreatable()) {
			throw new ServerAccessException(UIText.DE("Elemente dieser Art können nicht angelegt werden."));
		}
		if (!LicenseController.getInstance().getLicense().hasModule(metaInfo.getLicenseModule())
				|| metaInfo.getFeaturePreviewKey() != null && !metaInfo.getFeaturePreviewKey().isActivated()) {
			throw new ServerAccessException(UIText.DE("Elemente dieser Art sind nicht lizenziert."));
		}
		try {
			Node node = metaInfo.createNode();
			node.setName((NameData) NameAndAttributes.valueOf(name));
			((Node) parent).addChild(node);
			return node.getObjectID();
		} catch (IllegalUserActionException e) {
			throw ServletObjects.refusal(e);
		}
	}
}
