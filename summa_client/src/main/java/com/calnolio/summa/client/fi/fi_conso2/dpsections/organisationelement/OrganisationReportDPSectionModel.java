/*
 * Loads the hierarchy category report for the summary section and decides the section's access
 * mode. loadData runs the default loading, then fetches the report from the organisation element
 * servlet and stores it under reportKey, where the report tab's viewer reads it. The mode is write
 * access with the create-and-modify permission, read access with the show-hierarchy permission,
 * and no access otherwise.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;

public final class OrganisationReportDPSectionModel extends DefaultDPSectionModel {

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // constants
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    static final String reportKey = "consolidatableHierarchyCategoryReport";


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // overrides
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void loadData() throws LoadDataException {
        super.loadData();
        try {
            final OrganisationElementManagerServlet servlet = (OrganisationElementManagerServlet) ServletAccess.get(OrganisationElementManagerServlet.class);
            set(
                reportKey,
                servlet.readConsolidatableHierarchyCategoryReport()
            );
            // The change flag is cleared after storing the fetched report, so freshly loaded data
            // does not count as an unsaved edit.
            propHasChanged().set(false);
        } catch (ServerAccessException e) {
            // A server failure is first shown to the user, then rethrown as LoadDataException so
            // the caller knows loading failed.
            ServerAccessUIUtil.showErrorMessage(context, e);
            throw new LoadDataException(e);
        }
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // The checks run in order, so the create-and-modify permission grants write access even
        // without the show permission.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }

        return DPSectionModel.DPSectionMode.NO_ACCESS;
    }
}
