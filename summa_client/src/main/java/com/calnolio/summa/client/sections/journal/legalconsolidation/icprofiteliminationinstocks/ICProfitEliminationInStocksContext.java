/*
 * Holds the view state of the IC profit elimination panel. Periods, container, name, relation list
 * and the update flag are read from the DPSectionModel by string key. The selected node and the
 * expanded paths are kept as RelationTreePathCache objects, so they can be found again after the
 * tree model rebuilds its nodes. The expected order is to call setSelectedTreePath and
 * setSelectedPaths before a rebuild, then getSelectedTreePath and getSelectedTreePaths with the
 * new model. formatSaldo turns a signed balance into either an unsigned amount or a debit/credit
 * code, depending on the column.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * Context representation for IC profit elimination in stocks.
 *
 */
class ICProfitEliminationInStocksContext
        extends
        LegalConsolidationBEContext<ICProfitEliminationInStocksBEDataContainer> {

    /**
     * Single remembered selection, replaced on each setSelectedTreePath call; it may be null,
     * which getSelectedTreePath answers with null.
     */
    private RelationTreePathCache selectedPathCache;
    /**
     * Remembered expanded paths, refilled by setSelectedPaths and read back by
     * getSelectedTreePaths.
     */
    private final List<RelationTreePathCache> selectedPathCaches = new ArrayList<RelationTreePathCache>();

    public ICProfitEliminationInStocksContext(DPSectionModel model) {
        super(model);
    }

    @Override
    public Period[] getPeriods() {
        // Casts whatever is stored under "periods", so the model must hold a Period array there.
        return  (Period[]) getModel().get("periods");
    }

    @Override
    public ICProfitEliminationInStocksBEDataContainer getContainer() {
        return (ICProfitEliminationInStocksBEDataContainer) getModel().get("container");
    }

    @Override
    public IdentifiableView getBaseValuationLevel() {
        return getContainer().getBaseValuationLevel();
    }

    public TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return getContainer().getTransactionCurrency();
    }

    public void setSelectedTreePath(TreePath treePath) {
        // Stores a cache rather than the TreePath, because the path's node objects do not survive
        // a rebuild of the tree model.
        selectedPathCache = RelationTreePathCache.fromTreePath(treePath);
    }

    @Override
    public boolean isValidNodeSelected() {
        // Depends only on the relation list and the update flag, not on which node is actually
        // selected.
        if (hasNoRelations() || isUserMustUpdateBE()) {
            return false;
        }

        return true;
    }

    void setSelectedPaths(TreePath[] selectedPaths) {
        // Cleared first so paths from an earlier call are not kept when fewer paths are passed
        // now.
        selectedPathCaches.clear();
        for (TreePath treePath : selectedPaths) {
            RelationTreePathCache cache = RelationTreePathCache.fromTreePath(treePath);
            // Paths that fromTreePath cannot turn into a cache are left out.
            if (cache != null) {
                selectedPathCaches.add(cache);
            }
        }
    }

    TreePath[] getSelectedTreePaths(AbstractLNTreeTableViewModel model) {
        List<TreePath> paths = new ArrayList<TreePath>();

        for (RelationTreePathCache cache : selectedPathCaches) {
            // Each cache resolves itself against the given model, and paths that no longer exist
            // come back null and are skipped. The returned array can therefore be shorter than the
            // list saved before.
            TreePath path = cache.findTreePath(model);
            if (path != null) {
                paths.add(path);
            }
        }

        return paths.toArray(new TreePath[paths.size()]);
    }

    TreePath getSelectedTreePath(AbstractLNTreeTableViewModel model) {
        if (selectedPathCache == null) {
            return null;
        }

        return selectedPathCache.findTreePath(model);
    }

    @Override
    protected ConsolidationMainType getConsolidationMainType() {
        return ConsolidationMainType.IC_PROFIT_ELIMINATION;
    }

    Data getName() {
        // Accepts a Data value as is, maps null to Text.NIL, and wraps any other object's
        // toString, for example a String "A" becomes Text.safeValueOf("A").
        Object name = getModel().get("name");
        if (name instanceof Data) {
            return (Data) name;
        } else if (name == null) {
            return (Data) Text.NIL;
        } else {
            return (Data) Text.safeValueOf(name.toString());
        }
    }

    List<ConsolidationBERelationContainer> getRelationContainers() {
        return (List<ConsolidationBERelationContainer>) getModel().get("relationsList");
    }

    boolean isUserMustUpdateBE() {
        // Unboxes the Boolean stored under "userMustUpdateBE".
        return (Boolean) getModel().get("userMustUpdateBE");
    }

    boolean hasNoRelations() {
        // Reads the same "relationsList" key as getRelationContainers, so it answers for the list
        // the tree model iterates.
        List<ConsolidationBERelationContainer> relationContainers = (List<ConsolidationBERelationContainer>)getModel().get("relationsList");
        return relationContainers.isEmpty();
    }

    void fireRelationsChanged() {
        // Only notifies listeners of the "relationsList" key; the stored list itself is not
        // touched here.
        getModel().firePropertyChange("relationsList");
    }

    /**
     * @return <code>true</code> iff deferred taxes are used in this context.
     */
    boolean usesDeferredTaxes() {
        return getContainer().isUseDeferredTaxes();
    }

    Object formatSaldo(Long saldo, ColumnType columnType, boolean isTotal) {
        // Booking columns show the magnitude only, because the sign is shown in the debit/credit
        // column: -1500 becomes FormattedNumber(1500, ...). A zero balance becomes "ok" on a total
        // row and a formatted 0 on any other row.
        if (columnType == ColumnType.BOOKING) {
            if (saldo.longValue() == 0) {
                if (isTotal) {
                    return "ok";
                }
            }
            return new FormattedNumber(Math.abs(saldo.longValue()), getDecimalDigits(), false);
        } else if (columnType == ColumnType.DEBITCREDITKEY) {
            // The sign selects the code: above zero is the locale's debit code, below zero the
            // credit code, and zero gives an empty string.
            if (saldo.longValue() == 0) {
                return "";
            } else if (saldo > 0) {
                return UILocaleManager.getUIDebitCreditCode().getDebitCode();
            } else {
                return UILocaleManager.getUIDebitCreditCode().getCreditCode();
            }
        }

        // Any column type other than BOOKING and DEBITCREDITKEY is rejected.
        throw new IllegalArgumentException("Unexpected columnType " + columnType);
    }
}
