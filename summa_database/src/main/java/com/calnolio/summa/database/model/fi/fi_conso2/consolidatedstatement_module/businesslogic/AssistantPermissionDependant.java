package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import calnolio.api.rest.Resource;

import org.jetbrains.annotations.Nullable;

/**
 * Some Resources need to check if the assistant is shown / hidden by SarahPermissions.
 * Implement this interface to do so.
 */
public interface AssistantPermissionDependant extends Resource {

	@Override
	default boolean hasStructureReadAccess() {
		Tree tree = getTree();
		// Without a tree, this object is cast to Identifiable, so any implementation that can
		// return a null tree must also be Identifiable.
		if (tree == null) {
			// Without a tree, the permission is checked directly on this object
			return com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(((Identifiable) this).getObjectID(), false));
		} else {
			return tree.hasRQLPermission(false);
		}
	}

	/**
	 * Follows the same rule as read access, with the write flag set to true; getTree() is called
	 * twice, so it must return the same result both times.
	 */
	default boolean hasStructureWriteAccess() {
		if (getTree() == null) {
			// Without a tree, the permission is checked directly on this object
			return com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(((Identifiable) this).getObjectID(), true));
		} else {
			return getTree().hasRQLPermission(true);
		}
	}

	@Nullable
	Tree getTree();

}
