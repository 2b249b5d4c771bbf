/*
 * Loads an import context XML string, takes every "Company" element out of "Companies" and indexes
 * it by the name found in its serialized "value". An empty "Companies" element then replaces the
 * original one. Callers add back chosen companies with addCompany, in the order they want them,
 * and getModifiedString serializes the result. For example, with companies A and B, calling
 * addCompany("B") yields XML whose Companies element holds only B.
 */
package com.calnolio.summa.shared.parsers.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_util.LNStringTokenizer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ImportContextXmlAccess {

	private static final String SEPARATOR = "_&_P_&_";

	private static final String CRLF_PLACEHOLDER = "\\_CRLF_INNER_PROPERTY_\\";

	/**
	 * If two companies have the same name, the later one replaces the earlier in this map.
	 */
	private final Map<String, LNElement> companiesByName = new HashMap<String, LNElement>();

	private final LNElement root;

	public ImportContextXmlAccess(String xmlString) throws IOException {

		root = XMLUtil.transformStringToXMLElement(xmlString);

		LNElement companiesEl = root.getChild("Companies");

		if (companiesEl != null) {
			for (LNElement companyEl : (List<LNElement>) (List) companiesEl.getChildren("Company")) {
				companiesByName.put(extractName(XMLUtil.getString(companyEl, "value")), companyEl);
				// Detached so that the element can be reattached later under the new Companies
				// element.
				companyEl.detach();
			}

			root.removeChild(companiesEl);
			root.addChild(new LNElement("Companies"));
		}

		root.detach();

	}

	/**
	 * Fails if the context had no Companies element or if the name was not indexed. The name must
	 * match the extracted name exactly, including any newlines restored from the placeholder.
	 */
	public void addCompany(String companyName) {

		LNElement companiesEl = root.getChild("Companies");

		if (companiesEl == null) {
			throw new IllegalArgumentException("Import context did not originally contain companies!");
		}

		if (!companiesByName.containsKey(companyName)) {
			throw new IllegalArgumentException("Import context did not originally contain a company '" + companyName + "'!");
		}

		LNElement companyEl = companiesByName.get(companyName);

		companiesEl.addChild(companyEl);

	}

	public String getModifiedString() {

		return XMLUtil.transformXMLElementToString(root);

	}

	/**
	 * Splits on SEPARATOR into key=value pairs and returns the value of the "name" pair. The value
	 * is everything after the first '=' with the placeholder turned back into "\n", so "id=7"
	 * SEPARATOR "name=Foo" gives "Foo". A token without '=' makes indexOf return -1 and substring
	 * throw.
	 */
	private String extractName(String serializedCompany) {

		LNStringTokenizer tokenizer = new LNStringTokenizer(serializedCompany, SEPARATOR);

		while (tokenizer.hasMoreTokens()) {
			String serializedProperty = tokenizer.nextToken();

			String name = null;
			String value = null;

			int index = serializedProperty.indexOf('=');
			name = serializedProperty.substring(0, index);

			if (name.equals("name")) {
				value = serializedProperty.substring(index + 1);
				value = value.replace(CRLF_PLACEHOLDER, "\n");
				return value;
			}

		}

		throw new IllegalStateException("Company string does not contain name!");

	}

}
