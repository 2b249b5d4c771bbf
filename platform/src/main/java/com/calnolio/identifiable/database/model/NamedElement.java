package com.calnolio.identifiable.database.model;

import calnolio.api.rest.Resource;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * An element with a name shown to users. Identifiables and resources share these defaults (identifiables override
 * getName), so types that are both inherit one getName_2.
 */
public interface NamedElement {

	/**
	 * The name shown to users; a resource that is no identifiable shows its path segment.
	 *
	 * @throws IllegalStateException if the element is no resource and names itself in no other way
	 */
	@NotNull
	default Name getName() {
		if (this instanceof Resource) {
			return Name.safeValueOf(((Resource) this).getPathSegment().stringValue());
		}
		throw new IllegalStateException("no name for " + this);
	}

	/** The name of the workspace the element is found in, shown with search results; by default its own name. */
	@NotNull
	default NameData getWorkspaceName() {
		return this instanceof Identifiable ? ((Identifiable) this).getNameData() : Name.NIL;
	}

	/** Same as {@link #getName()}. */
	@NotNull
	default Name getName_2() {
		return getName();
	}
}
