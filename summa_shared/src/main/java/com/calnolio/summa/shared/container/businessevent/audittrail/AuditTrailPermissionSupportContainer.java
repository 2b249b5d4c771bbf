package com.calnolio.summa.shared.container.businessevent.audittrail;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

/**
 * Support container that allows to administer permissions on audit trails (see also
 * {@linkplain AuditTrailPermissionColumnContainer}
 */
public final class AuditTrailPermissionSupportContainer implements Serializable {

    /**
     * contains columns (indexed by month)
     */
    private final Map<Month, AuditTrailPermissionColumnContainer> columnContainers;
    /**
     * contains time nodes that have audit trails (also BusinessEvents which may occur multiple times and therefore
     * consists of those)
     */
    private final Set<IdentifiableView> permittedRows;
    /**
     * True iff everything is permitted in case of the accounting area composite
     */
    private boolean accountingAreaPermitted;
    /**
     * True iff everything is permitted in case of the consolidation area composite
     */
    private boolean consolidationAreaPermitted;

    /**
     * @param accountingAreaPermitted base setup value for {@linkplain #accountingAreaPermitted}
     * @param consolidationAreaPermitted base setup value for {@linkplain #consolidationAreaPermitted}
     * @param columnContainers base setup value for {@linkplain #columnContainers}
     * @param permittedRows base setup value for {@linkplain #permittedRows}
     */
    public AuditTrailPermissionSupportContainer(boolean accountingAreaPermitted, boolean consolidationAreaPermitted,
                                                Map<Month, AuditTrailPermissionColumnContainer> columnContainers,
                                                Set<IdentifiableView> permittedRows) {
        // The map and set are stored as passed, not copied, so this container mutates the caller's
        // instances.
        this.accountingAreaPermitted = accountingAreaPermitted;
        this.consolidationAreaPermitted = consolidationAreaPermitted;
        this.columnContainers = columnContainers;
        this.permittedRows = permittedRows;
    }

    /**
     * @see #permitEverything(Object, boolean, Set, Set)
     */
    public void permitEverything(Object idView, boolean permission) {
        permitEverything(idView, permission, new HashSet<>(), new HashSet<>());
    }

    /**
     * Sets the permission of everything (top level method)
     *
     * @param idView which element ought to have permitted everything; note that the correct handling depends on
     *               instance type; some may permit both
     * @param accountingArea is true iff it is about the accounting area that only affects the accounting area
     *                       if given idView was an {@linkplain ConsolidatableElementTreeDataNode} - for all other
     *                       instance types this will affect the consolidation area, too
     * @param accountingAreaBusinessEvents all businessEvents in account perspective
     * @param consolidationAreaBusinessEvents all businessEvents in consolidation perspective
     */
    public void permitEverything(Object idView, boolean accountingArea, Set<TreeDataNode> accountingAreaBusinessEvents,
                                 Set<TreeDataNode> consolidationAreaBusinessEvents) {
        if (idView instanceof ConsolidatableElementTreeDataNode) { //Entry
            // The branches are tried in order and the first matching type wins. typeCheck is true
            // only for ACCOUNTING_AREA_WORKSPACE entries, so an entry of any other workspace type
            // takes the consolidation path. Only this branch reads the two business event sets.
            final ConsolidatableElementTreeDataNode consolidatableElementTreeDataNode =
                    (ConsolidatableElementTreeDataNode) idView;
            //for safety: it cannot be both ACCOUNTING and CONSLIDATION and thus not UNKNOWN
            applyPermission(
                    accountingArea,
                    consolidationAreaBusinessEvents,
                    accountingAreaBusinessEvents,
                    consolidatableElementTreeDataNode.getConsolidatableWorkspaceType() ==
                            ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE);

        } else if (idView instanceof TimeLevelTreeDataNode) {
            // Both areas get the same value. Accounting runs first and keeps the consolidation and
            // non-entry rows. Consolidation then keeps the accounting and non-entry rows. Together
            // only non-entry rows survive, e.g. {accEntry, consEntry, other} becomes {other}.
            setAccountingEverything(accountingArea);
            // Passes accountingArea on purpose: a time level node sets the consolidation area to
            // the same value as the accounting area.
            setConsolidationEverything(accountingArea);
        } else if (idView instanceof IdentifiableView) {
            IdentifiableView idIdentifiableView = (IdentifiableView) idView;
            //check for specific identifiable types
            //the prior instanceof or some ordering nodes prevent that the user permits a business event
            // with this approach
            if (idIdentifiableView.getDelegateClass().equals(
                    "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder")) {
                // Flips both flags and clears every row, including non-entry ones.
                setAllPermitted(accountingArea);
            } else {
                // Any other identifiable type changes nothing and is only logged. Objects that are
                // not an IdentifiableView at all are ignored silently.
                Logger.warning((Data) Text.valueOf("Could not handle permitEverything for Audit Trails, identifiable is type of "
                        + idIdentifiableView.getDelegateClass()));
            }
        }
    }

