package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.misc.TreeDimension;

import java.util.Map;

import ln.base_data.uri.URIPath;

/**
 * The trees that span several dimensions.
 */
@Servlet(4007)
public interface MultidimensionalTreeServlet extends PackagedResponseServlet {

	@Read @MethodKey(40120)
	Map<TreeDimension, URIPath> readDimensions(long treeObjectID) throws ServerAccessException;
}
