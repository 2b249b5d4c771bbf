/*
 * Handles a change to one item's permission in one month. It takes the value from
 * PermissionStateEvaluator.isColumnPermitted, offers it to the permission function and, if
 * approved, writes it for the helper's node in this column. After that write,
 * PermissionChangeApplier brings the month, row and area summary flags into line, in that order.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.PermissionOnItemsHelper;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionColumnContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

import java.util.function.Function;

class ItemDataChangeController implements DataChangeController {

    private final AuditTrailPermissionColumnContainer columnContainer;
    private final PermissionOnItemsHelper helper;
    private final Period period;
    private final TreeDataNode root;
    private final Function<Boolean, Boolean> permissionFunction;

    ItemDataChangeController(
            final AuditTrailPermissionColumnContainer columnContainer,
            final PermissionOnItemsHelper helper,
            final Period period,
            final TreeDataNode root,
            final Function<Boolean, Boolean> permissionFunction
    ) {
        this.columnContainer = columnContainer;
        this.helper = helper;
        this.period = period;
        this.root = root;
        this.permissionFunction = permissionFunction;
    }

    @Override
    public boolean changeData() {
        // The parent support container is the one the row and area flags are written to.
        final AuditTrailPermissionSupportContainer permissions = columnContainer.parent();
        final boolean isSelected = PermissionStateEvaluator.isColumnPermitted(
                helper.node(),
                columnContainer
        );

        if (permissionFunction.apply(isSelected)) {
            // The single cell is written first, because the summary steps below count permissions
            // that include this new value.
            columnContainer.setPermitted(helper.node(), isSelected);
            // The month flag updates only the column's own selection, while the area flag uses the
            // area root from the helper rather than the helper's node.
            PermissionChangeApplier.of(permissions, helper)
                    .applyColumnSelection(b -> DataChangeController.handleSelectedMonth(helper, b, columnContainer), columnContainer)
                    .applyRowSelection(permissions::setRowSelect, period)
                    .applyAreaSelection(b -> DataChangeController.handleSelectedAll(helper.getAreaRootNode(root), helper, b, permissions), period);
            return true;
        }

        return false;
    }
}
