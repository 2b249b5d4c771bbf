/*
 * Works out the value shown in a permission table cell: true, false, CheckboxState.PARTLY_CHECKED,
 * or the node itself. It reads a support container and the per-month column containers it hands
 * out. Column 1 is the select-all area, columns above 1 are months mapped through columnOffset,
 * and lower columns show the node. The month range is taken fresh from the supplier on every call,
 * so results follow the range that is currently selected.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions.AuditTrailPeriodTableItemType;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionColumnContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.CheckboxState;

import java.util.Arrays;
import java.util.function.Supplier;

class PeriodPermissionCalculator {
    private final Supplier<MonthRange> monthRangeSupplier;
    /**
     * Subtracted from the table column to get the month index, so with an offset of 2, column 3
     * maps to the month at index 1.
     */
    private final int columnOffset;

    PeriodPermissionCalculator(Supplier<MonthRange> monthRangeSupplier, int columnOffset) {
        this.monthRangeSupplier = monthRangeSupplier;
        this.columnOffset = columnOffset;
    }

    Object resolveAreaOrItemState(PermissionOnItemsHelper helper, AuditTrailPermissionSupportContainer container, int column) {
        final AuditTrailPeriodTableItemType type = itemTypeOf(column);
        if (type == AuditTrailPeriodTableItemType.SELECT_ALL_AREA) {
            // With at most one permitted item and at most one month, no cell can be partly set, so
            // the stored everything-permitted flag is shown directly. Otherwise every month and
            // item is checked for mixed states.
            return helper.getItemsWithPermission().size() < 2 && monthRangeSupplier.get().getMonthCount() < 2
                    ? container.isEverythingPermitted(helper.node())
                    : resolveSupportState(helper, container);
        }

        if (type == AuditTrailPeriodTableItemType.SELECT_COMPLETE_COLUMN) {
            // With no permitted items the stored flag is shown, and otherwise the state is counted
            // across this column's month.
            return  helper.getItemsWithPermission().isEmpty()
                    ? container.isEverythingPermitted(helper.node())
                    : resolveColumnState(helper, container.getOrCreateColumnContainer(columnMonth(column)));
        }

        // any other column (-> UNKNOWN) shows the node itself
        return helper.node();
    }

    Object resolveRowState(final TreeDataNode node, final AuditTrailPermissionSupportContainer container, final int monthCount) {
        final boolean isPermitted = container.isRowPermitted(node);
        // Counts the months of the current range in which the node is permitted. monthCount comes
        // from the caller and is what that count is compared against.
        final long permittedCount = Arrays.stream(monthRangeSupplier.get().toArray())
                .map(container::getOrCreateColumnContainer)
                .filter(c -> c.isPermitted(node))
                .count();

        if (permittedCount == 0) {
            // If no month is permitted, the stored row flag decides. This lets a row stay marked
            // even when none of its months is set.
            return isPermitted ? true : false;
        }

        // For example, with monthCount 3, 3 permitted months give true and 2 give PARTLY_CHECKED.
        return permittedCount == monthCount ? true : CheckboxState.PARTLY_CHECKED;
    }
    private Object resolveColumnState(final PermissionOnItemsHelper helper, final AuditTrailPermissionColumnContainer container) {
        final long containerPermittedCount = helper.getItemsWithPermission()
                .filter(container::isPermitted)
                .count();

        // The all-permitted test comes before the zero test, so an empty item list would give
        // true. The caller only gets here when at least one item exists.
        if (containerPermittedCount == helper.getItemsWithPermission().size()) {
            return true;
        }
        if (containerPermittedCount == 0) {
            return false;
        }
        return CheckboxState.PARTLY_CHECKED;
    }

    private Object resolveSupportState(final PermissionOnItemsHelper helper, final AuditTrailPermissionSupportContainer container) {
        // First pass: is there any month that permits some, but not all, of the items?
        boolean partlyChecked = container.getColumnContainers(monthRangeSupplier.get()).anyMatch(c -> {
            final long containerPermittedCount = helper.getItemsWithPermission()
                    .filter(c::isPermitted)
                    .count();

            return containerPermittedCount > 0 && containerPermittedCount != helper.getItemsWithPermission().size();
        });

        if (!partlyChecked) {
            // Second pass, run only when the first finds nothing: is there any item permitted in
            // some, but not all, months? For example, with 2 items and 3 months, if item A is
            // permitted in 1 month and B in all 3, then A makes the result partly checked.
            partlyChecked = helper.getItemsWithPermission().anyMatch(n ->
                    {
                        final long permittedCount = container.getColumnContainers(monthRangeSupplier.get())
                                .filter(c -> c.isPermitted(n))
                                .count();
                        return permittedCount > 0 && permittedCount != container.getColumnContainers(monthRangeSupplier.get()).count();
                    }
            );
        }

        if (partlyChecked) {
            return CheckboxState.PARTLY_CHECKED;
        }

        // When neither pass finds a mixed state, every item and month agree, so the stored flag is
        // the answer.
        return container.isEverythingPermitted(helper.node());
    }

    private Month columnMonth(int column) {
        return monthRangeSupplier.get().getMonthAt(column - columnOffset);
    }

    private AuditTrailPeriodTableItemType itemTypeOf(int column) {
        // Column positions are fixed here: 1 is the area cell, anything above 1 is a month, and 0
        // or less is UNKNOWN.
        if (column == 1) {
            return AuditTrailPeriodTableItemType.SELECT_ALL_AREA;
        }
        if (column > 1) {
            return AuditTrailPeriodTableItemType.SELECT_COMPLETE_COLUMN;
        }

        return AuditTrailPeriodTableItemType.UNKNOWN;
    }
}
