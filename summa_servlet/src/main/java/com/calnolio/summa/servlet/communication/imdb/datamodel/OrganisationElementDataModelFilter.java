package com.calnolio.summa.servlet.communication.imdb.datamodel;

import java.util.Collections;
import java.util.List;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import ln.base_data.permission.Permission;

/**
 * Filter of the trees of organisation elements: shows only the elements the current user has the access
 * permission for (checked with the security manager of the current thread).
 */
public class OrganisationElementDataModelFilter implements DataModelFilter {

	@Override
	public boolean showTreeElement(Object element) {
		long oid;
		if (element instanceof OrganisationElement) {
			oid = ((OrganisationElement) element).getObjectID();
		}
		else if (element instanceof OrganisationElementTreeDataNode) {
			oid = ((OrganisationElementTreeDataNode) element).getObjectID();
		}
		else {
			// folders and anything else are shown
			return true;
		}
		// the general permission to see the consolidation hierarchy shows every element
		return granted(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY)
				|| granted(SummaPermissions.createOrganizationElementAccessPermission(oid, false));
	}

	private static boolean granted(Permission permission) {
		return SecurityManager.current().hasPermission(permission);
	}

	@Override
	public List<? extends Identifiable> getIdentifiableChildren(Identifiable identifiable) {
		if (identifiable instanceof Folder) {
			return ((Folder) identifiable).getChildren();
		}
		return Collections.emptyList();
	}

	@Override
	public boolean showParentInCaseOfVisibleChild() {
		// an element the user may not see stays hidden even if elements below it are shown
		return false;
	}
}