    /**
     * @return true iff everything is permitted in the accounting area
     */
    public boolean isEverythingPermittedAccountingArea() {
        return accountingAreaPermitted;
    }

    /**
     * @return true iff everything is permitted in the consolidation area
     */
    public boolean isEverythingPermittedConsolidationArea() {
        return consolidationAreaPermitted;
    }

    /**
    * @param idIdentifiableView the row
    * @return true iff the respective row is in the list of checked rows
    */
    boolean isRowListed(IdentifiableView idIdentifiableView) {
        return permittedRows.contains(idIdentifiableView);
    }

    /**
     * @param idIdentifiableView the row
     * @return true iff the given row is permitted
     */
    public boolean isRowPermitted(IdentifiableView idIdentifiableView) {
        //exception for Time levels
        if (isEverythingPermitted(idIdentifiableView)) {
            //in this case an idIdentifiableView is permitted, when it is not in the list
            return !permittedRows.contains(idIdentifiableView);
        }
        // Without a blanket permission, being listed is what grants the row. Under a blanket
        // permission the list holds exceptions instead: with accountingAreaPermitted true, a
        // listed accounting entry is denied.
        if (permittedRows.contains(idIdentifiableView)) {
            return true;
        }
        return false;
    }

    /**
     * Sets the permission for the given row
     * @param idIdentifiableView the entry
     * @param permittedTo true, if everything is permitted for given row
     */
    public void setRowSelect(IdentifiableView idIdentifiableView, boolean permittedTo) {
        // Membership is toggled only when the effective state differs. Because the meaning of
        // membership flips with the blanket flag, a toggle is right in both modes.
        if (isRowPermitted(idIdentifiableView) != permittedTo) {
            if (permittedRows.contains(idIdentifiableView)) {
                permittedRows.remove(idIdentifiableView);
            } else {
                permittedRows.add(idIdentifiableView);
            }
        }
        // Columns are updated even when the row state already matched.
        for (AuditTrailPermissionColumnContainer columnContainer : columnContainers.values()) {
            boolean completeAreaColumn = columnContainer.isCompleteAreaColumn(idIdentifiableView);
            // Granting on a column that is not a complete area column drops that cell's own
            // selection, since the row grant covers it. Otherwise the column mirrors the row
            // value.
            if (permittedTo && !completeAreaColumn) {
                columnContainer.removeSelected(idIdentifiableView);
            } else {
                //reflect the same to columns
                columnContainer.setPermitted(idIdentifiableView, permittedTo);
            }
        }
    }

    /**
     * Will get or create the {@linkplain AuditTrailPermissionColumnContainer} for the given month: note that this
     * will create it if it does not exist yet. It will set the support container of the respective column.
     *
     * @param createCol the month of the column
     * @return the column, never null
     */
    public AuditTrailPermissionColumnContainer getOrCreateColumnContainer(Month createCol) {
        // Checked only when assertions are enabled.
        assert createCol != null : "Given month was not correctly created by month range";

        AuditTrailPermissionColumnContainer columnContainer = columnContainers.get(createCol);
        if (columnContainer == null) {
            // The new column is linked back to this container and stored, so a plain lookup
            // increases getColumnCount().
            columnContainer = new AuditTrailPermissionColumnContainer(this);
            columnContainers.put(createCol, columnContainer);
        }
        return columnContainer;
    }

    /**
     * Missing {@linkplain AuditTrailPermissionColumnContainer}s are created for the months of the period's
     * {@link Period#toMonthRange()}. Note that the objects will be given in the sequence of the range.
     *
     * @param p the period, never null
     * @return the column containers objects, sequenced according to the respective sequence of the range
     */
    public Stream<AuditTrailPermissionColumnContainer> getColumnContainers(Period p) {
        // Stream.map is lazy, so missing columns are created only when the stream is consumed.
        return Arrays.stream(p.toMonthRange().toArray())
                .map(this::getOrCreateColumnContainer);
    }

    /**
     * @return the row objects
     */
    public Set<IdentifiableView> getUnmodifiableRowSet() {
        return CollectionUtil.unmodifiableSet(permittedRows);
    }

    /**
     * @return the count of columns that this support container has (can diff from period calculations)
     */
    public int getColumnCount() {
        // Counts every column ever created, including ones created only by lookups, so it can
        // exceed the months of a period.
        return columnContainers.size();
    }

