/*
 * Defines a single action that applies one permission change and reports whether it took place.
 * The static helpers write a selection state either into one month's column container
 * (handleSelectedMonth) or into the whole support container (handleSelectedAll). Each helper
 * passes a node together with the helper's items with and without permission, collected into new
 * sets on every call. The overloads that take only a helper use helper.node() as the node.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.PermissionOnItemsHelper;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionColumnContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

import java.util.Set;
import java.util.stream.Collectors;

@FunctionalInterface
public interface DataChangeController {

    /**
     * Implementations here return true after writing the change and false when the permission
     * check refuses it, leaving the data untouched.
     */
    boolean changeData();

    static void handleSelectedMonth(
            final PermissionOnItemsHelper helper,
            final boolean selected,
            final AuditTrailPermissionColumnContainer container) {
        DataChangeController.handleSelectedMonth(helper.node(), helper, selected, container);
    }

    static void handleSelectedMonth(
            final TreeDataNode node,
            final PermissionOnItemsHelper helper,
            final boolean selected,
            final AuditTrailPermissionColumnContainer container
    ) {
        // Both item streams are collected into new sets for each call, so the container receives
        // snapshots rather than live streams.
        container.setSelectAll(
                node,
                selected,
                (Set) helper.getItemsWithPermission().collect(Collectors.toSet()),
                (Set) helper.getItemsWithoutPermission().collect(Collectors.toSet()));
    }

    static void handleSelectedAll(
            final PermissionOnItemsHelper helper,
            final boolean selected,
            final AuditTrailPermissionSupportContainer container) {
        DataChangeController.handleSelectedAll(helper.node(), helper, selected, container);
    }

    static void handleSelectedAll(
            final TreeDataNode node,
            final PermissionOnItemsHelper helper,
            final boolean selected,
            final AuditTrailPermissionSupportContainer container) {
        // Works like handleSelectedMonth, but for every month at once through the support
        // container.
        container.permitEverything(
                node,
                selected,
                (Set) helper.getItemsWithPermission().collect(Collectors.toSet()),
                (Set) helper.getItemsWithoutPermission().collect(Collectors.toSet())
        );
    }

}
