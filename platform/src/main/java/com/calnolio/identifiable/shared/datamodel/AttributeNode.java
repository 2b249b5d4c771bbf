package com.calnolio.identifiable.shared.datamodel;

import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.util.EnumSet;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * An attribute in the tree of attributes: its key, its value type, whether it is the name in
 * a model language, and the dimensions whose elements it applies to.
 */
public class AttributeNode extends TreeDataNode {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String key;
	private final byte type;
	private final boolean modelLocale;
	@NotNull
	private final EnumSet<AttributableDimensionType> dimensions;

	public AttributeNode(long objectID, NameData nameData, String delegateClass, URIPath uriPath, @NotNull String key, byte type,
			boolean modelLocale, @NotNull Set<AttributableDimensionType> dimensions) {
		super(objectID, nameData, delegateClass, uriPath);
		this.key = key;
		this.type = type;
		this.modelLocale = modelLocale;
		this.dimensions = dimensions.isEmpty() ? EnumSet.noneOf(AttributableDimensionType.class) : EnumSet.copyOf(dimensions);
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

	public boolean isAssignedTo(@NotNull AttributableDimensionType dimension) {
		return dimensions.contains(dimension);
	}
}