    /**
     * @return count of columns where audit trails exist
     */
    public long getColumnSizeExcludingEmptyColumns() {
        // Columns reporting isVirgin() are not counted.
        return columnContainers.entrySet().stream().filter(entry -> !entry.getValue()
                .isVirgin()).count();
    }

    /**
     * @return an unmodifiable copy - please note that the columns are mutable by design
     */
    public Map<Month, AuditTrailPermissionColumnContainer> getUnmodifiableColumns() {
        // The map wrapper is read-only, but its values are the live column objects.
        return CollectionUtil.unmodifiableMap(columnContainers);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AuditTrailPermissionSupportContainer that = (AuditTrailPermissionSupportContainer) o;

        if (accountingAreaPermitted != that.accountingAreaPermitted) {
            return false;
        }
        if (consolidationAreaPermitted != that.consolidationAreaPermitted) {
            return false;
        }
        if (columnContainers != null ? !columnContainers.equals(
                that.columnContainers) : that.columnContainers != null) {
            return false;
        }
        if (permittedRows != null ? !permittedRows.equals(
                that.permittedRows) : that.permittedRows != null) {
            return false;
        }

        return true;
    }

    /**
     * Built from mutable state, so the hash changes after any permission change. Do not keep
     * instances in hash-based collections while modifying them.
     */
    @Override
    public int hashCode() {
        // Both flags true give 31 * 1 + 1 = 32 before the maps are mixed in.
        int result = 31 * (accountingAreaPermitted ? 1 : 0) + (consolidationAreaPermitted ? 1 : 0);
        result = 31 * result + (columnContainers != null ? columnContainers.hashCode() : 0);
        result = 31 * result + (permittedRows != null ? permittedRows.hashCode() : 0);
        return result;
    }

    /**
     * @param idIdentifiableView the identifiable view
     * @return true if and only if every cell is permitted for given row/column intersection (without any marked
     * exceptions)
     */
    public boolean isEverythingPermitted(Object idIdentifiableView) {
        // An entry depends only on its own area's flag. A non-ACCOUNTING type uses the
        // consolidation flag. Every other object needs both flags.
        if (idIdentifiableView instanceof ConsolidatableElementTreeDataNode) {
            return ((ConsolidatableElementTreeDataNode) idIdentifiableView).getConsolidatableWorkspaceType() ==
                    ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE ? this.accountingAreaPermitted :
                    this.consolidationAreaPermitted;
        }
        return accountingAreaPermitted && consolidationAreaPermitted;
    }

