package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.List;

import ln.base_data.Data;

/**
 * The full text index of the model: finds the objects whose indexed fields contain a text.
 */
@Servlet(4031)
public interface FullTextSearchServlet extends PackagedResponseServlet {

	/**
	 * The objects readable by the user whose given fields contain the text, best first.
	 *
	 * @param fieldNames the names of the {@link com.calnolio.lisa.widgets.selectionsearch.Fields} to look in
	 * @param types      the kinds of objects to find; null for all
	 */
	@Read @MethodKey(40173)
	List<DefaultSearchResult> readSearchResults(String text, List<String> fieldNames, List<Data> types, int max)
			throws ServerAccessException;
}
