/*
 * Supplies a read-only Swing tree-table view of the intercompany profit elimination in stocks
 * bookings for one relation. rebuildNodes fills the first level from the relation container and
 * the panel container, and the tree callbacks dispatch on node type, delegating to each group
 * node's own children. getDataItem computes each amount cell at display time through
 * ProfitEliminationSaldoCalculator or DeferredTaxesCalculator, using the column's period and the
 * relation's current quote. rootChildren and optionalColumnSupportables are shared state that
 * rebuildNodes clears and refills, so the tree stays empty until rebuildNodes runs with a relation
 * container present.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.sections.journal.legalconsolidation.AbstractLegalConsolidationBETreeTableModel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationBEContext;
import com.calnolio.summa.client.sections.journal.legalconsolidation.UnsubstantialConsolidationFormatNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnSupportable;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.BookingDataDetailNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationHeaderDeferredTaxesNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ExtendedBookingDataDetailNode;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeUtil;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.DeferredTaxesCalculator;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * Tree-table model whose first level is a fixed spacer and header followed by up to four booking
 * groups; every value is derived, so nothing is editable.
 */
final class IcProfitEliminationInStocksTreeTableModel extends AbstractLegalConsolidationBETreeTableModel<ICProfitEliminationInStocksSingleRelationContext> implements OptionColumnSupportHolder {
    /**
     * Blank cell value: returned for period columns of spacer, header and group rows, and for
     * unhandled columns of detail rows.
     */
    private static final Name emptyName = Name.NIL;
    /**
     * These format nodes are shared static instances. The spacer rows before the groups are
     * created anew in rebuildNodes, so each root child occurs only once in rootChildren.
     */
    private static final UnsubstantialConsolidationFormatNode halfEmptyNode = new UnsubstantialConsolidationFormatNode(UnsubstantialConsolidationFormatNode.Type.HALF_EMPTY,
                    (NameData)emptyName);
    private static final UnsubstantialConsolidationFormatNode headerNode = new UnsubstantialConsolidationFormatNode(UnsubstantialConsolidationFormatNode.Type.HEADER,
                    (NameData)UIName.DE("Gebucht wird:"));

    /**
     * Ordered first-level rows: half-empty spacer, header, the profit share group, then an EMPTY
     * spacer and group pair for each enabled optional group. Emptied and refilled by rebuildNodes.
     */
    private final List<FormatableNode> rootChildren = new ArrayList<FormatableNode>();
    /**
     * Cleared on every rebuild and refilled only through addOptionalColumnSupportable; the group
     * nodes built in rebuildNodes receive this model as a constructor argument.
     */
    private final Set<OptionalColumnSupportable> optionalColumnSupportables = new HashSet<OptionalColumnSupportable>();

    /**
     * Standard constructor to create a new instance.
     * 
     * @param context
     *            the panel context providing access to the necessary data
     */
    public IcProfitEliminationInStocksTreeTableModel(ICProfitEliminationInStocksSingleRelationContext context) {
        // The string is the key under which the superclass keeps the column widths.
        super(context, "partnerAccountConsolidationBEColumnWidths");
    }

    /**
     * Detail nodes carry their own parent. Every other object, including the group nodes, the
     * format nodes and the root itself, is reported as a child of the root, which matches how
     * rebuildNodes places the groups.
     */
    @Override
    public Object getParent(Object child) {
        if (child instanceof ConsolidationDefaultEntryNode) {
            return ((ConsolidationDefaultEntryNode)child).getParent();
        } else if (child instanceof BookingDataDetailNode) {
            return ((BookingDataDetailNode)child).getParent();
        } else if (child instanceof ExtendedBookingDataDetailNode) {
            return ((ExtendedBookingDataDetailNode)child).getParent();
        } else if (child instanceof ConsolidationDeferredTaxesNode) {
            return ((ConsolidationDeferredTaxesNode)child).getParent();
        }

        return getRoot();
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Identity comparison against the superclass root object, not equality.
        if (parent == modelRoot) {
            return rootChildren.get(index);
        } else if (parent instanceof IncludedProfitShareNode) {
            return ((IncludedProfitShareNode)parent).getChild(index);
        } else if (parent instanceof ConsolidationHeaderDeferredTaxesNode) {
            return ((ConsolidationHeaderDeferredTaxesNode)parent).getChild(index);
        } else if (parent instanceof ProfitLossReclassificationNode) {
            return ((ProfitLossReclassificationNode)parent).getChild(index);
        } else if (parent instanceof BalanceReclassificationNode) {
            return ((BalanceReclassificationNode)parent).getChild(index);
        }

        // Format rows and detail rows have no children, and getChildCount reports 0 for them, so
        // the tree should not ask this method for their children.
        throw new IllegalStateException("snh: unable to find parent: " +
                        parent);
    }

