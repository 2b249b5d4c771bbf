package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.widgets.search.DefaultSearchOption;
import com.calnolio.lisa.widgets.search.SearchFilter;
import com.calnolio.lisa.widgets.search.SearchOption;
import com.calnolio.lisa.widgets.search.SearchProvider;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.SectionSearchServlet;

import java.util.List;
import java.util.function.Supplier;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the tree of an explorer section on the server and selects the hit in the explorer.
 * The parameter provider says which part of the model the section shows.
 */
public class SectionSearchProvider extends SearchProvider {

	/** The parameter of the tree whose root has the given object ID. */
	public static class OIDSearchParameterProvider implements Supplier<SearchContext.SearchParameter> {

		private final long rootObjectID;

		public OIDSearchParameterProvider(long rootObjectID) {
			this.rootObjectID = rootObjectID;
		}

		@Override
		public SearchContext.SearchParameter get() {
			return new SearchContext.ObjectIDSearchParameter(rootObjectID);
		}
	}

	@NotNull
	private final DefaultExplorerDetailSection section;
	@NotNull
	private final Supplier<? extends SearchContext.SearchParameter> parameterProvider;
	private final DefaultSearchOption searchDescription = new DefaultSearchOption(UIText.DE("Auch in Beschreibungen suchen"), false);

	public SectionSearchProvider(@NotNull DefaultExplorerDetailSection section,
			@NotNull Supplier<? extends SearchContext.SearchParameter> parameterProvider) {
		super(section.getUIContext());
		this.section = section;
		this.parameterProvider = parameterProvider;
	}

	@Override
	protected List<? extends SearchOption> getSearchInOptions() {
		return List.of(searchDescription);
	}

	@Override
	protected List<? extends SearchOption> getSearchOptions() {
		return List.of();
	}

	@Override
	protected List<? extends SearchFilter> getSearchFilters() {
		return List.of();
	}

	@Nullable
	@Override
	protected Object executeSearch(SearchContext.SearchDirection searchDirection) {
		Explorer explorer = section.getExplorer();
		Object pivot = searchDirection == SearchContext.SearchDirection.NEW ? explorer.getCurrentExplorerNode() : getLastResult();
		setPivotNode(pivot);
		SearchContext context = new SearchContext(getSearchString(), pivot, searchDescription.isEnabled(), searchDirection,
				parameterProvider.get());
		List<List<Long>> hits;
		try {
			hits = ServletAccess.get(SectionSearchServlet.class).readSearchHits(context);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			return null;
		}
		ExplorerViewModel model = explorer.getViewModel();
		Object root = explorer.getModelRoot();
		for (List<Long> path : hits) {
			Object node = nodeAt(model, root, path);
			// - a hidden root (e.g. the journal's, above its report and its folders) holds the searched part as a child
			for (int i = 0; node == null && root != null && i < model.getChildCount(root); i++) {
				node = nodeAt(model, model.getChild(root, i), path);
			}
			if (node != null) {
				explorer.setCurrentExplorerNode(explorer.getTreePath(node), 0);
				return node;
			}
		}
		return null;
	}

	/** The node the path of object IDs leads to from the given node down, through the children the tree's model gives. */
	@Nullable
	private static Object nodeAt(ExplorerViewModel model, Object node, List<Long> path) {
		if (!(node instanceof IdentifiableView) || ((IdentifiableView) node).getObjectID() != path.get(0)) {
			return null;
		}
		Object found = path.size() == 1 ? node : null;
		for (int i = 0; found == null && i < model.getChildCount(node); i++) {
			found = nodeAt(model, model.getChild(node, i), path.subList(1, path.size()));
		}
		return found;
	}
}
