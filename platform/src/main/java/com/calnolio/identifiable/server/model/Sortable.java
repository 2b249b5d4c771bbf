package com.calnolio.identifiable.server.model;

import java.util.List;

/**
 * An element whose children the user can put in order, or have sorted by name.
 */
public interface Sortable<T> {

	/** The children in their present order. */
	List<T> getSortableChildren();

	/** Puts the children in the given order; returns whether the order changed. */
	boolean sort(List<T> sortedChildren);

	boolean isSortAlphabetically();

	void setSortAlphabetically(boolean sortAlphabetically);
}
