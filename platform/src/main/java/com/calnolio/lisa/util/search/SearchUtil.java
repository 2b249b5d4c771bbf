package com.calnolio.lisa.util.search;

import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.lisa.util.SearchContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the elements of a structure.
 */
public final class SearchUtil {

	private SearchUtil() {
	}

	/**
	 * The next element (in the context's direction from its pivot) whose name or text matches; the
	 * context's parameter says which part of the model is searched, not the element.
	 *
	 * @return null if no element qualifies
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	public static <T> T search(@NotNull SearchContext context, @NotNull SearchElementStructureManager structure) {
		return (T) structure.search(context);
	}

	/**
	 * The next node of the structure (walked depth first from its roots) that matches the
	 * context: after the start node (or pivot) in the context's direction, wrapping around at the
	 * end; a new search includes the start node itself. Without a start node the walk begins at
	 * the first (or, backwards, the last) node.
	 *
	 * @return null if no node matches
	 */
	@Nullable
	public static <T> T search(@NotNull SearchContext context, @NotNull SearchStructureManager<T> structure) {
		java.util.List<T> nodes = new java.util.ArrayList<>();
		for (T root : structure.getRootNodes()) {
			collect(structure, root, nodes);
		}
		int count = nodes.size();
		if (count == 0) {
			return null;
		}
		Object start = context.getStartNode() != null ? context.getStartNode() : context.getPivotNode();
		int startIndex = start == null ? -1 : nodes.indexOf(start);
		boolean backwards = context.getSearchDirection() == SearchContext.SearchDirection.PREVIOUS;
		for (int k = 0; k < count; k++) {
			int index;
			if (startIndex < 0) {
				index = backwards ? count - 1 - k : k;
			} else {
				int offset = context.getSearchDirection() == SearchContext.SearchDirection.NEW ? k : k + 1;
				index = Math.floorMod(backwards ? startIndex - offset : startIndex + offset, count);
			}
			T node = nodes.get(index);
			if (structure.match(context, node)) {
				return node;
			}
		}
		return null;
	}

	private static <T> void collect(@NotNull SearchStructureManager<T> structure, @NotNull T node, @NotNull java.util.List<T> nodes) {
		nodes.add(node);
		java.util.List<T> children = structure.getChildren(node);
		if (children != null) {
			for (T child : children) {
				collect(structure, child, nodes);
			}
		}
	}
}
