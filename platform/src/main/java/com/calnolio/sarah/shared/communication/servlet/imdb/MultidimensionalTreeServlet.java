package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.misc.TreeDimension;

import java.util.Map;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

/**
 * The trees that span several dimensions.
 */
@Servlet(4007)
public interface MultidimensionalTreeServlet extends PackagedResponseServlet {

	@Read @MethodKey(40120)
	Map<TreeDimension, URIPath> readDimensions(long treeObjectID) throws ServerAccessException;

	/** Creates a tree spanning the dimensions (in the order given) below the parent. */
	@Create @MethodKey(40121)
	void createMultidimensionalTree(long parentObjectID, TreeDimension[] dimensions, NameData name) throws ServerAccessException;

	/**
	 * The tree's node for the given element of each of its dimensions (by object id), created when
	 * it does not exist yet.
	 */
	@Create @MethodKey(40122)
	TreeDataNode createMultidimensionalTree(long treeObjectID, Map<TreeDimension, Long> dimensionElementIDs) throws ServerAccessException;

	/** The object id of the element of the dimension that the tree node (by object id) stands for. */
	@Read @MethodKey(40175)
	long readDimensionElement(long nodeObjectID, TreeDimension dimension) throws ServerAccessException;
}
