/*
 * Narrows the IC profit elimination context to one relation at a time. The relation shown is held
 * in a field that changes only through update, which reports whether it was replaced. The
 * selection and expansion memory of the parent is overridden here to use ICProfitEliminationRowKey
 * objects in place of RelationTreePathCache. The write-before-rebuild and read-after-rebuild order
 * is the same as in the parent. The regroup flags are read from the shared business event
 * container, not from the relation.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_util.Util;

final class ICProfitEliminationInStocksSingleRelationContext extends ICProfitEliminationInStocksContext {

    /**
     * Null until the first update with a non-null relation.
     */
    private ConsolidationBERelationContainer relationContainer;

    private ICProfitEliminationRowKey selectedNodePathCache;

    private final List<ICProfitEliminationRowKey> selectedNodePathCaches = new ArrayList<ICProfitEliminationRowKey>();

    ICProfitEliminationInStocksSingleRelationContext(DPSectionModel model) {
        super(model);
    }

    public boolean update(ConsolidationBERelationContainer selectedRelation) {
        // Compares with Util.equals, so passing an equal relation keeps the current object and
        // returns false. The boolean tells the caller whether anything changed.
        if (!Util.equals(selectedRelation, relationContainer)) {
            relationContainer = selectedRelation;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setSelectedTreePath(TreePath treePath) {
        // Overrides the parent so this context keeps its own row key; the parent's
        // selectedPathCache field is never set for this class.
        selectedNodePathCache = ICProfitEliminationRowKey.fromTreePath(treePath);
    }

    @Override
    void setSelectedPaths(TreePath[] selectedPaths) {
        // Cleared first, and paths that yield no row key are left out.
        selectedNodePathCaches.clear();

        for (TreePath treePath : selectedPaths) {
            ICProfitEliminationRowKey rowKey = ICProfitEliminationRowKey
                    .fromTreePath(treePath);
            if (rowKey != null) {
                selectedNodePathCaches.add(rowKey);
            }
        }
    }

    @Override
    TreePath[] getSelectedTreePaths(AbstractLNTreeTableViewModel model) {
        List<TreePath> paths = new ArrayList<TreePath>();

        for (ICProfitEliminationRowKey cache : selectedNodePathCaches) {
            // Row keys that cannot be found in the given model return null and are dropped from
            // the result.
            TreePath path = cache.findPath(model);
            if (path != null) {
                paths.add(path);
            }
        }

        return paths.toArray(new TreePath[paths.size()]);
    }

    @Override
    TreePath getSelectedTreePath(AbstractLNTreeTableViewModel model) {
        if (selectedNodePathCache == null) {
            return null;
        }

        return selectedNodePathCache.findPath(model);
    }

    ConsolidationBERelationContainer getRelationContainer() {
        return relationContainer;
    }

    boolean usesRegroupGuV() {
        // Reads from the shared container from getContainer, not from relationContainer.
        return getContainer().isUseRegroupGuV();
    }

    boolean usesRegroupBalance() {
        return getContainer().isUseRegroupBalance();
    }
}
