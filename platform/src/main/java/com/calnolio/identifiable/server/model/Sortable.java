package com.calnolio.identifiable.server.model;

import java.util.List;
import com.calnolio.identifiable.database.model.Identifiable;

/**
 * An element whose children the user can put in order, or have sorted by name.
 */
public interface Sortable<T extends Identifiable> {

	/** The children in their present order. */
	List<T> getSortableChildren();

	/** Puts the children in the given order; returns whether the order changed. */
	boolean sort(List<T> sortedChildren);

	boolean isSortAlphabetically();

	void setSortAlphabetically(boolean sortAlphabetically);
}