    @Override
    public int getChildCount(Object parent) {
        // Without a relation container every node, including the root, reports no children, so the
        // whole tree appears as a single leaf.
        if (getRelationContainer() == null)
            return 0;

        if (parent == modelRoot) {
            return rootChildren.size();
        } else if (parent instanceof IncludedProfitShareNode) {
            return ((IncludedProfitShareNode)parent).getChildSize();
        } else if (parent instanceof ConsolidationHeaderDeferredTaxesNode) {
            return ((ConsolidationHeaderDeferredTaxesNode)parent).getChildSize();
        } else if (parent instanceof ProfitLossReclassificationNode) {
            return ((ProfitLossReclassificationNode)parent).getChildSize();
        } else if (parent instanceof BalanceReclassificationNode) {
            return ((BalanceReclassificationNode)parent).getChildSize();
        }

        return 0;
    }

    /**
     * Returns -1 when there is no relation container or the parent type is not handled. The child
     * is cast to the type each group stores, so a child of another type under that parent fails
     * the cast.
     */
    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (getRelationContainer() == null)
            return -1;

        if (parent.equals(modelRoot) && child instanceof FormatableNode) {
            return rootChildren.indexOf((FormatableNode)child);
        } else if (parent instanceof IncludedProfitShareNode) {
            return ((IncludedProfitShareNode)parent).indexOf((FormatableNode)child);
        }else if (parent instanceof ConsolidationHeaderDeferredTaxesNode) {
            return ((ConsolidationHeaderDeferredTaxesNode)parent).indexOf((ConsolidationDeferredTaxesNode)child);
        }else if (parent instanceof ProfitLossReclassificationNode) {
            return ((ProfitLossReclassificationNode)parent).indexOf((BookingDataDetailNode)child);
        }else if (parent instanceof BalanceReclassificationNode) {
            return ((BalanceReclassificationNode)parent).indexOf((FormatableNode)child);
        }

