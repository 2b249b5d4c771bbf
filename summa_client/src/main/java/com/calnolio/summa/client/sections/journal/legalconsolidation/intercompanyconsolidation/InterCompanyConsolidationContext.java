/*
 * Keeps the inter-company consolidation detail panel's model properties and its data container in
 * step. The container lives in the model's "container" property, and the model's periods, time
 * level, financial area, valuation level and monthly flag are compared with it. hasChanged reports
 * a difference, and applyModelChange writes the model's value into the container, clearing the
 * stored values where needed. Copies of the base and target entry lists and the decimal digits
 * serve as the last applied state for both checks. Tree selections are held as TreePathCache
 * objects so they can be looked up again in a rebuilt view model.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.QuoteConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_util.Util;

/**
 * Detail panel context for the inter-company consolidation business event.
 */
final class InterCompanyConsolidationContext extends LegalConsolidationBEContext<InterCompanyConsolidationBEDataContainer> {

    /**
     * Copies of the container's entry lists taken in applyModelChange; null until its first call,
     * so the first hasChanged reports a change whenever the container's lists are non-null.
     */
    private List<QuoteConsolidationValueEntryContainer> targetEntries;
    private List<ProfitCenterHolderEntryContainer> baseEntries;

    /**
     * Only stored and returned here; the context itself never reads it.
     */
    private boolean pending = false;
    /**
     * True only while refreshFromModel fires its event, so listeners can tell a refresh from a
     * user edit through isRefreshing.
     */
    private boolean refreshing;

    /**
     * Entries whose TreePathCache.fromTreePath returned null are left out, so this may hold fewer
     * entries than were selected.
     */
    private final List<TreePathCache> treePathCaches = new ArrayList<>();
    private TreePathCache selectedPathCache;

    InterCompanyConsolidationContext(DPSectionModel model) {
        super(model);
        addVisibleColumnType(ColumnType.BASEQUOTA);
    }

    @Override
    public Period[] getPeriods() {
        return getContainer().getPeriods();
    }

    @Override
    public InterCompanyConsolidationBEDataContainer getContainer() {
        return (InterCompanyConsolidationBEDataContainer) getModel().get("container");
    }

    @Override
    public IdentifiableView getBaseValuationLevel() {
        return getContainer().getBaseValuationLevel();
    }

    @Override
    public Object getColumnLabel(int columnIndex) {
        // The account column shows no header label; every other column takes the parent's label.
        if (getColumnType(columnIndex) == ColumnType.ACCOUNT) {
            return null;
        }
        return super.getColumnLabel(columnIndex);
    }

    @Override
    protected ConsolidationMainType getConsolidationMainType() {
        return getContainer().getConsolidationMainType();
    }

    void notifyContainerChanged() {
        getModel().firePropertyChange("container");
    }

    /**
     * Entry-list and decimal-digit differences count whatever the property is, while each model
     * field is compared only when it is the named property. For example, with property
     * "timeLevel", differing periods give false unless a list or the digits also differ.
     */
    boolean hasChanged(String property) {
        InterCompanyConsolidationBEDataContainer container = getContainer();

        if (!Util.equals(container.getBaseEntryContainerList(), baseEntries) ||
                !Util.equals(container.getTargetEntryContainerList(), targetEntries) ||
                getDecimalDigits() != getTransactionCurrency().getDecimalDigits()) {
            return true;
        }

        if ("baseValuationLevel".equals(property) &&
                !Util.equals(getModel().get("baseValuationLevel"), getContainer().getBaseValuationLevel())) {
            return true;
        }
        if ("financialArea".equals(property) &&
                !Util.equals(getModel().get("financialArea"), getContainer().getFinancialAreaIdentifiable())) {
            return true;
        }
        if ("timeLevel".equals(property) &&
                !Util.equals(getModel().get("timeLevel"), getContainer().getTimeLevel())) {
            return true;
        }
        if ("periods".equals(property) &&
                !Util.equals(getModel().get("periods"), container.getPeriods())) {
            return true;
        }
        if ("consolidateEveryMonth".equals(property) &&
                !Util.equals(getModel().get("consolidateEveryMonth"), container.isConsolidateEveryMonth())) {
            return true;
        }

        return false;
    }

