/*
 * Searches the multi-dimensional explorer of a financial position section. The two search-in
 * options limit matches to positions, to accounts, or to both, whether a node is a tree node
 * itself or a reference wrapper around one. Other view nodes match by the base rules. The search
 * never descends below an account, and a hit is reported at its nearest account ancestor. The
 * filters offered depend on the current explorer root, the hide configuration, a permission and
 * the account show type.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.widgets.search.DefaultSearchOption;
import com.calnolio.lisa.widgets.search.SearchFilter;
import com.calnolio.lisa.widgets.search.SearchOption;
import com.calnolio.sarah.client.view.ViewModelSearchProvider;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class FinancialPositionModelSearchProvider extends ViewModelSearchProvider {

    /**
     * PositionSearchManager reads both options. With neither enabled, no tree node and no
     * reference-wrapped node can match.
     */
    private final SearchOption positionOption = new DefaultSearchOption((Data) UIText.DE("Positionen"), false);
    private final SearchOption accountOption = new DefaultSearchOption((Data) UIText.DE("Konten"), false);

    FinancialPositionModelSearchProvider(DefaultExplorerDetailSection aSection) {
        super(aSection);
    }

    @Override
    protected List<SearchOption> getSearchInOptions() {
        return Arrays.asList(positionOption, accountOption);
    }

    @Override
    protected List<SearchOption> getSearchOptions() {
        return Collections.emptyList();
    }

    @Override
    protected List<SearchFilter> getSearchFilters() {
        List<SearchFilter> result = new ArrayList<SearchFilter>();
        // This filter is offered only when the explorer shows a subtree, meaning its root has a
        // parent path.
        if (getSection().getExplorer().getViewModel().getRootParentPath() != null) {
            result.add(new EntireHierarchyFilter());
        }
        ClarkAppFrameViewConfig viewConfig = getViewConfig();
        HideElementsConfiguration hideElementsConfiguration = viewConfig
                .getHideElementsConfiguration();
        if (hideElementsConfiguration.isActive()) {
            result.add(new ZeroValuesFilter());
        }
        // The accounts filter needs both the permission and an account show type of 2 or 5.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS)) {
            // only add if its valid in the current context
            if ((viewConfig.getAccountShowType() == 2)
                    || (viewConfig.getAccountShowType() == 5)) {
                result.add(new ShowAccountsFilter(viewConfig));
            }
        }
        return result;
    }
    
    @Override
    protected ViewModelSearchManager createSearchStructureManager(ExplorerViewModel aModel) {
        return new PositionSearchManager(aModel);
    }
    
    private class PositionSearchManager extends ViewModelSearchManager {

        private PositionSearchManager(ExplorerViewModel aModel) {
            super(aModel);
        }

        @Override
        public boolean match(SearchContext aContext, Object aNode) {
            // Each searched node must be a MultiDimNode; the match is decided by the type of its
            // view node.
            DimNode viewNode = ((MultiDimNode) aNode).getViewNode();            
            if(viewNode instanceof TreeDataNode) {
                if(positionOption.isEnabled() && viewNode instanceof PositionTreeDataNode) {
                    return super.match(aContext, aNode);
                }
                if(accountOption.isEnabled() && viewNode instanceof AccountTreeDataNode) {
                    return super.match(aContext, aNode);
                }                
                // A tree node of another kind, or one whose option is disabled, never matches.
                return false;
            }
            else if (viewNode instanceof ReferencePositionWrapper){
                IdentifiableView wrapped = ((ReferencePositionWrapper)viewNode).getIdentifiableView();
                if(positionOption.isEnabled() && wrapped instanceof PositionTreeDataNode) {
                    return super.match(aContext, aNode);
                }
                if(accountOption.isEnabled() && wrapped instanceof AccountTreeDataNode) {
                    return super.match(aContext, aNode);
                }                
                return false;
            } else {
                // Nodes that are neither tree nodes nor reference wrappers match by the base
                // rules, whatever the options say.
                return super.match(aContext, aNode);
            }
        }

        @Override
        public List<Object> getChildren(Object aNode) {
            // Account nodes are treated as leaves, so nodes below an account are never searched.
            if(isAccountNode(((MultiDimNode) aNode).getViewNode())) {
                // do not search deeper than the accounts
                return Collections.emptyList();
            }
            return super.getChildren(aNode);
        }
        
    }
    
    // a match is promoted to its nearest ancestor that is an account node, if there is one
    @Override
    protected Object findPivotNode(Object node) {
        MultiDimNode mdNode = (MultiDimNode) node;
        MultiDimNode parent = mdNode.getParent();
        
        // The walk starts at the parent. A hit on position P below account A is reported as A,
        // while a hit on A itself, or one with no account above it, stays where it is.
        while (parent != null) {
            if (isAccountNode(parent.getViewNode())) {                
                return parent;
            }
            parent = parent.getParent();
        }

        return mdNode;

    }
    
    private ClarkAppFrameViewConfig getViewConfig() {
        return (ClarkAppFrameViewConfig) getSection().getUIContext().getAppFrameViewConfig();
    }

    private static boolean isAccountNode(DimNode aNode) {
        // Counts both an account tree node and a reference wrapper around one.
        if(aNode instanceof AccountTreeDataNode) return true;
        if(aNode instanceof ReferencePositionWrapper && ((ReferencePositionWrapper)aNode).getIdentifiableView() instanceof AccountTreeDataNode) return true;
        return false;
    }

    private class EntireHierarchyFilter extends SearchFilter {

        private EntireHierarchyFilter() {
            super((Data) UIText.DE("Gesamte Hierarchie anzeigen"));
        }

        @Override
        public void applyFilter() {
            Explorer explorer;
            // When enabled, the explorer root is reset to the model root; disabling does not
            // restore the earlier root.
            if (this.isEnabled()) {
                explorer = getSection().getExplorer();
                explorer.setRoot(explorer.getModelRoot());
            }
        }
    }

    // update dummy filter which does not affect the explorer but updates the viewconfig
    private class ZeroValuesFilter extends SearchFilter {

        private ZeroValuesFilter() {
            super((Data) UIText.DE("Alle Zeilen und Spalten mit Nullwerten einblenden"));
        }

        @Override
        public void applyFilter() {
            // When enabled, all hide filters in the view config are turned off; disabling does not
            // bring back the previous configuration.
            if(isEnabled()) {
                ClarkAppFrameViewConfig viewConfig = (ClarkAppFrameViewConfig) getSection().getUIContext().getAppFrameViewConfig();
                viewConfig.setHideElementsConfiguration(HideElementsConfiguration.ALL_FILTERS_DEACTIVATED);
            }
        }
    }
    
}
