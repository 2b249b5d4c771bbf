/*
 * Pairs a found element's path with its name and attributes as an immutable value. Equality and
 * hash code both use the two fields, so two results with the same path and equal name data count
 * as one entry in sets and maps.
 */
package com.calnolio.summa.database.model.nameandattributes;

import java.util.Objects;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * One search result: the path of the found element with its name and attributes.
 */
public final class ResultContainer {

	@NotNull
	private final URIPath element;
	@NotNull
	private final NameAndAttributes nameAndAttributes;

	public ResultContainer(@NotNull URIPath element, @NotNull NameAndAttributes nameAndAttributes) {
		this.element = element;
		this.nameAndAttributes = nameAndAttributes;
	}

	@NotNull
	public URIPath getElement() {
		return element;
	}

	@NotNull
	public NameAndAttributes getNameAndAttributes() {
		return nameAndAttributes;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ResultContainer)) {
			return false;
		}
		ResultContainer other = (ResultContainer) o;
		return element.equals(other.element) && nameAndAttributes.equals(other.nameAndAttributes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(element, nameAndAttributes);
	}

	@Override
	public String toString() {
		// Renders the path and the name data joined by a single space, each by its own toString.
		return element + " " + nameAndAttributes;
	}
}
