package com.calnolio.user.shared.datamodel;

import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The permissions of a user or group as they were at one time, with the objects the permissions
 * named that no longer exist (by category) and the names those objects had.
 */
public final class PermissionStoreSnapshot implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final PermissionStore permissionStore;
	@NotNull
	private final UserAdministrationRole userAdministrationRole;
	private final Map<String, List<Long>> missingObjectsByCategory;
	private final Map<Long, NameData> objectNames;

	public PermissionStoreSnapshot(@NotNull PermissionStore permissionStore, @NotNull UserAdministrationRole userAdministrationRole,
			@NotNull Map<String, List<Long>> missingObjectsByCategory, @NotNull Map<Long, NameData> objectNames) {
		this.permissionStore = permissionStore;
		this.userAdministrationRole = userAdministrationRole;
		this.missingObjectsByCategory = new LinkedHashMap<>(missingObjectsByCategory);
		this.objectNames = new LinkedHashMap<>(objectNames);
	}

	@NotNull
	public PermissionStore getPermissionStore() {
		return permissionStore;
	}

	@NotNull
	public UserAdministrationRole getUserAdministrationRole() {
		return userAdministrationRole;
	}

	/** The categories with permissions on objects that no longer exist. */
	@NotNull
	public Set<String> getMissingObjectCategories() {
		return Collections.unmodifiableSet(missingObjectsByCategory.keySet());
	}

	@NotNull
	public List<Long> getMissingObjectsByCategory(@NotNull String category) {
		List<Long> objects = missingObjectsByCategory.get(category);
		return objects == null ? List.of() : Collections.unmodifiableList(objects);
	}

	/** The name the object had; null if it is not known. */
	@Nullable
	public NameData getObjectName(@NotNull Long objectID) {
		return objectNames.get(objectID);
	}
}
