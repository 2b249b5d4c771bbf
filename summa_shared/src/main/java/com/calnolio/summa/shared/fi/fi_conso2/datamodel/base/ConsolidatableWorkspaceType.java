/*
 * Lists the fixed set of consolidation workspaces; each constant holds a display name built with
 * UIName.DE, and getWorkspaceName returns it unchanged.
 */
package com.calnolio.summa.shared.fi.fi_conso2.datamodel.base;

import ln.base_data.i18n.UIName;

public enum ConsolidatableWorkspaceType {
    ACCOUNTING_AREA_WORKSPACE(UIName.DE("Buchungskreise")),
    CONSOLIDATION_AREA_WORKSPACE(UIName.DE("Konzerne")),
    ORGANISATION_ELEMENT_WORKSPACE(UIName.DE("Organisationselemente")),;

    private final UIName workspaceName;

    ConsolidatableWorkspaceType(UIName workspaceName) {
        this.workspaceName = workspaceName;
    }

    public UIName getWorkspaceName() {
        return workspaceName;
    }
}
