/*
 * Decides and applies a row selection in the audit-trail permission view. changeData derives the
 * new selected state of the helper's current node from the support container and lets the injected
 * permissionFilter veto it. It then records the row selection and spreads it over the node's area
 * through PermissionChangeApplier, passing handleSelectedAll as the per-selection callback along
 * with the stored period.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.sections.audittrail.dpsectiontabs.PermissionOnItemsHelper;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailPermissionSupportContainer;

import java.util.function.Function;

class PermissionSelectionController implements DataChangeController {

    private final AuditTrailPermissionSupportContainer supportContainer;
    private final PermissionOnItemsHelper itemsHelper;
    private final Period period;
    private final TreeDataNode areaRootNode;
    private final Function<Boolean, Boolean> permissionFilter;

    PermissionSelectionController(AuditTrailPermissionSupportContainer supportContainer,
                                  PermissionOnItemsHelper itemsHelper, Period period, TreeDataNode areaRootNode,
                                  Function<Boolean, Boolean> permissionFilter) {
        this.supportContainer = supportContainer;
        this.itemsHelper = itemsHelper;
        this.period = period;
        this.areaRootNode = areaRootNode;
        this.permissionFilter = permissionFilter;
    }

    @Override
    public boolean changeData() {
        // The node counts as selected when both checks agree: everything permitted and already in
        // the row set gives true, while everything permitted but not in the row set gives false.
        boolean selected = supportContainer.isEverythingPermitted(itemsHelper.node()) ==
                supportContainer.getUnmodifiableRowSet().contains(itemsHelper.node());

        // A filter result of false ends the call with nothing changed, and false is returned.
        if (!permissionFilter.apply(selected)) {
            return false;
        }

        supportContainer.setRowSelect(itemsHelper.node(), selected);
        PermissionChangeApplier.of(supportContainer, itemsHelper)
                .applyAreaSelection(
                        sel -> DataChangeController.handleSelectedAll(itemsHelper.getAreaRootNode(areaRootNode),
                                itemsHelper, sel, supportContainer), period);
        return true;
    }

}
