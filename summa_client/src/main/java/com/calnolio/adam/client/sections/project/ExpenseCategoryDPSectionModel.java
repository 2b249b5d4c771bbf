package com.calnolio.adam.client.sections.project;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

/**
 * Default model for the detail panel of an expense category.
 */
public class ExpenseCategoryDPSectionModel extends DefaultDPSectionModel {

    /**
     * Returns the mode of this detail panel model, i.e. if the panel is editable for the user.
     * 
     * @return the detail panel mode
     */
    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // The permission is checked on every call, so the mode follows the current security
        // context. Without the permission the panel is read-only.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EDIT_EXPENSE_CATEGORIES_PERMISSION)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        }
        return DPSectionModel.DPSectionMode.READ_ACCESS;
    }

}
