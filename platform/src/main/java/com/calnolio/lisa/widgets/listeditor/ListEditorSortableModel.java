package com.calnolio.lisa.widgets.listeditor;

import java.util.Comparator;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * A list editor model whose rows can be sorted: once, or kept sorted by a row comparator.
 */
public interface ListEditorSortableModel<T> extends ListEditorModel {

	/** Sorts the rows once by the comparator. */
	void sortRows(Comparator<T> comparator);

	/** Sorts the rows once by the row comparator. */
	default void sortRows() {
		Comparator<T> comparator = getRowComparator();
		if (comparator != null) {
			sortRows(comparator);
		}
	}

	/** Whether the rows are in the order of the row comparator. */
	boolean isSorted();

	@Nullable
	Comparator<T> getRowComparator();

	void setRowComparator(@Nullable Comparator<T> rowComparator);

	/** What rows are compared by when no row comparator is set. */
	void setKeyExtractor(@Nullable Function<T, ?> keyExtractor);
}