        return -1;
    }

    @Override
    public boolean isLeaf(Object node) {
        // A group that happens to have zero children is also drawn as a leaf.
        return getChildCount(node) == 0;
    }

    @Override
    public Object getDataItem(Object node, int column) {
        // The period is resolved only for BOOKING and DEBITCREDITKEY columns. Every branch below
        // that uses it returns earlier for all other column types, so a null period never reaches
        // a calculator.
        final LegalConsolidationBEContext.ColumnType type = getPanelContext().getColumnType(column);
        Period period = null;
        
        if (type == LegalConsolidationBEContext.ColumnType.BOOKING || type == LegalConsolidationBEContext.ColumnType.DEBITCREDITKEY) {
            period = getPanelContext().getPeriod(column);
        }

        // The account column gets the node itself, which the renderer formats as a FormatableNode.
        if (type == LegalConsolidationBEContext.ColumnType.ACCOUNT) {
            return node;
        } else if (node instanceof UnsubstantialConsolidationFormatNode) {
            switch (type) {
            case BOOKING:
            case DEBITCREDITKEY:
                return emptyName;
            default:
                return null;
            }
        } else if (node instanceof IncludedProfitShareNode || node instanceof ConsolidationHeaderDeferredTaxesNode || node instanceof ProfitLossReclassificationNode || node instanceof BalanceReclassificationNode) {
            switch (type) {
            case BOOKING:
            case DEBITCREDITKEY:
                return emptyName;
            default:
                return null;
            }
        } else if (node instanceof BookingDataDetailNode) {
            final BookingDataDetailContainer container = ((BookingDataDetailNode)node).getContainer();

            switch (type) {
            case BOOKING:
            case DEBITCREDITKEY:
                break;
            case LEGALENTITYPARTNER:
                // Legal entity partner of the booking, or the util's default when the item is
                // unset.
                return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(container.getLegalEntityPartnerItem());
            default:
                return emptyName;
            }

            // The amount comes from the relation as a whole, not from this row's container, and
            // the formula is chosen by the parent group.
            final long saldo;
            final FormatableNode parent = ((BookingDataDetailNode)node).getParent();

            if (parent instanceof IncludedProfitShareNode) {
                saldo = ProfitEliminationSaldoCalculator.getProfitAdditionsSaldo(getRelationContainer(), period, isUseBookingLogicUntil80());
            } else if (parent instanceof ProfitLossReclassificationNode) {
                // In the profit and loss reclassification group the debit row and the credit row
                // use the same calculator, told apart by this flag.
                final boolean isSollAccount = ((ProfitLossReclassificationNode)parent).isSollAccount((BookingDataDetailNode)node);
                saldo = ProfitEliminationSaldoCalculator.getRegroupGuVSaldo(getRelationContainer(), isSollAccount, period, isUseBookingLogicUntil80());
            } else {
                // Booking detail rows are expected only under the two groups above; any other
                // parent is treated as an impossible state.
                throw new IllegalStateException("snh");
            }

            return getPanelContext().formatSaldo(Long.valueOf(saldo), type, false);
        } else if (node instanceof ExtendedBookingDataDetailNode) {
            final ExtendedBookingDataDetailContainer container = ((ExtendedBookingDataDetailNode)node).getContainer();

            switch (type) {
            case BOOKING:
            case DEBITCREDITKEY:
                break;
            case LEGALENTITYPARTNER:
                return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(container.getLegalEntityPartnerItem());
            case TRANSACTIONTYPE:
                return TransactionTypeUtil.getTransactionTypeOrDefault(container.getTransactionType());
            default:
                return emptyName;
            }

            // Every extended booking row of the balance reclassification shares this regroup
            // balance amount and differs only by the clamp below.
            long saldo = ProfitEliminationSaldoCalculator.getRegroupBalanceSaldo(getRelationContainer(), period, isUseBookingLogicUntil80());

            // Worked example for saldo -1200: ONLY_NEGATIVE gives max(-1200, 0) = 0 and
            // ONLY_POSITIVE keeps -1200. For saldo 800, ONLY_NEGATIVE keeps 800 and ONLY_POSITIVE
            // gives 0. Any other setting leaves the value unchanged.
            switch (((ExtendedBookingDataDetailNode)node).getShowValues()) {
            case ONLY_NEGATIVE:
                saldo = Math.max(saldo, 0);
                break;
            case ONLY_POSITIVE:
                saldo = Math.min(saldo, 0);
            default:
                break;
            }

            return getPanelContext().formatSaldo(Long.valueOf(saldo), type, false);
        } else if (node instanceof ConsolidationDeferredTaxesNode) {
            final ConsolidationDeferredTaxesNode deferredTaxesNode = (ConsolidationDeferredTaxesNode)node;

            switch (type) {
            case BOOKING:
            case DEBITCREDITKEY:
                break;
            case LEGALENTITYPARTNER:
                return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(deferredTaxesNode.getLegalEntityPartnerItem());
            case TRANSACTIONTYPE:
                // Only balance-side deferred tax rows have a transaction type; the other row
                // leaves the cell empty.
                if (deferredTaxesNode.isBalance()) {
                    return TransactionTypeUtil.getTransactionTypeOrDefault(deferredTaxesNode.getTransactionType());
                } else {
                    return null;
                }
            default:
                return emptyName;
            }

            // A missing tax rate counts as 0.0 instead of failing on unboxing.
            final double taxRate = getRelationContainer().getTaxRateValue() == null ? 0D : getRelationContainer().getTaxRateValue().doubleValue();
            // A fresh iterator over the profit addition entries is created on each call, so
            // repeated repaints do not share iterator state. The seventh argument is true exactly
            // for rows that are not balance rows.
            long saldo = DeferredTaxesCalculator.getDeferredTaxSaldo(taxRate, getRelationContainer().getQuote(), getRelationContainer().getProfitAdditionsValue(),
                            getRelationContainer().getProfitAdditionsValueEntries().iterator(), period, false, !((ConsolidationDeferredTaxesNode)node).isBalance(), isUseBookingLogicUntil80());

            // Same clamp as for extended booking rows, e.g. -300 becomes 0 under ONLY_NEGATIVE and
            // stays -300 under ONLY_POSITIVE.
            switch (deferredTaxesNode.getShowValues()) {
            case ONLY_NEGATIVE:
                saldo = Math.max(saldo, 0);
                break;
            case ONLY_POSITIVE:
                saldo = Math.min(saldo, 0);
                break;
            default:
                break;
            }

            return getPanelContext().formatSaldo(Long.valueOf(saldo), type, false);
        } else if (node instanceof ConsolidationDefaultEntryNode) {
            final DefaultConsolidationValueEntryContainer container = ((ConsolidationDefaultEntryNode)node).getContainer();
            
            switch(type) {
            case BOOKING:
            case DEBITCREDITKEY:
                break;
            case LEGALENTITYPARTNER:
                return LegalEntityPartnerUtil.getLegalEntityPartnerOrDefault(container.getLegalEntityPartnerItem());
            case TRANSACTIONTYPE:
                // Default entry rows never show a transaction type.
                return null;
            default:
                return emptyName;
            }

            final long saldo;
            final FormatableNode parent = ((ConsolidationDefaultEntryNode)node).getParent();

            // Both branches use the same entry calculation with the current quote. Only the base
            // value differs: profit additions under the profit share group, regroup balance value
            // under the balance reclassification group.
            if (parent instanceof IncludedProfitShareNode) {
                saldo = ProfitEliminationSaldoCalculator.getEntrySaldo(container, period, getRelationContainer().getQuote(), getRelationContainer().getProfitAdditionsValue(), true, isUseBookingLogicUntil80());
            } else if (parent instanceof BalanceReclassificationNode) {
                saldo = ProfitEliminationSaldoCalculator.getEntrySaldo(container, period, getRelationContainer().getQuote(), getRelationContainer().getRegroupBalanceValue(), true, isUseBookingLogicUntil80());
            } else {
                // Default entry rows under any other parent are treated as an impossible state.
                throw new IllegalStateException("snh");
            }

            return getPanelContext().formatSaldo(Long.valueOf(saldo), type, false);
        }

        return null;
    }

    /**
     * Always refuses the edit, so no cell can be changed through the table.
     */
    @Override
    protected boolean setDataItem(Object node, int column, Object value) {
        return false;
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
    public LNTableCellType getCellType(Object value, int column) {
        final LegalConsolidationBEContext.ColumnType type = getPanelContext().getColumnType(column);

        // A cell type is given for period columns on every row, and for every column on the four
        // detail row types. Spacer, header and group rows outside period columns get null.
        if (type == LegalConsolidationBEContext.ColumnType.BOOKING || type == LegalConsolidationBEContext.ColumnType.DEBITCREDITKEY || value instanceof BookingDataDetailNode ||
                        value instanceof ExtendedBookingDataDetailNode || value instanceof ConsolidationDeferredTaxesNode || value instanceof ConsolidationDefaultEntryNode) {
            return type.getCellType();
        }

        return null;
    }

    /**
     * Read from the panel container on each call and passed to every saldo calculation, so all
     * amounts follow the current setting.
     */
    private boolean isUseBookingLogicUntil80() {
        return getPanelContext().getContainer().useBookingLogicUntil80();
    }

    @Override
    public Iterator<OptionalColumnSupportable> getOptionalColumnSupportableIterator() {
        return optionalColumnSupportables.iterator();
    }

    @Override
    public void addOptionalColumnSupportable(OptionalColumnSupportable supportable) {
        optionalColumnSupportables.add(supportable);
    }

    /**
     * Rebuild the elements of the first level.
     */
    void rebuildNodes() {
        // save currently selected tree path, column and expanded nodes before overwriting them
        getPanelContext().setSelectedTreePath(expandedNodesController.getSelectedNode());
        // Rebuilding replaces the node objects, so selection and expansion are first saved in the
        // panel context and resolved again against the new nodes at the end.
        getPanelContext().setSelectedColumn(expandedNodesController.getSelectedColumn());
        getPanelContext().setSelectedPaths(expandedNodesController.getExpandedNodes());

        // Both collections are emptied before the new nodes are constructed with this model.
        optionalColumnSupportables.clear();
        rootChildren.clear();

        // With no relation container the first level stays empty and only the reset below takes
        // effect.
        if (getRelationContainer() != null) {
            // top empty node and 'Gebucht wird' header
            rootChildren.add(halfEmptyNode);
            // Shared static instances; only the spacers before the optional groups are created per
            // rebuild.
            rootChildren.add(headerNode);

            // The profit share group is always present when a relation exists. It gets the
            // relation, its profit additions value and the container's material costs setting.
            rootChildren.add(new IncludedProfitShareNode(getRelationContainer(),
                            getRelationContainer().getProfitAdditionsValue(),
                            getPanelContext().getContainer().getProfitAdditionsMaterialCosts(), this));
            if (getPanelContext().usesDeferredTaxes()) {
                // The deferred tax group and its spacer are added together, and only when all
                // three deferred tax accounts are set, so a spacer never appears without its
                // group.
                if (getPanelContext().getContainer().getDeferredTaxesBalanceOrDebit() != null &&
                                getPanelContext().getContainer().getDeferredTaxesBalanceCredit() != null && getPanelContext().getContainer().getDeferredTaxesDelta() != null) {
                    rootChildren.add(new UnsubstantialConsolidationFormatNode(UnsubstantialConsolidationFormatNode.Type.EMPTY, (NameData)emptyName));
                    rootChildren.add(new ConsolidationHeaderDeferredTaxesNode(getRelationContainer().getTaxRateValue(),
                                    getPanelContext().getContainer().getDeferredTaxesBalanceOrDebit(),
                                    getPanelContext().getContainer().getDeferredTaxesBalanceCredit(),
                                    getPanelContext().getContainer().getDeferredTaxesDelta(), true, this));
                }
            }
            if (getPanelContext().usesRegroupGuV()) {
                // Profit and loss reclassification needs both the debit and the credit account;
                // otherwise neither the group nor its spacer is shown.
                if (getPanelContext().getContainer().getRegroupGuVDebit() != null &&
                                getPanelContext().getContainer().getRegroupGuVCredit() != null) {
                    rootChildren.add(new UnsubstantialConsolidationFormatNode(UnsubstantialConsolidationFormatNode.Type.EMPTY, (NameData)emptyName));
                    rootChildren.add(new ProfitLossReclassificationNode(
                                    getRelationContainer().getRegroupGuVValue(),
                                    getPanelContext().getContainer().getRegroupGuVDebit(),
                                    getPanelContext().getContainer().getRegroupGuVCredit(), this));
                }
            }
            if (getPanelContext().usesRegroupBalance()) {
                // Same all-or-nothing rule for the balance reclassification debit and credit
                // accounts.
                if (getPanelContext().getContainer().getRegroupBalanceDebit() != null &&
                        getPanelContext().getContainer().getRegroupBalanceCredit() != null) {
                    rootChildren.add(new UnsubstantialConsolidationFormatNode(UnsubstantialConsolidationFormatNode.Type.EMPTY, (NameData)emptyName));
                    rootChildren.add(new BalanceReclassificationNode(getRelationContainer(), getRelationContainer().getRegroupBalanceValue(),
                            getPanelContext().getContainer().getRegroupBalanceDebit(),
                            getPanelContext().getContainer().getRegroupBalanceCredit(), this));
                }
            }
        }

        // The view is reset to the new first level before the saved expansion is applied, so the
        // saved paths are resolved against the rebuilt nodes.
        fireTreeTableTotalReset();
        expandedNodesController.setExpandedNodes(getPanelContext().getSelectedTreePaths(this));

        // The selection is restored only when the saved path can be resolved in the new tree;
        // otherwise nothing is selected.
        final TreePath selectedPath = getPanelContext().getSelectedTreePath(this);

        if (selectedPath != null) {
            expandedNodesController.setSelectedNode(selectedPath, getPanelContext().getSelectedColumn());
        }
    }

    /**
     * Only the quote changes, and amounts read it from the relation container when drawn, so a
     * full reset repaints the correct values without rebuilding nodes. The panel context is
     * notified afterwards.
     */
    void updateQuote(double valueBeforeUpdate, double updatedQuote) {
        getRelationContainer().setQuote(updatedQuote);

        fireTreeTableTotalReset();
        getPanelContext().fireRelationsChanged();
    }

    /**
     * Looked up in the panel context on each call, so it reflects the relation currently shown and
     * may be null.
     */
    private ConsolidationBERelationContainer getRelationContainer() {
        return getPanelContext().getRelationContainer();
    }
}
