/*
 * Computes whether a tree node counts as permitted in one audit-trail permission column, from
 * three flags read off the column and its parent support container.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionColumnContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

final class PermissionStateEvaluator {

    private PermissionStateEvaluator() {
    }

    static boolean isColumnPermitted(TreeDataNode node, AuditTrailPermissionColumnContainer columnContainer) {
        AuditTrailPermissionSupportContainer supportContainer = columnContainer.parent();
        boolean isSelected = columnContainer.getUnmodifiableSelectedItems().contains(node);
        boolean isInRowSet = supportContainer.getUnmodifiableRowSet().contains(node);
        boolean completeAreaColumn = columnContainer.isCompleteAreaColumn(node);

        // Reduces to this: permitted when the node is selected and is either in a complete-area
        // column or in the row set, or when all three flags are false. A selected node that is in
        // neither gives false.
        final boolean permitted =
                (!completeAreaColumn && !isInRowSet && !isSelected) ||
                        (completeAreaColumn && !isInRowSet && isSelected) ||
                        (!completeAreaColumn && isInRowSet && isSelected) ||
                        (completeAreaColumn && isInRowSet && isSelected);

        // The everything-permitted case inverts the result, so the all-false case above yields
        // false.
        if (supportContainer.isEverythingPermitted(node)) {
            return !permitted;
        }

        return permitted;
    }

}
