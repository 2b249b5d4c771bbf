package com.calnolio.sarah.server.model.util;

import com.calnolio.lisa.util.SearchContext;

/**
 * Model-specific part of the search: where a search with the given parameter starts.
 */
public interface ModelSearchHandler {

	/** The object ID of the element the search starts at. */
	long getSearchStartOID(SearchContext.SearchParameter searchParam);
}
