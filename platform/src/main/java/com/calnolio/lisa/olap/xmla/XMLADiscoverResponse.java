package com.calnolio.lisa.olap.xmla;

import org.jetbrains.annotations.NotNull;

/**
 * The response to a Discover request.
 */
public class XMLADiscoverResponse extends XMLAResponse {

	public XMLADiscoverResponse(@NotNull XMLADiscoverRequest request) {
		super(request);
	}
}
