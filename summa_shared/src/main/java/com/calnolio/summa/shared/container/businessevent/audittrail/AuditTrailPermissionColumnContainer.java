/*
 * Keeps the permission state of one audit trail permission column by storing only exceptions. Each
 * row's default comes from the support container's isEverythingPermitted, inverted when the row's
 * workspace column is marked complete or the support container lists the row. selectedItems holds
 * the rows whose permission differs from that default, and isPermitted and setPermitted share that
 * rule so each matches the other. setSelectAll flips a complete flag through toggleWorkspace and
 * re-sets root and selected rows from a copy of the earlier exceptions, while replaceSelected and
 * the clear methods reset a flag and prune exceptions for one area.
 */
package com.calnolio.summa.shared.container.businessevent.audittrail;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AuditTrailPermissionColumnContainer implements Serializable {

    /**
     * Set by the public constructor, flipped by toggleWorkspace, and cleared by replaceSelected
     * and the clear methods.
     */
    private boolean completeAccountingAreaColumn;

    private boolean completeConsolidationAreaColumn;

    /**
     * Rows whose permission differs from their default; whether membership means permitted or
     * denied depends on that default, so the set alone does not say which rows are permitted.
     */
    private final Set<IdentifiableView> selectedItems;

    private final AuditTrailPermissionSupportContainer supportContainer;

    /**
     * Stores the given set itself, so later setPermitted calls also change the caller's set.
     */
    public AuditTrailPermissionColumnContainer(final boolean completeAccountingAreaColumn,
                                               final boolean completeConsolidationAreaColumn,
                                               final Set<IdentifiableView> selectedItems,
                                               final AuditTrailPermissionSupportContainer supportContainer) {
        this.completeAccountingAreaColumn = completeAccountingAreaColumn;
        this.completeConsolidationAreaColumn = completeConsolidationAreaColumn;
        this.supportContainer = supportContainer;
        this.selectedItems = selectedItems;
    }

    /**
     * Starts untouched: both flags false and no exceptions, so every row follows the support
     * container's default.
     */
    AuditTrailPermissionColumnContainer(final AuditTrailPermissionSupportContainer supportContainer) {
        this.supportContainer = supportContainer;
        this.selectedItems = new HashSet<>();
    }

    /**
     * Answers like isCompleteAreaFor: for a consolidatable element, the flag of its workspace,
     * with any workspace other than accounting area using the consolidation flag; for any other
     * object both flags must be set.
     */
    public boolean isCompleteAreaColumn(final Object query) {
        if (query instanceof ConsolidatableElementTreeDataNode) {
            final ConsolidatableWorkspaceType type =
                ((ConsolidatableElementTreeDataNode) query).getConsolidatableWorkspaceType();
            return type == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE
                ? this.completeAccountingAreaColumn : this.completeConsolidationAreaColumn;
        }
        // Something else is requested here, typically it'd be a Currency Conversion node
        return this.completeAccountingAreaColumn && this.completeConsolidationAreaColumn;
    }

    public boolean isCompleteAccountingAreaColumn() {
        return this.completeAccountingAreaColumn;
    }

    public boolean isCompleteConsolidationAreaColumn() {
        return this.completeConsolidationAreaColumn;
    }

    /**
     * True when no flag is set and there are no exceptions, so isPermitted then depends only on
     * the support container.
     */
    public boolean isVirgin() {
        return !this.completeAccountingAreaColumn && !this.completeConsolidationAreaColumn && selectedItems.isEmpty();
    }

    /**
     * Makes isPermitted(query) return selected, as long as the flags and the support container's
     * answers stay the same afterwards. complementary is the negation of the default isPermitted
     * computes: a row whose default is denied is permitted by adding it, and one whose default is
     * permitted is permitted by removing it. Example: everything permitted, row not listed, column
     * not complete gives complementary false, so setPermitted(row, false) adds the row.
     */
    public void setPermitted(final IdentifiableView query, final boolean selected) {
        boolean complementary = !this.supportContainer.isEverythingPermitted(query);
        if (isCompleteAreaFor(query) || this.supportContainer.isRowListed(query)) {
            complementary = !complementary;
        }
        if (complementary) {
            if (selected) {
                this.selectedItems.add(query);
            } else {
                this.selectedItems.remove(query);
            }
        } else {
            if (selected) {
                this.selectedItems.remove(query);
            } else {
                this.selectedItems.add(query);
            }
        }
    }

    public void setSelectAll(final TreeDataNode selectedNode, final boolean selected,
                                     final Collection<TreeDataNode> selections, final Iterable<TreeDataNode> roots) {

        ConsolidatableWorkspaceType type = null;
        if (selectedNode instanceof ConsolidatableElementTreeDataNode) {
            final ConsolidatableElementTreeDataNode node = (ConsolidatableElementTreeDataNode) selectedNode;
            type = node.getConsolidatableWorkspaceType();
        }

        // isInvertedArea gives the default of an unlisted row for this node; nothing happens when
        // the requested state already equals it, so repeating the same select-all does nothing.
        if (isInvertedArea(selectedNode) != selected) {
            // Copied before toggleWorkspace clears the set, so the apply methods can still see
            // which rows were exceptions before the flip.
            final Set<IdentifiableView> previouslySelected = new HashSet<>(this.selectedItems);
            toggleWorkspace(type, previouslySelected);

            final boolean isAllowAll = this.supportContainer.isEverythingPermitted(selectedNode);
            if (selected) {
                if (isAllowAll) {
                    applyPermissionSelection(selections, roots, previouslySelected);
                } else {
                    applyPartialPermissions(selections, roots, previouslySelected);
                }
            } else {
                if (isAllowAll) {
                    applySelection(roots, previouslySelected);
                } else {
                    applyPermissionsFrom(selections, roots, previouslySelected);
                }
            }
        }
    }

    /**
     * The default is isEverythingPermitted, inverted when the row's column is complete or the row
     * is listed; membership in selectedItems then flips that default. Example: everything
     * permitted and the column complete gives default false, so the row is permitted only if it is
     * in the set.
     */
    public boolean isPermitted(final IdentifiableView query) {
        boolean result = this.supportContainer.isEverythingPermitted(query);
        if (isCompleteAreaFor(query) || this.supportContainer.isRowListed(query)) {
            result = !result;
        }
        if (result) {
            return !this.selectedItems.contains(query);
        } else {
            return this.selectedItems.contains(query);
        }
    }

    public Set<IdentifiableView> getUnmodifiableSelectedItems() {
        return CollectionUtil.unmodifiableSet(this.selectedItems);
    }

    public AuditTrailPermissionSupportContainer parent() {
        return this.supportContainer;
    }

    /**
     * Compares only the two flags and the exception set; the support container is not part of
     * equality.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        final AuditTrailPermissionColumnContainer that = (AuditTrailPermissionColumnContainer) o;

        if (this.completeAccountingAreaColumn != that.completeAccountingAreaColumn) { return false; }
        if (this.completeConsolidationAreaColumn != that.completeConsolidationAreaColumn) { return false; }
        return this.selectedItems != null
            ? this.selectedItems.equals(that.selectedItems) : that.selectedItems == null;
    }

    /**
     * Uses the same fields as equals, so the hash changes whenever a flag or exception changes; an
     * instance must not be changed while it is a key in a hashed collection.
     */
    @Override
    public int hashCode() {
        int result = this.completeAccountingAreaColumn ? 1 : 0;
        result = 31 * result + (this.completeConsolidationAreaColumn ? 1 : 0);
        result = 31 * result + (this.selectedItems != null ? this.selectedItems.hashCode() : 0);
        return result;
    }

    void removeSelected(final IdentifiableView query) {
        this.selectedItems.remove(query);
    }

    /**
     * Removing a node returns it to its default permission.
     */
    void removeSelectedAll(final Collection<TreeDataNode> items) {
        if (!this.selectedItems.isEmpty()) {
            this.selectedItems.removeAll(items);
        }
    }

    /**
     * Clears the complete flag of the chosen area and rebuilds the exceptions from items, keeping
     * only those that were not exceptions before. Example: previous {A, B} and items [A, C] give
     * {C}; items [A] would leave the set empty, so all items are added back, giving {A}.
     * reapplyPermissions then restores the other rows and recomputes this area's rows.
     */
    void replaceSelected(final Collection<TreeDataNode> items, final boolean accountingArea) {
        if (accountingArea) {
            this.completeAccountingAreaColumn = false;
        } else {
            this.completeConsolidationAreaColumn = false;
        }

        final Set<IdentifiableView> previouslyChecked = new HashSet<>(this.selectedItems);
        this.selectedItems.clear();
        if (items != null) {
            items.stream().filter(node -> !previouslyChecked.contains(node)).forEach(this.selectedItems::add);
        }
        if (this.selectedItems.isEmpty() && items != null) {
            this.selectedItems.addAll(items);
        }
        reapplyPermissions(accountingArea, previouslyChecked); // -> wipe out all permissions OR apply it on ticked rows
    }

    boolean isCompleteColumn(final boolean accountingArea) {
        return accountingArea ? this.completeAccountingAreaColumn : this.completeConsolidationAreaColumn;
    }

    /**
     * Clearing the consolidation flag also ends the complete state for non-consolidatable rows,
     * which need both flags; only consolidation area exceptions are dropped.
     */
    void clearConsolidationArea() {
        this.completeConsolidationAreaColumn = false;
        this.selectedItems.removeIf(item -> item instanceof ConsolidatableElementTreeDataNode
            && ((ConsolidatableElementTreeDataNode) item).getConsolidatableWorkspaceType()
            == ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE);
    }

    void clearAccountingArea() {
        this.completeAccountingAreaColumn = false;
        this.selectedItems.removeIf(item -> item instanceof ConsolidatableElementTreeDataNode
            && ((ConsolidatableElementTreeDataNode) item).getConsolidatableWorkspaceType()
            == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE);
    }

    /**
     * Clears both flags because non-consolidatable rows such as currency conversion count as
     * complete only when both are set; exceptions of consolidatable elements stay.
     */
    void clearCurrencyConversion() {
        this.completeConsolidationAreaColumn = false;
        this.completeAccountingAreaColumn = false;
        this.selectedItems.removeIf(item -> item instanceof CurrencyConversionTreeDataNode);
    }

    private boolean isCompleteAreaFor(final Object query) {
        if (query instanceof ConsolidatableElementTreeDataNode) {
            final ConsolidatableWorkspaceType type =
                ((ConsolidatableElementTreeDataNode) query).getConsolidatableWorkspaceType();
            return type == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE
                ? this.completeAccountingAreaColumn : this.completeConsolidationAreaColumn;
        }
        // Something else is requested here, typically it'd be a Currency Conversion node
        return this.completeAccountingAreaColumn && this.completeConsolidationAreaColumn;
    }

    /**
     * Walks the exceptions as they were before replaceSelected. Rows that are not of the chosen
     * area's node class are put back unchanged, and rows of that class get a permission recomputed
     * from the current state and isRowPermitted. Matching uses AccountingAreaTreeDataNode and
     * ConsolidationAreaTreeDataNode, not the workspace type.
     */
    private void reapplyPermissions(final boolean accountingArea, final Set<IdentifiableView> previouslyChecked) {
        for (final IdentifiableView selectedVI : previouslyChecked) {
            boolean isAMatch = accountingArea
                ? selectedVI instanceof AccountingAreaTreeDataNode
                : selectedVI instanceof ConsolidationAreaTreeDataNode;
            if (isAMatch) {
                // A row already permitted after the rebuild takes the support container's row
                // permission.
                if (isPermitted(selectedVI)) {
                    setPermitted(selectedVI, this.supportContainer.isRowPermitted(selectedVI));
                } else if (this.supportContainer.isRowPermitted(selectedVI)) {
                    if (accountingArea ? !isCompleteColumn(true) : !isCompleteColumn(false)) {
                        setPermitted(selectedVI, true);
                    } else {
                        setPermitted(selectedVI, false);
                    }
                } else {
                    setPermitted(selectedVI, false);
                }
            } else {
                this.selectedItems.add(selectedVI);
            }
        }
    }

    /**
     * A null type, as for a non-consolidatable node, flips both flags and drops every exception.
     * Otherwise only the given workspace's flag flips, with any type other than accounting area
     * flipping the consolidation flag. Exceptions of other workspaces are kept, including
     * non-consolidatable ones, whose type counts as null.
     */
    private void toggleWorkspace(final ConsolidatableWorkspaceType workspaceType,
                                 final Iterable<IdentifiableView> previouslySelected) {
        if (workspaceType == null) {
            this.completeAccountingAreaColumn = !this.completeAccountingAreaColumn;
            this.completeConsolidationAreaColumn = !this.completeConsolidationAreaColumn;
            this.selectedItems.clear();
        } else {
            if (workspaceType == ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
                this.completeAccountingAreaColumn = !this.completeAccountingAreaColumn;
            } else {
                this.completeConsolidationAreaColumn = !this.completeConsolidationAreaColumn;
            }
            this.selectedItems.clear();
            previouslySelected.forEach(candidate -> {
                ConsolidatableWorkspaceType tmpType = candidate instanceof ConsolidatableElementTreeDataNode
                    ? ((ConsolidatableElementTreeDataNode) candidate).getConsolidatableWorkspaceType() : null;
                if (tmpType != workspaceType) {//Remove previously selected (complementary) from the list
                    this.selectedItems.add(candidate);
                }
            });
        }
    }

    /**
     * Used when deselecting all for a node whose support container permits everything. Each root
     * ends permitted exactly when its earlier exception state differs from isRowPermitted: an
     * earlier exception whose row is not permitted becomes permitted, and one whose row is
     * permitted becomes denied. Without earlier exceptions this reduces to isRowPermitted, which
     * the else branch sets directly.
     */
    private void applySelection(final Iterable<TreeDataNode> queries,
                                final Collection<IdentifiableView> previouslySelected) {
        if (!previouslySelected.isEmpty()) {
            for (final TreeDataNode query : queries) {
                if (previouslySelected.contains(query) && !this.supportContainer.isRowPermitted(query)) {
                    setPermitted(query, true);
                } else if (previouslySelected.contains(query)) {
                    setPermitted(query, false);
                } else if (!previouslySelected.contains(query) && !this.supportContainer.isRowPermitted(query)) {
                    setPermitted(query, false);
                } else {
                    setPermitted(query, true);
                }
            }
        } else {
            queries.forEach(target -> setPermitted(target, this.supportContainer.isRowPermitted(target)));
        }
    }

    /**
     * Used when deselecting all without the everything-permitted default. With no earlier
     * exceptions, roots are permitted first and selections denied after, so a node in both lists
     * ends denied. Otherwise selections are denied first and roots are then permitted unless they
     * were exceptions, so the root value wins.
     */
    private void applyPermissionsFrom(final Collection<TreeDataNode> selections, final Iterable<TreeDataNode> roots,
                                      final Collection<IdentifiableView> previouslySelected) {
        if (previouslySelected.isEmpty()) {
            roots.forEach(query -> setPermitted(query, true));
            if (!selections.isEmpty()) {
                selections.forEach(query -> setPermitted(query, false));
            }
        } else {
            selections.forEach(query -> setPermitted(query, false));
            roots.forEach(query -> setPermitted(query, !previouslySelected.contains(query)));
        }
    }

    /**
     * Used when selecting all with the everything-permitted default: roots become permitted only
     * if they were exceptions before, then every selection is permitted, overriding a root that is
     * in both lists.
     */
    private void applyPermissionSelection(final Iterable<TreeDataNode> selections, final Iterable<TreeDataNode> roots,
                                          final Collection<IdentifiableView> previouslySelected) {
        roots.forEach(query -> setPermitted(query, previouslySelected.contains(query)));
        selections.forEach(query -> setPermitted(query, true));
    }

    /**
     * Used when selecting all without the everything-permitted default, and does nothing when no
     * nodes are selected. With earlier exceptions, selections are permitted first and roots are
     * then set to previously-excepted XOR isRowPermitted, so the root value wins for a node in
     * both lists.
     */
    private void applyPartialPermissions(final Collection<TreeDataNode> selectedNodes,
                                         final Iterable<TreeDataNode> roots,
                                         final Collection<IdentifiableView> previouslySelected) {
        if (!selectedNodes.isEmpty()) {
            if (previouslySelected.isEmpty()) {
                roots.forEach(target -> setPermitted(target, this.supportContainer.isRowPermitted(target)));
            } else {
                selectedNodes.forEach(query -> setPermitted(query, true));
                roots.forEach(query -> setPermitted(query,
                    previouslySelected.contains(query) && !supportContainer.isRowPermitted(query)
                        || !previouslySelected.contains(query) && this.supportContainer.isRowPermitted(query)));
            }
        }
    }

    /**
     * Returns isEverythingPermitted XOR the column's complete flag, which is the default an
     * unlisted row in this column gets.
     */
    private boolean isInvertedArea(final Object query) {
        if (this.supportContainer.isEverythingPermitted(query)) {
            return !isCompleteAreaFor(query);
        } else {
            return isCompleteAreaFor(query);
        }
    }

}
