package com.calnolio.common.dom.base.xml;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Reads the translated attributes of document nodes. A node keeps them in its child "Attributes":
 * one child "ID" per attribute (attribute "id"), holding one child "Entry" per language
 * (attributes "languageKey" and "value"). The name of a node is its attribute "label".
 */
public final class XMLTransformerUtil {

	public static final String ATTRIBUTES = "Attributes";
	public static final String LABEL = "label";

	private XMLTransformerUtil() {
	}

	/** The attributes of the node: attribute id to (language to value). */
	@NotNull
	public static Map<String, Map<String, String>> readAttributeMap(@NotNull LNElement node) {
		Map<String, Map<String, String>> result = new LinkedHashMap<>();
		LNElement attributes = node.getChild(ATTRIBUTES);
		if (attributes == null) {
			return result;
		}
		for (LNElement id : attributes.getChildren("ID")) {
			Map<String, String> values = result.computeIfAbsent(XMLUtil.getString(id, "id", ""), key -> new LinkedHashMap<>());
			for (LNElement entry : id.getChildren("Entry")) {
				values.put(XMLUtil.getString(entry, "languageKey", ""), XMLUtil.getString(entry, "value", ""));
			}
		}
		return result;
	}

	/** Writes the attributes into a child "Attributes" of the node. */
	public static void writeAttributeMap(@NotNull LNElement node, @NotNull Map<String, Map<String, String>> attributeMap) {
		LNElement attributes = new LNElement(ATTRIBUTES);
		for (Map.Entry<String, Map<String, String>> attribute : attributeMap.entrySet()) {
			LNElement id = new LNElement("ID").setAttribute("id", attribute.getKey());
			for (Map.Entry<String, String> value : attribute.getValue().entrySet()) {
				id.addChild(new LNElement("Entry").setAttribute("languageKey", value.getKey()).setAttribute("value", value.getValue()));
			}
			attributes.addChild(id);
		}
		node.addChild(attributes);
	}

	/** The name (attribute "label") of the node in the language; null if it has none there. */
	@Nullable
	public static String getNameFromAttributeMap(@NotNull LNElement node, @NotNull String language) {
		Map<String, String> labels = readAttributeMap(node).get(LABEL);
		return labels == null ? null : labels.get(language);
	}
}
