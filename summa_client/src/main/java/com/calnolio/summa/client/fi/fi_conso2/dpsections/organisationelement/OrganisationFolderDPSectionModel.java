/*
 * Loads the folder's panel data like any consolidation element, then fetches a hierarchy category
 * report for its object id and stores it under REPORT_KEY. A server failure is shown to the user
 * and turned into a LoadDataException, so the load fails instead of finishing without a report.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;

public final class OrganisationFolderDPSectionModel
        extends DefaultConsolidationDPSectionModel {

    /**
     * Package-visible, so other classes in this package can read the report under this key.
     */
    static final String REPORT_KEY = "report";

    @Override
    public void loadData()
            throws LoadDataException {
        // Must run first, because "oid" below is read from the data it loads.
        super.loadData();

        final long oid = (Long) get("oid");
        try {
            set(REPORT_KEY, ((OrganisationElementManagerServlet)ServletAccess.get(OrganisationElementManagerServlet.class))
                    .readConsolidatableHierarchyCategoryReport(oid));
        } catch (final ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(context, ex);
            // Rethrowing after the message stops the load, so the model never proceeds with a
            // missing report.
            throw new LoadDataException(ex);
        }
    }
}
