package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.permission.PermissionStore;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.database.model.workspace.WorkspaceManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.user.UserPermissionChangeServlet;
import com.calnolio.user.database.model.AbstractPermissionHolder;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.datamodel.PermissionStoreSnapshot;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;
import com.calnolio.user.shared.misc.UserPermissions.LoginPermissions;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

/**
 * How the permissions of users and groups changed, as the user model records each change of their
 * own permissions and roles; the groups a holder belonged to at a time come from the intervals of
 * the memberships.
 */
public class UserPermissionChangeServletImpl extends AbstractIMDBServlet implements UserPermissionChangeServlet {

	private static final UIText GRANTED = UIText.DE("erteilt");
	private static final UIText WITHDRAWN = UIText.DE("entzogen");

	/** One row per permission granted or withdrawn, flag of all permissions or role changed: time, user, permission, change. */
	@Override
	public SimpleTableReport readPermissionChangesForPermissionHolder(long permissionHolderObjectID, UTC_Interval interval)
			throws ServerAccessException {
		checkHolder(permissionHolderObjectID);
		SimpleTableReport report = new SimpleTableReport();
		report.addLeftColumn(UIText.DE("Zeitpunkt"));
		report.addLeftColumn(UIText.DE("Geändert von"));
		report.addLeftColumn(UIText.DE("Berechtigung"));
		report.addLeftColumn(UIText.DE("Änderung"));
		for (UserModel.PermissionChange change : UserModel.current().getPermissionChanges()) {
			if (change.getHolderObjectID() != permissionHolderObjectID || !interval.contains(change.getTime())) {
				continue;
			}
			UserPermissionStore before = change.getBefore();
			UserPermissionStore after = change.getAfter();
			change.getChangedPermissions().forEach((permission, granted) ->
				addRow(report, change, describe(permission), granted ? GRANTED : WITHDRAWN));
			if (before.hasAllPermissions() != after.hasAllPermissions()) {
				addRow(report, change, UIText.DE("Alle Berechtigungen"), after.hasAllPermissions() ? GRANTED : WITHDRAWN);
			}
			if (before.getUserAdministrationRole() != after.getUserAdministrationRole()) {
				addRow(report, change, UIText.DE("Zugriff auf die Benutzerverwaltung"), after.getUserAdministrationRole().getNameForRole());
			}
			if (before.getDatabaseAccessRole() != after.getDatabaseAccessRole()) {
				addRow(report, change, UIText.DE("Zugriff auf das Datenmodell"), after.getDatabaseAccessRole().getNameForRole());
			}
		}
		return report;
	}

	private static void addRow(SimpleTableReport report, UserModel.PermissionChange change, Object permission, Object what) {
		SimpleTableReport.Row row = report.addRow();
		row.addValue(change.getTime());
		row.addValue(Name.safeValueOf(change.getChangedBy()));
		row.addValue(permission);
		row.addValue(what);
	}

	/**
	 * The permission as a user's or group's panel shows it: the workspace element it opens, or the object it is for, in
	 * its column, Lesen or Schreiben; a login permission as its tab Zugriff names it; where none names it, as it is written.
	 */
	private static UIText describe(Permission permission) {
		if (LoginPermissions.TEXTS.containsKey(permission)) {
			return LoginPermissions.TEXTS.get(permission);
		}
		Object name = permission.isObjectIDPermission() ? objectName(permission.getObjectID()) : Text.safeValueOf(permission.toString());
		WorkspaceManager workspaces = ModelRoot.current().getWorkspaceManager();
		for (WorkspaceElement element : workspaces.getAllWorkspaces(WorkspaceElement.class)) {
			String key = element.getSectionClass() == null ? "" : element.getSectionClass().getKey();
			long workspaceOID = element instanceof Workspace ? element.getObjectID() : 0;
			if (permission.equals(workspaces.getPermissionForSectionClassOrOID(key, workspaceOID, !permission.isWritePermission()))) {
				name = element.getNameData();
				break;
			}
		}
		return UIText.textDE(permission.isWritePermission() ? "%1 (Schreiben)" : "%1 (Lesen)").param("%1", name).build();
	}

	/**
	 * The own permissions and roles the holder had at the time, with those of the groups it belonged
	 * to then (as they were then), and the objects of its permissions that no longer exist.
	 */
	@Override
	public PermissionStoreSnapshot readPermissionsForPermissionHolderAt(long permissionHolderObjectID, UTC pointInTime)
			throws ServerAccessException {
		AbstractPermissionHolder holder = checkHolder(permissionHolderObjectID);
		UserPermissionStore own = UserModel.current().getOwnPermissionStoreAt(holder, pointInTime);
		List<UserGroupPermissionStore> groups = groupStoresAt(holder, pointInTime, new HashSet<>());
		PermissionStore store = holder instanceof User
			? new UserPermissionStore(own::getLocalPermissionsIterator, own.hasAllPermissions(), own.getDatabaseAccessRole(),
				own.getUserAdministrationRole(), groups)
			: new UserGroupPermissionStore(holder.getNameAsString(), own::getLocalPermissionsIterator, own.hasAllPermissions(), groups);
		Map<String, List<Long>> missingObjects = new LinkedHashMap<>();
		Map<Long, NameData> objectNames = new LinkedHashMap<>();
		own.getLocalPermissionsIterator().forEachRemaining(permission -> {
			if (permission.isObjectIDPermission()
					&& IdentifiableManager.current().getIdentifiableOptional(permission.getObjectID()).isEmpty()) {
				missingObjects.computeIfAbsent(permission.getCategory(), category -> new ArrayList<>()).add(permission.getObjectID());
				objectNames.put(permission.getObjectID(), objectName(permission.getObjectID()));
			}
		});
		return new PermissionStoreSnapshot(store, holder instanceof User ? own.getUserAdministrationRole()
			: UserAdministrationRole.NO_ACCESS, missingObjects, objectNames);
	}

	/** The stores of the groups the member belonged to at the time, each with its own groups then. */
	private static List<UserGroupPermissionStore> groupStoresAt(PermissionHolder member, UTC time, Set<UserGroup> visited) {
		List<UserGroupPermissionStore> stores = new ArrayList<>();
		for (UserGroup group : UserModel.current().getUserGroups()) {
			if (group.isMemberAt(member, time) && visited.add(group)) {
				UserPermissionStore own = UserModel.current().getOwnPermissionStoreAt(group, time);
				stores.add(new UserGroupPermissionStore(group.getNameAsString(), own::getLocalPermissionsIterator,
					own.hasAllPermissions(), groupStoresAt(group, time, visited)));
			}
		}
		return stores;
	}

	/** The name of the object, or the last one the change events recorded for it where it no longer exists. */
	private static NameData objectName(long objectID) {
		return IdentifiableManager.current().<Identifiable>getIdentifiableOptional(objectID).map(Identifiable::getNameData)
			.orElseGet(() -> ChangeEventManager.current().getNameForOID(objectID));
	}

	private static AbstractPermissionHolder checkHolder(long permissionHolderObjectID) throws ServerAccessException {
		if (!SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, die Benutzerverwaltung zu sehen."));
		}
		return ServletObjects.find(permissionHolderObjectID, AbstractPermissionHolder.class);
	}
}