    /**
     * computes 2 things at the same time:
     * <ol>
     *     <li>
     *         propagates selection to ALL cells (also to other business event columns)
     *     </li>
     *     <li>
     *         resets all cells and selects only the given idIdentifiableObjects
     *     </li>
     * </ol>
     * @param accountingArea the permission value to set for the area
     * @param accountingAreaBusinessEvents the business events to select
     * @param consolidationAreaBusinessEvents the business events of the other perspective
     * @param typeCheck true iff it shall be the account area
     */
    private void applyPermission(boolean accountingArea, Set<TreeDataNode> accountingAreaBusinessEvents,
                                 Set<TreeDataNode> consolidationAreaBusinessEvents, boolean typeCheck) {
        // Snapshot of the rows taken before clearing. Later steps read it to decide what to
        // restore and add.
        final Collection<IdentifiableView> necessaryNodes = new HashSet<>(permittedRows);
        // Copy of the event set, taken before any of the following steps change state.
        final HashSet<TreeDataNode> permittedNodes = new HashSet<>(accountingAreaBusinessEvents);

        //reset everything for current row selection
        permittedRows.clear();
        // Iterating over a copy lets the loops below remove from the original set without a
        // ConcurrentModificationException. The caller's set is changed in place.
        final HashSet<TreeDataNode> consolTreeNodes = new HashSet<>(consolidationAreaBusinessEvents);
        if (typeCheck) {
            //if on ACCOUNT: remove all consol nodes that are persisted
            for (IdentifiableView i : consolTreeNodes) {
                // Every element must be a ConsolidatableElementTreeDataNode, or the cast throws
                // ClassCastException.
                if (((ConsolidatableElementTreeDataNode) i).getConsolidatableWorkspaceType()
                        ==
                        ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE) {
                    consolidationAreaBusinessEvents.remove(i);
                }
            }
        } else {
            //if on CONSOL: remove all account nodes that are persisted
            for (IdentifiableView i : consolTreeNodes) {
                if (((ConsolidatableElementTreeDataNode) i).getConsolidatableWorkspaceType()
                        ==
                        ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
                    consolidationAreaBusinessEvents.remove(i);
                }
            }
        }

        //permit rows of given area and reset the other ones (they have to be modified in columns)
        if (typeCheck) {
            //reset account rows and add necessary ones
            this.accountingAreaPermitted = accountingArea;
            //need to get rid of old account rows, but add the new ones
            for (IdentifiableView idView : necessaryNodes) {
                // Rows of the other area and non-entry rows are kept. Rows of the area being set
                // are dropped.
                if (!(idView instanceof ConsolidatableElementTreeDataNode)
                        || ((ConsolidatableElementTreeDataNode) idView).getConsolidatableWorkspaceType()
                        ==
                        ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE) {
                    permittedRows.add(idView);
                }
            }
        } else {
            //reset CONSOLIDATION rows and add necessary ones
            this.consolidationAreaPermitted = accountingArea;
            //need to get rid of old consol rows, but add the new ones
            for (IdentifiableView idView : necessaryNodes) {
                // Mirror of the accounting case: only rows of the area being set are dropped.
                if (!(idView instanceof ConsolidatableElementTreeDataNode)
                        || ((ConsolidatableElementTreeDataNode) idView).getConsolidatableWorkspaceType()
                        ==
                        ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
                    permittedRows.add(idView);
                }
            }
        }

        //without given business events the copied selection is propagated to all columns
        if (accountingAreaBusinessEvents.isEmpty()) {
            // Here permittedNodes is an empty copy, so every column gets an empty replacement
            // selection.
            propagateToColumns(permittedNodes, typeCheck);
        } else {
            //add given rows if they were not contained before
            addMissingRows(accountingAreaBusinessEvents, necessaryNodes);
            //at last: make as requested. iterate over lists and columns to set the select
            applyColumnSelections(accountingAreaBusinessEvents, permittedNodes, accountingArea,
                    typeCheck);
        }

        //now we should care about columns that were once selected - keyed by column - those
        // need also to be consistent for certain user actions!
        applyToColumnsWithRows(consolidationAreaBusinessEvents, accountingAreaBusinessEvents, permittedNodes,
                typeCheck);
    }

    /**
     * applies the rows to all existing columns
     * @param otherRowObjects rows to remove from columns that are not complete
     * @param necessaryObjs rows to set on complete columns
     * @param consolidationAreaBusinessEvents only if not empty the complete columns are changed
     * @param typeCheck true iff it shall be the account area
     */
    private void applyToColumnsWithRows(Collection<TreeDataNode> otherRowObjects,
                                        Collection<TreeDataNode> necessaryObjs,
                                        Collection<TreeDataNode> consolidationAreaBusinessEvents,
                                        boolean typeCheck) {
        // The arguments arrive shifted: the first collection is the pruned event set, the second
        // the events being set, and the third the copy made in applyPermission.
        for (AuditTrailPermissionColumnContainer columnContainer : columnContainers.values()) {
            if (columnContainer.isCompleteColumn(typeCheck)) {
                // Complete columns are replaced only when that third collection is not empty. All
                // other columns lose every row of the first collection.
                if (!consolidationAreaBusinessEvents.isEmpty()) {
                    columnContainer.replaceSelected(necessaryObjs, typeCheck);
                }
            } else {
                columnContainer.removeSelectedAll(otherRowObjects);
            }
        }
    }

    /**
     * applies the selection of the given business events to all existing columns
     * @param possibleSelectObjects all rows that can be selected (or necessary to be selected)
     * @param necessaryObjects the objects that should be selected (either all or only the given ones as necessary)
     * @param accountingArea true to permit the given objects
     * @param typeCheck true iff it shall be the account area
     */
    private void applyColumnSelections(Iterable<TreeDataNode> possibleSelectObjects,
                                      Iterable<TreeDataNode>  necessaryObjects, boolean accountingArea,
                                      boolean typeCheck) {
        //select rows that the user wants to have - for each cell that is considered to be true in the current area
        // (even if it does not have such a row/column cell)
        for (AuditTrailPermissionColumnContainer columnContainer : columnContainers.values()) {
            // Columns with their own selection are toggled cell by cell. Unselected columns are
            // touched only if they are complete.
            if (!columnContainer.getUnmodifiableSelectedItems().isEmpty()) {

                //always reflect deselection of business objects
                Set<IdentifiableView> prevChecked = columnContainer.getUnmodifiableSelectedItems();
                for (IdentifiableView idObj : necessaryObjects) {
                    // An already selected cell is cleared only while its row counts as permitted.
                    if (prevChecked.contains(idObj)) {
                        //only toggle permission if it is already permitted in the row
                        if (isRowPermitted(idObj)) {
                            columnContainer.setPermitted(idObj, false);
                        }
                    } else {
                        //user wanted to check a business event, propagates to all cells
                        if (accountingArea) {
                            // Under a blanket grant, listing means an exception, so the cell is
                            // set to the inverse of the listing.
                            columnContainer.setPermitted(idObj, !permittedRows.contains(idObj));
                        } else {
                            columnContainer.setPermitted(idObj, permittedRows.contains(idObj));
                        }
                    }
                }
            } else if (columnContainer.isCompleteColumn(typeCheck)) {

                // Complete columns mirror the row permission. Rows that are listed but not
                // permitted are left unchanged.
                for (IdentifiableView idObj : possibleSelectObjects) {
                    if (isRowPermitted(idObj)) {
                        columnContainer.setPermitted(idObj, true);
                    } else {
                        if (!permittedRows.contains(idObj)) {
                            columnContainer.setPermitted(idObj, false);
                        }
                    }

                }
            }
        }
    }

