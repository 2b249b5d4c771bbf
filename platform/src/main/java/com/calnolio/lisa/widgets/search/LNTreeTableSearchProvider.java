/*
 * Searches a tree table by first flattening its nodes into a list, a parent before its children,
 * starting at the model root and following the translator's children. It then walks that list from
 * the last hit in the chosen direction, wrapping around at the ends. A node matches when the text
 * shown in the configured column contains the search string, or when its description does, if the
 * translator supports descriptions and that option is on. The first match has its path from the
 * root built through getParent; the parent path is expanded if asked, and the hit is selected.
 */
package com.calnolio.lisa.widgets.search;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the nodes of a tree table for the text shown in one column (and, if the translator offers them, in their
 * descriptions); a hit is expanded to and selected.
 */
public class LNTreeTableSearchProvider<T> extends SearchProvider {

	/** Walks the nodes the search goes through. */
	public interface ParentChildTranslator<T> {
		@Nullable
		T getParent(T node);

		List<? extends T> getChildren(LNTreeTable table, T node);

		default boolean supportsDescriptions() {
			return false;
		}

		@Nullable
		String getDescription(T node);
	}

	private final LNTreeTable treeTable;
	private final int column;
	private final ParentChildTranslator<T> translator;
	private final DefaultSearchOption matchCase = new DefaultSearchOption(UIText.DE("Groß-/Kleinschreibung beachten"), false);
	private final DefaultSearchOption inDescriptions;
	private final boolean expandToHit;

	public LNTreeTableSearchProvider(UIContext uiContext, @NotNull LNTreeTable treeTable, int column,
			@NotNull ParentChildTranslator<T> translator, boolean searchDescriptions, boolean expandToHit) {
		super(uiContext);
		this.treeTable = treeTable;
		this.column = column;
		this.translator = translator;
		this.expandToHit = expandToHit;
		this.inDescriptions = new DefaultSearchOption(UIText.DE("In Beschreibungen suchen"), searchDescriptions);
	}

	@Override
	protected List<? extends SearchOption> getSearchInOptions() {
		return translator.supportsDescriptions() ? List.of(inDescriptions) : Collections.emptyList();
	}

	@Override
	protected List<? extends SearchOption> getSearchOptions() {
		return List.of(matchCase);
	}

	@Override
	protected List<? extends SearchFilter> getSearchFilters() {
		return Collections.emptyList();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Object executeSearch(SearchContext.SearchDirection direction) {
		List<T> nodes = new ArrayList<>();
		collect((T) treeTable.getModel().getRoot(), nodes);
		if (nodes.isEmpty()) {
			return null;
		}
		// A new search starts before index 0. Next and previous start at the last hit's index, or
		// at -1 when that hit is null or no longer in the list.
		int start = direction == SearchContext.SearchDirection.NEW ? -1 : nodes.indexOf(getLastResult());
		int step = direction == SearchContext.SearchDirection.PREVIOUS ? -1 : 1;
		// Searching backwards with no start point begins past the end: with 5 nodes, the first
		// index tried is floorMod(5 - 1, 5) = 4, the last node.
		if (start < 0 && step < 0) {
			start = nodes.size();
		}
		// Each node is tried at most once, and floorMod wraps the index. For example, with the
		// last hit at 4 of 5, next tries 0, 1, 2, 3 and finally 4 itself, so a lone match is found
		// again.
		for (int i = 1; i <= nodes.size(); i++) {
			int index = Math.floorMod(start + step * i, nodes.size());
			T node = nodes.get(index);
			if (matches(node)) {
				select(node);
				return node;
			}
		}
		return null;
	}

	/**
	 * Recursion puts each node before its children; a null root leaves the list empty, and the
	 * search then returns null.
	 */
	private void collect(@Nullable T node, List<T> nodes) {
		if (node == null) {
			return;
		}
		nodes.add(node);
		for (T child : translator.getChildren(treeTable, node)) {
			collect(child, nodes);
		}
	}

	private boolean matches(T node) {
		Object item = treeTable.getModel().getDataItem(node, column);
		// Data values are formatted as the user sees them, and other values go through
		// String.valueOf; a null cell gives null, which matches nothing.
		String text = item instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data<?>) item)
				: item == null ? null : String.valueOf(item);
		if (contains(text)) {
			return true;
		}
		return translator.supportsDescriptions() && inDescriptions.isEnabled() && contains(translator.getDescription(node));
	}

	private boolean contains(@Nullable String text) {
		if (text == null) {
			return false;
		}
		String search = getSearchString();
		// Without match case, both sides are lower-cased with the root locale, so matching doesn't
		// depend on the user's locale.
		return matchCase.isEnabled() ? text.contains(search)
				: text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
	}

	private void select(T node) {
		List<Object> path = new ArrayList<>();
		// The path runs from the hit up to a node whose parent is null; inserting at index 0 puts
		// the root first, as TreePath expects.
		for (T n = node; n != null; n = translator.getParent(n)) {
			path.add(0, n);
		}
		TreePath treePath = new TreePath(path.toArray());
		// Only the parent path is expanded, so the hit becomes visible without its own children
		// opening; a hit at the root has no parent path.
		if (expandToHit && treePath.getParentPath() != null) {
			treeTable.expand(treePath.getParentPath());
		}
		treeTable.getSelectionModel().setSelection(new LNTreeTableSelection(treePath, column), true, false);
	}
}
