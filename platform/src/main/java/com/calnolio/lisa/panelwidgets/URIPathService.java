package com.calnolio.lisa.panelwidgets;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the URI path of an object for panels that show or link objects by path.
 */
public interface URIPathService {

	/** URIPath.NIL when there is none. */
	@NotNull
	URIPath retrieveURIPathForOID(long objectID);
}
