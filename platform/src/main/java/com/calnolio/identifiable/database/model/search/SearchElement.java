package com.calnolio.identifiable.database.model.search;

import java.util.List;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.NamedElement;
import com.calnolio.lisa.util.SearchContext;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a searched structure: it has a parent and children and tells whether it matches.
 */
public interface SearchElement extends NamedElement {

	SearchElement getParent();

	/** The children; a leaf has none, which is the default. */
	@NotNull
	default List<? extends SearchElement> getChildren() {
		return java.util.Collections.emptyList();
	}

	/** By default an identifiable matches where its name holds the searched text. */
	default boolean match(@NotNull SearchContext searchContext) {
		return this instanceof Identifiable && searchContext.found(((Identifiable) this).getNameAsString());
	}
}
