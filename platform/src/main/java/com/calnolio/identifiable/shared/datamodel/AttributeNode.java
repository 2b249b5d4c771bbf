package com.calnolio.identifiable.shared.datamodel;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * An attribute in the tree of attributes: its key, its value type and whether it is the name in
 * a model language.
 */
public class AttributeNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String key;
	private final byte type;
	private final boolean modelLocale;

	public AttributeNode(long objectID, NameData nameData, String delegateClass, URIPath uriPath, @NotNull String key, byte type,
			boolean modelLocale) {
		super(objectID, nameData, delegateClass, uriPath);
		this.key = key;
		this.type = type;
		this.modelLocale = modelLocale;
	}

	@NotNull
	public String getKey() {
		return key;
	}

	public byte getType() {
		return type;
	}

	public boolean isModelLocale() {
		return modelLocale;
	}
}
