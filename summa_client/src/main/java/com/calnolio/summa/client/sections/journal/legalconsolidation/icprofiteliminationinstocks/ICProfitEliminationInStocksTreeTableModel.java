/*
 * Builds a two-level tree for the IC profit elimination table. Under the root there is one
 * ICProfitEliminationInStocksRelationNode per relation container in the context, and each relation
 * node holds ConsolidationDefaultEntryNode children. Cells are read-only: getDataItem computes a
 * per-period balance with ProfitEliminationSaldoCalculator and lets the context format it.
 * Clicking a booking cell of an entry row opens an account split-up dialog, provided the user has
 * the split-up permission. reloadRelations rebuilds the relation nodes and restores expansion and
 * selection through the context's caches.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableUserInteractionEvent;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.misc.splitup.AccountValueSplitUpDialogCreator;
import com.calnolio.summa.client.sections.journal.legalconsolidation.AbstractLegalConsolidationBETreeTableModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnSupportable;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

final class ICProfitEliminationInStocksTreeTableModel
        extends
        AbstractLegalConsolidationBETreeTableModel<ICProfitEliminationInStocksContext>
        implements OptionColumnSupportHolder {

    /**
     * Filled only by reloadRelations, so it is empty until the first reload.
     */
    private final List<FormatableNode> relationNodes = new ArrayList<FormatableNode>();
    /**
     * Filled through addOptionalColumnSupportable and emptied at the start of each reload.
     */
    private final Set<OptionalColumnSupportable> optionalColumnSupportables = new HashSet<OptionalColumnSupportable>();

    public ICProfitEliminationInStocksTreeTableModel(ICProfitEliminationInStocksContext context) {
        super(context, "partnerAccountConsolidationBEColumnWidths");
    }

    @Override
    public Object getParent(Object child) {
        // Relation nodes hang directly under the root, and entry nodes carry their own parent. Any
        // other object, including the root, throws.
        if (child instanceof ICProfitEliminationInStocksRelationNode) {
            return getRoot();
        } else if (child instanceof ConsolidationDefaultEntryNode) {
            return ((ConsolidationDefaultEntryNode) child).getParent();
        } else {
            throw new IllegalStateException("snh:" + child);
        }
    }

    @Override
    public Object getChild(Object parent, int index) {
        // The root is matched by identity with modelRoot.
        if (parent == modelRoot) {
            return relationNodes.get(index);
        } else if (parent instanceof ICProfitEliminationInStocksRelationNode) {
            return ((ICProfitEliminationInStocksRelationNode) parent).getChild(index);
        } else {
            throw new IllegalStateException("snh:" + parent);
        }
    }

    @Override
    public int getChildCount(Object parent) {
        // An empty relation list in the context makes every node childless, even if relationNodes
        // still holds nodes from an earlier reload.
        if (getPanelContext().getRelationContainers().isEmpty()) {
            return 0;
        }

        if (parent == modelRoot) {
            return relationNodes.size();
        } else if (parent instanceof ICProfitEliminationInStocksRelationNode) {
            return ((ICProfitEliminationInStocksRelationNode) parent).getChildSize();
        } else {
            return 0;
        }
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (getPanelContext().getRelationContainers().isEmpty()) {
            // Returns -1 for every pair while the context has no relations.
            return -1;
        }

        if (parent == modelRoot) {
            // The child is cast without a check, so any object that is not a FormatableNode throws
            // ClassCastException.
            return relationNodes.indexOf((FormatableNode) child);
        } else if (parent instanceof ICProfitEliminationInStocksRelationNode) {
            return ((ICProfitEliminationInStocksRelationNode) parent)
                    .indexOf((ConsolidationDefaultEntryNode) child);
        } else {
            throw new IllegalStateException("snh:" + parent);
        }
    }

    @Override
    public boolean isLeaf(Object node) {
        // A relation node without entries is shown as a leaf, and so is the root when there are no
        // relations.
        return getChildCount(node) == 0;
    }

    @Override
    protected boolean setDataItem(Object row, int column, Object dataItem) {
        /* Values of this table model are not editable. */
        return false;
    }

    @Override
    public Object getDataItem(Object row, int column) {
        LegalConsolidationBEContext.ColumnType columnType = getPanelContext().getColumnType(column);

        // The column type is checked first for the account and partner columns; for the other
        // columns the row type decides.
        if (columnType == LegalConsolidationBEContext.ColumnType.ACCOUNT) {

            // The account column returns the row node itself rather than a derived value.
            return row;

        } else if (columnType == LegalConsolidationBEContext.ColumnType.LEGALENTITYPARTNER) {

            if (row instanceof ConsolidationDefaultEntryNode) {
                ConsolidationDefaultEntryNode defaultEntryRow = (ConsolidationDefaultEntryNode) row;

                // Only entry rows have a partner; every other row gets an empty string in this
                // column.
                return LegalEntityPartnerUtil.getLegalEntityPartnerOrNull(defaultEntryRow.getContainer().getLegalEntityPartnerItem());
            }
            return "";

        } else if (row instanceof ICProfitEliminationInStocksRelationNode) {

            // A relation row shows the total for the column's period, and the isTotal flag makes a
            // zero booking balance display as "ok".
            long saldo = ProfitEliminationSaldoCalculator
                    .getRelationSaldo(((ICProfitEliminationInStocksRelationNode) row)
                            .getContainer(), getPanelContext().getPeriod(column),
                    false, usesBookingLogicUntil80());
            return getPanelContext().formatSaldo(Long.valueOf(saldo),
                    columnType, true /*isTotal*/);

        } else if (row instanceof ConsolidationDefaultEntryNode) {

            // An entry row passes isTotal false, so a zero balance shows as a formatted 0.
            long saldo = ProfitEliminationSaldoCalculator
                    .getEntrySaldo(((ConsolidationDefaultEntryNode) row).getContainer(),
                            getPanelContext().getPeriod(column), usesBookingLogicUntil80());
            return getPanelContext().formatSaldo(Long.valueOf(saldo),
                    columnType, false /*isTotal*/);

        }

        // Rows of any other type give null in the balance columns.
        return null;
    }

    @Override
    public int getColumnCount() {
        return getPanelContext().getColumnCount();
    }

    @Override
    public Object getColumnLabel(int row, int column) {
        return getPanelContext().getColumnLabel(column);
    }

    @Override
    public LNTableCellType getCellType(Object node, int column) {
        return getPanelContext().getColumnType(column).getCellType();
    }

    private boolean usesBookingLogicUntil80() {
        // The same container flag is passed to both the relation and the entry saldo calculations.
        return getPanelContext().getContainer().useBookingLogicUntil80();
    }

    private boolean isBookingEntryCell(Object node, int column) {

        // Columns before the first booking column never qualify.
        if (column
                - getPanelContext().getFirstBookingColumnIndex() < 0) {
            return false;
        }

        // only every second column from the first booking column on is interactable
        if ((column
                - getPanelContext().getFirstBookingColumnIndex()) % 2 != 0) {
            return false;
        }

        // Only entry rows qualify; relation totals are not clickable.
        return node instanceof ConsolidationDefaultEntryNode;
    }

    @Override
    public boolean isSingleClickInteractable(LNTreeTableCell cell) {
        // Both the cell position and the split-up permission of the current SecurityManager must
        // hold.
        return isBookingEntryCell(cell.getNode(), cell.getColumn()) &&
                com.calnolio.permission.SecurityManager.current().hasPermission(
                SummaPermissions.AccountPermissions.SHOW_ACCOUNT_SPLITUP_PERMISSION);
    }

    @Override
    public void userInteracted(LNTreeTableUserInteractionEvent event) {
        LNTreeTableCell interactedCell = event.getTreeTableContext().getInteractedCell();

        // Re-checks that the cell is interactable and reacts only to an event of type 3.
        if (isSingleClickInteractable(interactedCell)
                && event.getType() == 3) {

            // The cast holds because isSingleClickInteractable only accepts
            // ConsolidationDefaultEntryNode rows.
            ConsolidationDefaultEntryNode defaultEntryRow = (ConsolidationDefaultEntryNode) interactedCell.getNode();
            DisplayCurrencyTreeDataNode displayCurrency =
                    CurrencyClientUtil.findDisplayCurrency(getPanelContext().getTransactionCurrency().getDisplayCurrencyOID());
            // The dialog takes the account from the entry, consolidation unit 1 from the parent
            // relation's container, and the period of the clicked column, together with the
            // panel's time level and base valuation level.
            AccountValueSplitUpDialogCreator.showDialog(getPanelContext()
                            .getDetailPanelContext()
                            .getUiContainer(), getPanelContext().getDetailPanelContext(),
                    getPanelContext().getClarkAppFrameViewConfig(),
                    defaultEntryRow.getContainer().getAccount(),
                    ((ICProfitEliminationInStocksRelationNode) defaultEntryRow.getParent())
                            .getContainer().getConsolidationUnit1(), getPanelContext().getTimeLevel(),
                    getPanelContext().getBaseValuationLevel(),
                    CurrencyClientUtil.findAllTransactionCurrenciesPlaceholder(), 
                    displayCurrency,
                    DimensionAccess.getInstance().findQueryLegalEntityPartner(),
                    getPanelContext().getPeriod(interactedCell.getColumn()));
        }
    }

    @NotNull
    @Override
    public Data getToolTip(LNTreeTableCell cell, boolean showTooltip) {
        // Interactable cells get a fixed text; all other cells fall back to the superclass
        // tooltip.
        if (isSingleClickInteractable(cell)) {
            return (Data) UIText.DE("Belege anzeigen");
        }
        return super.getToolTip(cell, showTooltip);
    }

    @Override
    public Iterator<OptionalColumnSupportable> getOptionalColumnSupportableIterator() {
        return optionalColumnSupportables.iterator();
    }

    @Override
    public void addOptionalColumnSupportable(OptionalColumnSupportable optColSupport) {
        optionalColumnSupportables.add(optColSupport);
    }

    List<FormatableNode> getRelationNodes() {
        // The view is read-only and reflects later reloads, because unmodifiableList wraps the
        // live list.
        return Collections.unmodifiableList(relationNodes);
    }

    void reloadRelations() {
        // Selection, column and expanded paths are saved into the context before the nodes are
        // replaced, because the old node objects disappear on reload.
        getPanelContext().setSelectedTreePath(expandedNodesController.getSelectedNode());
        getPanelContext().setSelectedColumn(expandedNodesController.getSelectedColumn());
        getPanelContext().setSelectedPaths(expandedNodesController.getExpandedNodes());

        optionalColumnSupportables.clear();
        relationNodes.clear();
        if (hasRelations()) {
            // Creates one node per relation container, in the context's list order.
            for (ConsolidationBERelationContainer relationContainer : getPanelContext().getRelationContainers()) {
                relationNodes.add(new ICProfitEliminationInStocksRelationNode(
                        relationContainer, this));
            }
        }

        // The tree is reset before expansion is restored, so the saved paths are resolved against
        // the new nodes.
        fireTreeTableTotalReset();


        // Saved paths that cannot be found in the rebuilt model are dropped by the context.
        expandedNodesController.setExpandedNodes(getPanelContext().getSelectedTreePaths(this));

        TreePath selectedNode = getPanelContext().getSelectedTreePath(this);
        // The selection is restored only if the saved node still exists.
        if (selectedNode != null) {
            expandedNodesController.setSelectedNode(
                    selectedNode, getPanelContext().getSelectedColumn());
        }
    }

    boolean hasRelations() {
        return !getPanelContext().getRelationContainers().isEmpty();
    }

}
