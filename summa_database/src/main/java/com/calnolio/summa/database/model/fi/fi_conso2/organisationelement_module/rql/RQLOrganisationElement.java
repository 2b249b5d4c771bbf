/*
 * Gives organisation element resources a default read check: hasValueReadAccess asks the current
 * SecurityManager whether the user holds the organisation element access permission built from
 * this resource's object ID, passing false as the second argument.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.shared.SummaPermissions;

/**
 * Interface for all RQL Resources that maps to an {@link OrganisationElement} instance.
 */
public interface RQLOrganisationElement extends RQLHierarchyElement, OrganisationElementStructurePermissionDependant, Identifiable {

    @Override
    default public boolean hasValueReadAccess() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createOrganizationElementAccessPermission(getObjectID(), false));
    }
}
