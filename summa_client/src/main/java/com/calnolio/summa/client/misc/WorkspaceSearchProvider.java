/*
 * Search provider for the workspace view model. It offers one "search in" option for descriptions
 * and no further search options. isSearchDescription follows that option's enabled state. The
 * search manager also matches workspace element nodes on the description text of their section
 * class, when the search context asks for descriptions.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.widgets.search.DefaultSearchOption;
import com.calnolio.lisa.widgets.search.SearchOption;
import com.calnolio.sarah.client.view.ViewModelSearchProvider;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class WorkspaceSearchProvider extends ViewModelSearchProvider {
    private final DefaultSearchOption descriptionOption = new DefaultSearchOption((Data) UIText.DE("Beschreibung"), true);

    public WorkspaceSearchProvider(DefaultExplorerDetailSection section) {
        super(section);
    }

    @Override
    protected List<SearchOption> getSearchInOptions() {
        // The description option is the only entry, and it is the same instance whose state
        // isSearchDescription reads.
        return Collections.<SearchOption>singletonList(descriptionOption);
    }

    @Override
    protected List<SearchOption> getSearchOptions() {
        return Collections.emptyList();
    }

    @Override
    protected ViewModelSearchProvider.ViewModelSearchManager createSearchStructureManager(ExplorerViewModel viewModel) {
        return new WorkspaceSearchManager(viewModel);
    }

    @Override
    protected boolean isSearchDescription() {
        // The enabled state is read on every call, so toggling the option affects the next search.
        return descriptionOption.isEnabled();
    }

    private static class WorkspaceSearchManager extends ViewModelSearchProvider.ViewModelSearchManager {

        private WorkspaceSearchManager(ExplorerViewModel viewModel) {
            super(viewModel);
        }

        @Override
        public boolean match(SearchContext ctx, Object node) {
            if (node instanceof WorkspaceElementTreeDataNode) {
                WorkspaceElementTreeDataNode wsNode = (WorkspaceElementTreeDataNode) node;
                // The base match is tried first. The section class description is checked only
                // when that fails and the context enables description search.
                return super.match(ctx, node) || (ctx.isSearchDescription() &&
                        ctx.found(wsNode.getSectionClass().getDescription().getText()));
            } else {
                // Nodes other than workspace elements are matched by the base rules alone.
                return super.match(ctx, node);
            }
        }
    }
}
