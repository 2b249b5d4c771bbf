package com.calnolio.lisa.olap.xmla;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A Discover request: the schema rowset asked for and its restrictions.
 */
public class XMLADiscoverRequest extends XMLARequest {

	@NotNull
	private final String requestType;
	private final Map<String, String> restrictions = new LinkedHashMap<>();

	/**
	 * The Discover element of a received request.
	 */
	public XMLADiscoverRequest(@NotNull LNElement element) {
		super(element);
		LNElement type = child(element, "RequestType");
		this.requestType = type == null ? "" : type.getText().trim();
		LNElement restrictionList = child(child(element, "Restrictions"), "RestrictionList");
		if (restrictionList != null) {
			for (LNElement restriction : restrictionList.getChildren()) {
				restrictions.put(restriction.getName(), restriction.getText());
			}
		}
	}

	/**
	 * A request of the rowset without restrictions, e.g. for a schema rowset query in MDX.
	 */
	public XMLADiscoverRequest(@NotNull String requestType) {
		this(createElement(requestType));
	}

	private static LNElement createElement(String requestType) {
		LNElement discover = new LNElement("Discover", XMLAConstants.XMLA_NAMESPACE);
		discover.addChild(new LNElement("RequestType", XMLAConstants.XMLA_NAMESPACE).setText(requestType));
		return discover;
	}

	@NotNull
	public String getRequestType() {
		return requestType;
	}

	/**
	 * The restrictions by name.
	 */
	@NotNull
	public Map<String, String> getRestrictions() {
		return Collections.unmodifiableMap(restrictions);
	}
}
