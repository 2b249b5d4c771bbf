package com.calnolio.sarah.database.model.attribute.rqlsearch;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.InvalidDataException;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What model elements to look for by name and attribute values: the name searched for (none for
 * any name), the attribute values the elements must have and, optionally, the class of the
 * elements.
 */
public final class NameAndAttributesSearchRequest {

	private Name name = Name.NIL;
	private Map<String, Data<?>> attributes = Collections.emptyMap();
	private AttributesSearchMode mode = AttributesSearchMode.PART_OF;
	@Nullable
	private Class<?> clazz;

	private NameAndAttributesSearchRequest() {
	}

	/** A request for all elements; it is narrowed by the setters. */
	@NotNull
	public static NameAndAttributesSearchRequest create() {
		return new NameAndAttributesSearchRequest();
	}

	/**
	 * Searches for the name (where it is not NIL) and the attribute values of the given data.
	 *
	 * @throws InvalidDataException if the data is NIL
	 */
	public void setNameAndAttributes(@NotNull NameAndAttributes nameAndAttributes, @NotNull AttributesSearchMode mode)
			throws InvalidDataException {
		if (nameAndAttributes.isNIL()) {
			throw new InvalidDataException("no name and attributes to search for");
		}
		this.name = nameAndAttributes.getGlobalName();
		this.attributes = new LinkedHashMap<>(nameAndAttributes.getAttributes());
		this.mode = mode;
	}

	/** Only elements of the class (or its subclasses) are found; null for elements of any class. */
	public void setClazz(@Nullable Class<?> clazz) {
		this.clazz = clazz;
	}

	@NotNull
	public Name getName() {
		return name;
	}

	@NotNull
	public Map<String, Data<?>> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	@NotNull
	public AttributesSearchMode getMode() {
		return mode;
	}

	@Nullable
	public Class<?> getClazz() {
		return clazz;
	}
}
