package com.calnolio.summa.servlet.communication.imdb.datamodel;

import java.util.Collections;
import java.util.List;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import ln.base_data.permission.Permission;

/**
 * Filter of the trees of time levels (data levels): shows only the elements the current user has the access
 * permission for (checked with the security manager of the current thread).
 */
public class TimeLevelDataModelFilter implements DataModelFilter {

	@Override
	public boolean showTreeElement(Object element) {
		if (element instanceof TimeLevel) {
			return granted(SummaPermissions.createTimeLevelAccessPermission(((TimeLevel) element).getObjectID(), false));
		}
		if (element instanceof IdentifiableView && TimeLevel.class.getName().equals(((IdentifiableView) element).getDelegateClass())) {
			return granted(SummaPermissions.createTimeLevelAccessPermission(((IdentifiableView) element).getObjectID(), false));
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
