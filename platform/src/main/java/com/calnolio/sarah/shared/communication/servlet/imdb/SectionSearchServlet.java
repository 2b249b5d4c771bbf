package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

/**
 * Searches the tree of a section on the server. The hits are the object ID paths (from the root)
 * of the matching nodes, the first being the one to show for the context's pivot and direction.
 */
@Servlet(4027)
public interface SectionSearchServlet extends PackagedResponseServlet {

	@Read @MethodKey(40161)
	List<List<Long>> readSearchHits(SearchContext searchContext) throws ServerAccessException;
}
