/*
 * Supplies the data model for the anonymous rating section. It loads the default data, then fixes
 * the phase and phase state, and it chooses the section mode from the role, the HR employee-form
 * permission and the ratingFinished flag. It also provides the centred "no access" document shown
 * when access is denied.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.i18n.UIText;

public class AnonymousRatingFormDPSectionModel extends DefaultDPSectionModel {


    @Override
    public void loadData() throws LoadDataException {
        // The phase values are set after the default load, so they replace anything that load put
        // under these keys.
        super.loadData();
        set("phase", Phase.EMPLOYEE);
        set("phaseState", PhaseState.WORK_IN_PROGRESS);
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Expects role and ratingFinished to be set, because ratingFinished is unboxed. A
        // TEAM_LEADER-type role without HR permission gets NO_ACCESS. An employee, or an HR user,
        // gets the default mode while the rating is open and READ_ACCESS once it is finished.
        final EmployeeRole role = (EmployeeRole) getValue("role");
        final boolean anonymousEmployee = (Boolean) getValue("ratingFinished");


        if (role != EmployeeRole.EMPLOYEE  // Employees may always see the form
                && !com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }

        if (!anonymousEmployee) {
            return super.getDPSectionMode();
        }

        return DPSectionModel.DPSectionMode.READ_ACCESS;
    }


    @Override
    public MediaDocument getAccessDeniedMediaDocument() {
        // Builds a single paragraph styled p_h_center.
        final MediaDocument doc = new MediaDocument();
        final ParagraphBlock block = new ParagraphBlock(new TextContent(UIText.DE("Kein Zugriff!")));
        block.setParagraphStyleID("p_h_center");
        doc.addBlock(block);
        return doc;
    }
}
