/*
 * Handles a click on a month column header: it applies one state to every item in that month, then
 * updates the area flag. Unlike the single-item controller, it does not update row flags.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.PermissionOnItemsHelper;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionColumnContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

import java.util.function.Function;

class MonthDataChangeController implements DataChangeController {
    private final AuditTrailPermissionColumnContainer columnContainer;
    private final PermissionOnItemsHelper helper;
    private final Period period;
    private final TreeDataNode root;
    private final Function<Boolean, Boolean> permissionFunction;

    MonthDataChangeController(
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
        final AuditTrailPermissionSupportContainer permissions = columnContainer.parent();
        final boolean isSelected = columnContainer.isCompleteAreaColumn(helper.node());
        // The written state depends on both flags. For example, if everything is not permitted and
        // the column is incomplete, false == false gives true and the month is filled. If
        // everything is not permitted and the column is complete, the month is cleared. If
        // everything is permitted, the result equals the column's current completeness.
        final boolean isMonthPermitted = permissions.isEverythingPermitted(helper.node()) == isSelected;
        if (permissionFunction.apply(isMonthPermitted)) {
            // This writes through the column container for all items with and without permission,
            // before the area check counts them.
            DataChangeController.handleSelectedMonth(helper, isMonthPermitted, columnContainer);
            PermissionChangeApplier.of(permissions, helper)
                    .applyAreaSelection(
                            b -> DataChangeController.handleSelectedAll(
                                    helper.getAreaRootNode(root),
                                    helper,
                                    b,
                                    permissions),
                            period);
            return true;
        }
        return false;
    }
}
