/*
 * On each search, walks the explorer's view model into a flat list in preorder, then scans that
 * list round from a start index for the first node whose name the search context finds, and
 * selects its path in the explorer. A new search starts at the selected node (through
 * findPivotNode) or at the top; next and previous start one step after or before the last result.
 * The search manager comes from a protected factory method, so subclasses may change how children
 * are listed and what matches.
 */
package com.calnolio.sarah.client.view;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.widgets.search.SearchFilter;
import com.calnolio.lisa.widgets.search.SearchOption;
import com.calnolio.lisa.widgets.search.SearchProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the nodes an explorer shows, in the order of the tree, and selects the hit. Next and
 * previous go round the tree.
 */
public class ViewModelSearchProvider extends SearchProvider {

	/** Walks the tree of a view model and decides which nodes match. */
	public static class ViewModelSearchManager {

		@NotNull
		private final ExplorerViewModel viewModel;

		public ViewModelSearchManager(@NotNull ExplorerViewModel viewModel) {
			this.viewModel = viewModel;
		}

		@NotNull
		public ExplorerViewModel getViewModel() {
			return viewModel;
		}

		@NotNull
		public List<Object> getChildren(Object node) {
			// Children come from the view model, not from the nodes, so only what the explorer
			// shows is searched.
			List<Object> children = new ArrayList<>();
			int count = viewModel.getChildCount(node);
			for (int i = 0; i < count; i++) {
				children.add(viewModel.getChild(node, i));
			}
			return children;
		}

		/** Whether the node's name contains the text searched for. */
		public boolean match(@NotNull SearchContext context, Object node) {
			String name = node instanceof IdentifiableView ? ((IdentifiableView) node).getName() : String.valueOf(node);
			return context.found(name);
		}
	}

	@NotNull
	private final DefaultExplorerDetailSection section;

	public ViewModelSearchProvider(@NotNull DefaultExplorerDetailSection section) {
		super(section.getUIContext());
		this.section = section;
	}

	@NotNull
	public DefaultExplorerDetailSection getSection() {
		return section;
	}

	@Override
	protected List<SearchOption> getSearchInOptions() {
		// By default there are no search-in options, options or filters.
		return new ArrayList<>();
	}

	@Override
	protected List<SearchOption> getSearchOptions() {
		return new ArrayList<>();
	}

	@Override
	protected List<SearchFilter> getSearchFilters() {
		return new ArrayList<>();
	}

	/** Whether descriptions are searched too. */
	protected boolean isSearchDescription() {
		return false;
	}

	@NotNull
	protected ViewModelSearchManager createSearchStructureManager(@NotNull ExplorerViewModel viewModel) {
		return new ViewModelSearchManager(viewModel);
	}

	/** The node a new search starts from for the selected node. */
	@Nullable
	protected Object findPivotNode(@NotNull Object node) {
		// By default the selected node itself.
		return node;
	}

	@Nullable
	@Override
	protected Object executeSearch(SearchContext.SearchDirection searchDirection) {
		Explorer explorer = section.getExplorer();
		ExplorerViewModel viewModel = explorer.getViewModel();
		if (viewModel == null) {
			return null;
		}
		ViewModelSearchManager manager = createSearchStructureManager(viewModel);
		List<Object> nodes = new ArrayList<>();
		collect(manager, viewModel.getRoot(), nodes);
		if (nodes.isEmpty()) {
			return null;
		}
		Object current = explorer.getCurrentExplorerNode(); // none while no row is chosen
		// For NEW the pivot is the selected node; for next and previous it is the last result,
		// which may be null or no longer in the list.
		Object pivot = searchDirection == SearchContext.SearchDirection.NEW ? (current == null ? null : findPivotNode(current)) : getLastResult();
		setPivotNode(pivot);
		SearchContext context = new SearchContext(getSearchString(), pivot, isSearchDescription(), searchDirection);
		// -1 when there is no pivot or the pivot is not in the list.
		int start = pivot == null ? -1 : nodes.indexOf(pivot);
		int size = nodes.size();
		boolean backwards = searchDirection == SearchContext.SearchDirection.PREVIOUS;
		// With 5 nodes and the pivot at 2, NEW starts at 2 so the selected node itself can match,
		// NEXT starts at 3 and PREVIOUS at 1; NEW with no pivot starts at 0.
		int first = searchDirection == SearchContext.SearchDirection.NEW ? Math.max(start, 0) : start + (backwards ? -1 : 1);
		for (int i = 0; i < size; i++) {
			// floorMod keeps the index in 0..size-1 for negative values too, so the scan wraps:
			// backwards from 1 with 5 nodes visits 1, 0, 4, 3, 2, and each node is checked once.
			int index = Math.floorMod(backwards ? first - i : first + i, size);
			Object node = nodes.get(index);
			if (manager.match(context, node)) {
				explorer.setCurrentExplorerNode(viewModel.getPath(node), 0);
				return node;
			}
		}
		// No node matched; the selection is left as it was.
		return null;
	}

	private static void collect(ViewModelSearchManager manager, Object node, List<Object> nodes) {
		// A null root gives an empty list, so the search returns null.
		if (node == null) {
			return;
		}
		nodes.add(node);
		// Recursion goes as deep as the tree.
		for (Object child : manager.getChildren(node)) {
			collect(manager, child, nodes);
		}
	}
}
