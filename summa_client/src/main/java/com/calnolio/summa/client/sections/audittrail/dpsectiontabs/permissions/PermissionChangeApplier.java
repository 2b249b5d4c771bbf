/*
 * Updates the summary flags after a permission change by counting what is now permitted. Each step
 * calls its setter only when the state is uniform and leaves the flag as it is when it is mixed.
 * applyColumnSelection and applyRowSelection return this for chaining, while applyAreaSelection
 * returns nothing and so must come last. All counts read the support container and helper given to
 * of.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.PermissionOnItemsHelper;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionColumnContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

class PermissionChangeApplier {

    private final PermissionOnItemsHelper helper;
    private final AuditTrailPermissionSupportContainer supportContainer;

    private PermissionChangeApplier(AuditTrailPermissionSupportContainer permissions, PermissionOnItemsHelper helper) {
        this.supportContainer = permissions;
        this.helper = helper;
    }

    public static PermissionChangeApplier of(
            final AuditTrailPermissionSupportContainer permissions,
            final PermissionOnItemsHelper helper) {
        return new PermissionChangeApplier(permissions, helper);
    }

    PermissionChangeApplier applyColumnSelection(
            final Consumer<Boolean> permissionSetter,
            final AuditTrailPermissionColumnContainer columnContainer) {
        // Collects the helper's items that this month permits.
        final RList<TreeDataNode> items = helper.getItemsWithPermission()
                .filter(columnContainer::isPermitted)
                .collect(WList.collector());

        // All items permitted sets true, none sets false, and a mix makes no call. With no items,
        // 0 equals 0, so the first branch sets true.
        if (items.size() == helper.getItemsWithPermission().size()) {
            permissionSetter.accept(true);
        }
        else if (items.isEmpty()) {
            permissionSetter.accept(false);
        }

        return this;
    }

    PermissionChangeApplier applyRowSelection(
            final BiConsumer<TreeDataNode, Boolean> permissionSetter,
            final Period period) {
        // Counts the months of the period in which the helper's node is permitted.
        final long permittedContainerCount = supportContainer.getColumnContainers(period)
                .filter(c -> c.isPermitted(helper.node()))
                .count();

        // Zero is tested first, so a period with no months sets the row to false. For example,
        // with 4 months, a count of 4 sets true and a count of 2 changes nothing.
        if (permittedContainerCount == 0) {
            permissionSetter.accept(helper.node(), false);
        }
        else if (permittedContainerCount == supportContainer.getColumnContainers(period).count()) {
            permissionSetter.accept(helper.node(), true);
        }

        return this;
    }

    void applyAreaSelection(
            final Consumer<Boolean> permissionSetter,
            final Period period) {
        // When the area is on, it is turned off only if no item is permitted in any month of the
        // period. One permitted item in one month keeps it on.
        if (supportContainer.isEverythingPermitted(helper.node())) {
            if (helper.getItemsWithPermission().noneMatch(i -> supportContainer.getColumnContainers(period).anyMatch(c -> c.isPermitted(i)))) {
                permissionSetter.accept(false);
            }
        }
        else {
            // When the area is off, it is turned on only if every item is permitted in every
            // month. With no items, allMatch is true, so the area is turned on.
            final boolean isSelectedAll = helper.getItemsWithPermission().allMatch(i -> supportContainer.getColumnContainers(period).allMatch(c -> c.isPermitted(i)));
            if (isSelectedAll) {
                permissionSetter.accept(true);
            }
        }
    }

}