    /**
     * add missing rows of idObj if containing selected ones
     * @param participatingObjects all objects that will have their identification - these will be used for
     *                             identification
     * @param alreadyContained the objects that if containing same object will not be affected
     */
    private void addMissingRows(Iterable<TreeDataNode> participatingObjects,
                                Collection<IdentifiableView> alreadyContained) {
        for (TreeDataNode idObj : participatingObjects) {
            // Compares against the snapshot taken before clearing. An event row that was listed
            // before is therefore not re-added, which toggles it off, while unlisted ones are
            // added.
            if (!alreadyContained.contains(idObj)) {
                permittedRows.add(idObj);
            }
        }
    }

    /**
     * propagate new rows to the columns
     * @param necessaryObjs the rows that necessary have to exist
     */
    private void propagateToColumns(Collection<TreeDataNode> necessaryObjs, boolean accountingArea) {
        // The parameter named accountingArea receives typeCheck from the caller.
        for (AuditTrailPermissionColumnContainer col : columnContainers.values()) {
            col.replaceSelected(necessaryObjs, accountingArea);
        }
    }

    /**
     * sets everything of consolidation area ( l00 located) in this container
     * (from first level of entry nodes down to time nodes, column and entry joined) to given value
     */
    private void setConsolidationEverything(boolean permitSelection) {
        this.consolidationAreaPermitted = permitSelection;
        // The flag is set first. The rows are then rebuilt from a snapshot, keeping accounting and
        // non-entry rows.
        final Set<IdentifiableView> oldNodes = new HashSet<>(permittedRows);
        permittedRows.clear();

        for (IdentifiableView i : oldNodes) {
            if (!(i instanceof ConsolidatableElementTreeDataNode)
                    || ((ConsolidatableElementTreeDataNode) i).getConsolidatableWorkspaceType()
                    ==
                    ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE) {
                permittedRows.add(i);
            }
        }
        for (Map.Entry<Month, AuditTrailPermissionColumnContainer> i : columnContainers.entrySet()) {
            // Each column drops its own consolidation part as well.
            i.getValue().clearConsolidationArea();
        }
    }

    /**
     * sets everything of account area ( l00 not located) in this container
     * (from first level of entry nodes down to time nodes, column and entry joined) to given value
     */
    private void setAccountingEverything(boolean permitSelection) {
        this.accountingAreaPermitted = permitSelection;
        // Keeps consolidation and non-entry rows only.
        final Set<IdentifiableView> oldNodes = new HashSet<>(permittedRows);
        permittedRows.clear();
        for (IdentifiableView i : oldNodes) {
            if (!(i instanceof ConsolidatableElementTreeDataNode)
                    || ((ConsolidatableElementTreeDataNode) i).getConsolidatableWorkspaceType()
                    ==
                    ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE) {
                permittedRows.add(i);
            }
        }
        for (Map.Entry<Month, AuditTrailPermissionColumnContainer> i : columnContainers.entrySet()) {
            i.getValue().clearAccountingArea();
        }
    }

    /**
     * sets everything in this container (from first level of entry nodes down to
     * time nodes, column and entry joined) to given value
     */
    private void setAllPermitted(boolean permitSelection) {
        this.accountingAreaPermitted = permitSelection;
        this.consolidationAreaPermitted = permitSelection;
        // Unlike the area variants, non-entry rows are cleared too, and columns reset only their
        // currency conversion part.
        permittedRows.clear();
        for (Map.Entry<Month, AuditTrailPermissionColumnContainer> i : columnContainers.entrySet()) {
            i.getValue().clearCurrencyConversion();
        }
    }
}
