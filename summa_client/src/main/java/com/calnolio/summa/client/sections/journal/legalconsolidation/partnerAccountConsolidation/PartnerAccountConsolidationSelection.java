/*
 * Keeps the selection and the shown combination of the partner account consolidation section
 * across tree rebuilds. Selected paths are stored as PartnerAccountConsolidationEntryKey values,
 * not paths, and are turned back into paths of a given view model on request. Nodes that no longer
 * exist drop out at that point. The shown combination is set through update and read through
 * several getters that all return the same field.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;

import javax.swing.tree.TreePath;

import ln.base_util.Util;

final class PartnerAccountConsolidationSelection extends PartnerAccountConsolidationContext {
    private PartnerAccountConsolidationEntryKey selectedKey;
    private final List<PartnerAccountConsolidationEntryKey> selectedKeys = new ArrayList<>();
    private ConsolidationBECombinationContainer combinationContainer;

    PartnerAccountConsolidationSelection(DPSectionModel sectionModel) {
        super(sectionModel);
    }

    /**
     * Returns true only when the new container differs from the current one by Util.equals, which
     * tells the caller to refresh. An equal container leaves the field untouched.
     */
    public boolean update(ConsolidationBECombinationContainer container) {
        if (!Util.equals(container, this.combinationContainer)) {
            this.combinationContainer = container;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setSelectedTreePath(TreePath path) {
        // A path that gives no key, such as a null path, clears the single selection.
        this.selectedKey = PartnerAccountConsolidationEntryKey.fromPath(path);
    }

    @Override
    public boolean isValidNodeSelected() {
        // A valid selection also needs a combination set through update.
        return super.isValidNodeSelected() && combinationContainer != null;
    }

    @Override
    void setSelectedPaths(TreePath[] paths) {
        // Replaces the previous multi-selection instead of merging into it. Paths that give no key
        // are left out.
        this.selectedKeys.clear();
        for (TreePath path : paths) {
            PartnerAccountConsolidationEntryKey key = PartnerAccountConsolidationEntryKey.fromPath(path);
            if (key != null) {
                this.selectedKeys.add(key);
            }
        }
    }

    @Override
    TreePath[] getSelectedTreePaths(AbstractLNTreeTableViewModel viewModel) {
        List<TreePath> paths = new ArrayList<>();
        for (PartnerAccountConsolidationEntryKey key : this.selectedKeys) {
            TreePath path = key.findPath(viewModel);
            if (path != null) {
                paths.add(path);
            }
        }
        return paths.toArray(new TreePath[paths.size()]);
    }

    @Override
    TreePath getSelectedTreePath(AbstractLNTreeTableViewModel viewModel) {
        return this.selectedKey == null ? null : this.selectedKey.findPath(viewModel);
    }

    ConsolidationBECombinationContainer getCombinationContainer() {
        return combinationContainer;
    }

    /** The combination shown (same as getSelectedCombination). */
    ConsolidationBECombinationContainer getContainer2() {
        return combinationContainer;
    }

    /** The combination shown, as set by update; null before. */
    ConsolidationBECombinationContainer getSelectedCombination() {
        return combinationContainer;
    }

    List<ConsolidationBECombinationContainer> getCombinations() {
        return getCombinationList();
    }

    boolean isDeferredTaxEnabled() {
        return usesDeferredTaxes();
    }

    Data getTitle() {
        return getName();
    }

    /**
     * The values of the selected combination were changed in place: the section counts as changed
     * and the listeners of the combination list are told.
     */
    void recalculate() {
        getModel().propHasChanged().set(true);
        fireCombinationListChanged();
    }
}
