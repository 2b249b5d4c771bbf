/*
 * Section model for root employee forms that denies access according to the model's role value and
 * supplies the document shown when access is denied.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class RootEmployeeFormDPSectionModel extends DefaultDPSectionModel {

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Role NONE without the HR form permission gives NO_ACCESS; every other combination falls
        // back to the default mode, so role NONE with the permission gets the superclass's mode.
        final EmployeeRole role = (EmployeeRole) getValue("role");
        if (role == EmployeeRole.NONE && !com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }
        return super.getDPSectionMode();
    }

    public MediaDocument getAccessDeniedMediaDocument() {
        // Each call builds a new document holding one paragraph, "Kein Zugriff!", with the
        // paragraph style ID p_h_center.
        final MediaDocument document = new MediaDocument();
        final ParagraphBlock noAccessText = new ParagraphBlock(new TextContent(UIText.DE("Kein Zugriff!")));
        noAccessText.setParagraphStyleID("p_h_center");
        document.addBlock(noAccessText);
        return document;
    }
}
