package com.calnolio.summa.servlet.communication.imdb.datamodel;

import java.util.Collections;
import java.util.List;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;

import ln.base_data.permission.Permission;

/**
 * Filter of the trees of adjustment (valuation) levels and groups: shows only the elements the current user has the access
 * permission for (checked with the security manager of the current thread).
 */
public class ValuationLevelDataModelFilter implements DataModelFilter {

	@Override
	public boolean showTreeElement(Object element) {
		if (element instanceof ValuationLevelGroup) {
			return granted(SummaPermissions.createValuationLevelGroupAccessPermission(((ValuationLevelGroup) element).getObjectID(), false));
		}
		if (element instanceof ValuationLevelDelta) {
			return granted(SummaPermissions.createValuationLevelDeltaAccessPermission(((ValuationLevelDelta) element).getObjectID(), false));
		}
		if (element instanceof IdentifiableView) {
			IdentifiableView view = (IdentifiableView) element;
			if (ValuationLevelGroup.class.getName().equals(view.getDelegateClass())) {
				return granted(SummaPermissions.createValuationLevelGroupAccessPermission(view.getObjectID(), false));
			}
			if (ValuationLevelDelta.class.getName().equals(view.getDelegateClass())) {
				return granted(SummaPermissions.createValuationLevelDeltaAccessPermission(view.getObjectID(), false));
			}
		}
		// folders and anything else are shown
		return true;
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
