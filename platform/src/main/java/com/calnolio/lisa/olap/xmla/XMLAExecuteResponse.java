package com.calnolio.lisa.olap.xmla;

import org.jetbrains.annotations.NotNull;

/**
 * The response to an Execute request.
 */
public class XMLAExecuteResponse extends XMLAResponse {

	public XMLAExecuteResponse(@NotNull XMLARequest request) {
		super(request);
	}
}