    /**
     * Each named property that differs from the container is written into it, most after
     * clearValues so stale figures for the old settings are dropped. The snapshots and digits are
     * then brought up to date, so a following hasChanged with an unchanged model returns false.
     */
    void applyModelChange(String property) {
        InterCompanyConsolidationBEDataContainer container = getContainer();

        // Periods are compared on every call, whatever the property: any mismatch drops the period
        // cache, but the container only takes the new periods, whose values are read anew, when
        // "periods" itself changed.
        if (!Util.equals(getModel().get("periods"), container.getPeriods())) {
            clearPeriodCache();
            if ("periods".equals(property)) {
                container.clearValues();
                container.setPeriods((Period[]) getModel().get("periods"));
            }
        }

        if ("consolidateEveryMonth".equals(property) &&
                !Util.equals(getModel().get("consolidateEveryMonth"), container.isConsolidateEveryMonth())) {
            // The monthly flag drops only the period cache; the container's stored values are
            // kept.
            clearPeriodCache();
            container.setConsolidateEveryMonth((Boolean) getModel().get("consolidateEveryMonth"));
        }

        if ("financialArea".equals(property) &&
                !Util.equals(getModel().get("financialArea"), container.getFinancialAreaIdentifiable())) {
            container.clearValues();
            // setBasicData is given the container's own time level and name, so only the financial
            // area is replaced.
            container.setBasicData(container.getTimeLevel(), (FinancialAreaTreeDataNode) getModel().get("financialArea"),
                    container.getName());
        }
        if ("timeLevel".equals(property) &&
                !Util.equals(getModel().get("timeLevel"), container.getTimeLevel())) {
            container.clearValues();
            container.setTimeLevel((IdentifiableView) getModel().get("timeLevel"));
        }
        if ("baseValuationLevel".equals(property) &&
                !Util.equals(container.getBaseValuationLevel(), getModel().get("baseValuationLevel"))) {
            container.clearValues();
            container.setBaseValuationLevel((IdentifiableView) getModel().get("baseValuationLevel"));
        }
        if (!Util.equals(container.getBaseEntryContainerList(), baseEntries) ||
                !Util.equals(container.getTargetEntryContainerList(), targetEntries)) {
            // Copies rather than references: otherwise an in-place edit of the container's lists
            // would also change the snapshot and never show up as a difference.
            baseEntries = new ArrayList<>(container.getBaseEntryContainerList());
            targetEntries = new ArrayList<>(container.getTargetEntryContainerList());
        }
        setDecimalDigits(getTransactionCurrency().getDecimalDigits());
    }

    void refreshFromModel() {
        refreshing = true;
        // Read before firing, because listeners reacting to the "container" event may set the
        // flag.
        boolean changed = getModel().propHasChanged().isTrue();

        notifyContainerChanged();

        // If the model was clean before the refresh, it is made clean again, so a refresh does not
        // leave it marked as changed; a flag already true is left as it is.
        if (!changed) {
            getModel().propHasChanged().set(false);
        }
        refreshing = false;
    }

    boolean isRefreshing() {
        return refreshing;
    }

    void setSelectedPath(TreePath selectedPath) {
        selectedPathCache = TreePathCache.fromTreePath(selectedPath);
    }

    TreePath getSelectedPath(AbstractLNTreeTableViewModel viewModel) {
        // Returns null when nothing was stored or when the cached path cannot be found in the
        // given view model.
        return selectedPathCache == null ? null : selectedPathCache.findPath(viewModel);
    }

    /**
     * Replaces the whole previous selection rather than adding to it.
     */
    void setSelectedPaths(TreePath[] treePaths) {
        treePathCaches.clear();
        for (TreePath path : treePaths) {
            TreePathCache cache = TreePathCache.fromTreePath(path);
            if (cache != null) {
                treePathCaches.add(cache);
            }
        }
    }

    TreePath[] getSelectedPaths(AbstractLNTreeTableViewModel viewModel) {
        List<TreePath> treePathList = new ArrayList<>();
        for (TreePathCache cache : treePathCaches) {
            // Paths no longer found in the view model are dropped, so the result can be shorter
            // than the stored selection, or empty.
            TreePath path = cache.findPath(viewModel);
            if (path != null) {
                treePathList.add(path);
            }
        }
        return treePathList.toArray(new TreePath[treePathList.size()]);
    }

    List<QuoteConsolidationValueEntryContainer> getTargetEntries() {
        return targetEntries;
    }

    List<ProfitCenterHolderEntryContainer> getBaseEntries() {
        return baseEntries;
    }

    boolean isPending() {
        return pending;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    TransactionCurrencyTreeDataNode getTransactionCurrency() {
        // Also used by applyModelChange to take the decimal digits.
        return (TransactionCurrencyTreeDataNode) getModel().get("transactionCurrency");
    }
}
