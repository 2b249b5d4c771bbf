package com.calnolio.user.database.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.sarah.database.model.workspace.elements.UserAndUserGroupsWorkspaceElement;
import com.calnolio.user.shared.datamodel.role.databaseaccess.DatabaseAccessRole;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.permission.UserPermissionStore;

import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.UTC_Interval;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * Base of users and user groups: the permissions they hold themselves and their roles. The
 * subclass's extra fields start with HOLDER_FIELDS.
 */
public abstract class AbstractPermissionHolder extends AbstractUserElement implements PermissionHolder, PanelDataProvider, Navigatable {

	protected static final String[] HOLDER_FIELDS = { "permissions", "hasAllPermissions", "databaseAccessRole",
			"userAdministrationRole" };
	/** The index of the subclass's first own extra field. */
	protected static final int FIRST_OWN_FIELD = HOLDER_FIELDS.length;

	protected AbstractPermissionHolder(NameData name, Symbol symbol) {
		super(name, symbol);
		initHolderFields();
	}

	/** A holder with a fixed object ID (one read from a backup). */
	protected AbstractPermissionHolder(long objectID, NameData name, Symbol symbol) {
		super(objectID, name, symbol);
		initHolderFields();
	}

	private void initHolderFields() {
		initExtraField(0, new PersistentHashSet<Permission>());
		initExtraField(1, false);
		initExtraField(2, DatabaseAccessRole.NO_ACCESS);
		initExtraField(3, UserAdministrationRole.NO_ACCESS);
	}

	protected AbstractPermissionHolder(LogConstructorElement element) {
		super(element);
	}

	protected AbstractPermissionHolder(InstanceConstructorElement element) {
		super(element);
	}

	/** The holder in Benutzer und Benutzergruppen, for those who may see that section (as a "userSection_" link). */
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		ObjectIDNavigationPoint point = new ObjectIDNavigationPoint(UserAndUserGroupsWorkspaceElement.SECTION_KEY, getNameData(), getObjectID());
		if (!com.calnolio.permission.SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
			throw NavigationException.denied(point);
		}
		return point;
	}

	/** The holder fields followed by the given ones. */
	protected static String[] withHolderFields(String... ownFields) {
		String[] result = new String[HOLDER_FIELDS.length + ownFields.length];
		System.arraycopy(HOLDER_FIELDS, 0, result, 0, HOLDER_FIELDS.length);
		System.arraycopy(ownFields, 0, result, HOLDER_FIELDS.length, ownFields.length);
		return result;
	}

	@SuppressWarnings("unchecked")
	protected final Set<Permission> getLocalPermissions() {
		return (Set<Permission>) getExtraField(0);
	}

	/** A copy of the permissions the holder holds itself (not those of its roles or groups). */
	public Set<Permission> getOwnPermissions() {
		return new LinkedHashSet<>(getLocalPermissions());
	}

	/** The permissions and roles the holder holds itself, as the record of its permission changes keeps them. */
	public UserPermissionStore getOwnPermissionStore() {
		return new UserPermissionStore(getLocalPermissions(), hasAllPermissions(), getDatabaseAccessRole(),
			getUserAdministrationRole(), List.of());
	}

	@Override
	public void addPermission(Permission permission) {
		if (getLocalPermissions().add(permission)) {
			scheduleModelEditEvent();
		}
	}

	public void removePermission(Permission permission) {
		if (getLocalPermissions().remove(permission)) {
			scheduleModelEditEvent();
		}
	}

	public boolean hasAllPermissions() {
		return (Boolean) getExtraField(1);
	}

	public void setHasAllPermissions(boolean hasAllPermissions) {
		setExtraField(1, hasAllPermissions);
	}

	public DatabaseAccessRole getDatabaseAccessRole() {
		return (DatabaseAccessRole) getExtraField(2);
	}

	public void setDatabaseAccessRole(DatabaseAccessRole role) {
		setExtraField(2, role);
	}

	public UserAdministrationRole getUserAdministrationRole() {
		return (UserAdministrationRole) getExtraField(3);
	}

	public void setUserAdministrationRole(UserAdministrationRole role) {
		setExtraField(3, role);
	}

	/**
	 * The values of the detail panel: login name, permissions and the groups the holder belongs to (group
	 * object ID to the intervals of the membership).
	 */
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = new HashMap<>();
		data.put("oid", getObjectID());
		data.put("name", getNameData());
		data.put("login_name", getName());
		data.put("permissionStore", getPermissionStore());
		Map<Long, List<UTC_Interval>> parents = new LinkedHashMap<>();
		for (UserGroup group : UserModel.current().getUserGroups()) {
			if (!group.getIntervals(this).isEmpty()) {
				parents.put(group.getObjectID(), new ArrayList<>(group.getIntervals(this)));
			}
		}
		data.put("parentPermissionHolders", parents);
		return data;
	}
}
