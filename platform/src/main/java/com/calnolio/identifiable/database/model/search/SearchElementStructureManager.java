package com.calnolio.identifiable.database.model.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.calnolio.lisa.util.SearchContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The searched structure: a main root and further roots, walked depth first in this order.
 */
public class SearchElementStructureManager {

	private final List<SearchElement> roots = new ArrayList<>();

	public SearchElementStructureManager(@NotNull SearchElement root, SearchElement... additionalRoots) {
		roots.add(root);
		roots.addAll(Arrays.asList(additionalRoots));
	}

	public List<SearchElement> getRoots() {
		return Collections.unmodifiableList(roots);
	}

	/** All elements, each root followed by its descendants, depth first. */
	public List<SearchElement> getAllElements() {
		List<SearchElement> result = new ArrayList<>();
		for (SearchElement root : roots) {
			collect(root, result);
		}
		return result;
	}

	private static void collect(SearchElement element, List<SearchElement> result) {
		result.add(element);
		for (SearchElement child : element.getChildren()) {
			collect(child, result);
		}
	}

	/**
	 * The first matching element after (NEXT, NEW) or before (PREVIOUS) the pivot node of the
	 * context, wrapping around; without a pivot the search starts at the first element.
	 */
	@Nullable
	public SearchElement search(@NotNull SearchContext context) {
		List<SearchElement> elements = getAllElements();
		int size = elements.size();
		if (size == 0) {
			return null;
		}
		int pivot = elements.indexOf(context.getPivotNode());
		boolean backwards = context.getSearchDirection() == SearchContext.SearchDirection.PREVIOUS;
		int start = pivot < 0 ? (backwards ? size - 1 : 0) : pivot + (backwards ? -1 : 1);
		for (int i = 0; i < size; i++) {
			int index = Math.floorMod(backwards ? start - i : start + i, size);
			SearchElement element = elements.get(index);
			if (element.match(context)) {
				return element;
			}
		}
		return null;
	}
}
