package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.NodeServlet;

import ln.base_data.i18n.UIText;

/**
 * Nodes of the trees: the path of navigation points leading to a node.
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
}
