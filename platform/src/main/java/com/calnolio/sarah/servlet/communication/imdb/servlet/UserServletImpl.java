package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.permission.PermissionStore;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.user.database.model.PermissionHolder;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserGroup;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

/**
 * Users and user groups of the model's user model. Passwords reach this servlet only as
 * {@link com.calnolio.lisa.security.PasswordCoder} one-way encodings, from which no stored credential
 * can be made or checked; the password, mail and login-policy functions are therefore refused.
 */
public class UserServletImpl extends AbstractIMDBServlet implements UserServlet {

	private static final Data NO_PASSWORD_HANDLING = UIText.DE(
			"Kennwörter und Anmelderichtlinien werden von diesem Server nicht über diese Schnittstelle verwaltet.");

	@Override
	public PasswordSecurityConfiguration readPasswordSecurityConfiguration() throws ServerAccessException {
		throw new ServerAccessException(NO_PASSWORD_HANDLING);
	}

	@Override
	public void updatePasswordSecurityConfiguration(PasswordSecurityConfiguration configuration) throws ServerAccessException {
		throw new ServerAccessException(NO_PASSWORD_HANDLING);
	}

	@Override
	public void updateGenerateNewPasswordAndSendActivationMail(long userObjectID, int validDurationHours) throws ServerAccessException {
		throw new ServerAccessException(NO_PASSWORD_HANDLING);
	}

	@Override
	public void updateTwoFactorAuthenticationSecret(String loginName) throws ServerAccessException {
		throw new ServerAccessException(NO_PASSWORD_HANDLING);
	}

	@Override
	public void updatePassword(long userObjectID, String encodedCurrentPassword, String encodedNewPassword) throws ServerAccessException {
		throw new ServerAccessException(NO_PASSWORD_HANDLING);
	}

	@Override
	public SimpleTableReport readPermanentLockReport() throws ServerAccessException {
		throw new ServerAccessException(UIText.DE("Dauerhafte Sperren werden von diesem Server nicht geführt."));
	}

	/** Whether every activated user has an e-mail address. */
	@Override
	public boolean readAllUserHaveEMailAddresses() throws ServerAccessException {
		checkObserve();
		for (Iterator<User> users = UserModel.current().getUserIterator(); users.hasNext();) {
			User user = users.next();
			String eMail = user.getContactDetailsDelegate().getEMail();
			if (user.isActivated() && (eMail == null || eMail.isBlank())) {
				return false;
			}
		}
		return true;
	}

	/** A licence function: this server grants no certified professional status. */
	@Override
	public void updateLockCalnoLioCertifiedProfessional() throws ServerAccessException {
		throw new ServerAccessException(UIText.DE("Diese Funktion ist nicht lizenziert."));
	}

	@Override
	public boolean readIsExternalAuthenticationUser(long userObjectID) throws ServerAccessException {
		checkObserve();
		return find(userObjectID, User.class).getAuthenticationDelegate().isExternalAuthenticationUser();
	}

	/** A new group (it enters the user model itself), below the user folder if the parent is one. */
	@Override
	public long createNewUserGroup(NameData name, long parentObjectID) throws ServerAccessException {
		checkEdit();
		UserGroup group = new UserGroup(name);
		Identifiable parent = IdentifiableManager.current().getIdentifiableOptional(parentObjectID).orElse(null);
		if (parent instanceof Folder) {
			group.setParent((Folder) parent);
		}
		return group.getObjectID();
	}

	/** Refused: the new user's password comes one-way encoded, and a user without a password couldn't log in. */
	@Override
	public long createUser(UserCreationInfo info, long parentObjectID) throws ServerAccessException {
		checkEdit();
		throw new ServerAccessException(NO_PASSWORD_HANDLING);
	}

	@Override
	public void updateUserGroup(long userGroupObjectID, Map<Long, List<UTC_Interval>> parentIntervalsByObject,
			Map<Long, List<UTC_Interval>> childIntervalsByObject, NameData name, PermissionStore permissionStore)
			throws ServerAccessException {
		checkEdit();
		UserGroup group = find(userGroupObjectID, UserGroup.class);
		Map<PermissionHolder, List<UTC_Interval>> children = new HashMap<>();
		for (Map.Entry<Long, List<UTC_Interval>> entry : childIntervalsByObject.entrySet()) {
			children.put(find(entry.getKey(), PermissionHolder.class), entry.getValue());
		}
		Map<UserGroup, List<UTC_Interval>> parents = new HashMap<>();
		for (Map.Entry<Long, List<UTC_Interval>> entry : parentIntervalsByObject.entrySet()) {
			parents.put(find(entry.getKey(), UserGroup.class), entry.getValue());
		}
		for (UserGroup parent : UserModel.current().getUserGroups()) {
			Map<PermissionHolder, List<UTC_Interval>> members = parent.getChildPermissionHolders();
			List<UTC_Interval> intervals = parents.get(parent);
			boolean changed = intervals == null || intervals.isEmpty() ? members.remove(group) != null
					: !intervals.equals(members.put(group, intervals));
			if (changed) {
				parent.setChildPermissionHolders(members);
			}
		}
		group.setChildPermissionHolders(children);
		group.forceName(name);
		for (Permission permission : group.getOwnPermissions()) {
			group.removePermission(permission);
		}
		for (Iterator<Permission> permissions = permissionStore.getLocalPermissionsIterator(); permissions.hasNext();) {
			group.addPermission(permissions.next());
		}
		group.setHasAllPermissions(permissionStore.hasAllPermissions());
	}

	/** The user's permissions as they would be with the given own permissions and the groups it would belong to now. */
	@Override
	public PermissionStore readTemporaryUpdatedPermissionStore(long userObjectID, Map<String, Set<Permission>> categoryToPermissions,
			Map<Long, List<UTC_Interval>> parentIntervalsByObject, boolean hasAllPermissions) throws ServerAccessException {
		checkObserve();
		User user = find(userObjectID, User.class);
		PermissionStore store = new PermissionStore(user.getNameAsString(), categoryToPermissions.values().stream()
				.flatMap(Collection::stream).toList(), hasAllPermissions);
		UTC now = UTC.now();
		for (Map.Entry<Long, List<UTC_Interval>> entry : parentIntervalsByObject.entrySet()) {
			if (entry.getValue().stream().noneMatch(interval -> interval.contains(now))) {
				continue;
			}
			PermissionStore groupStore = find(entry.getKey(), UserGroup.class).getPermissionStore();
			for (Iterator<Permission> permissions = groupStore.getLocalPermissionsIterator(); permissions.hasNext();) {
				store.addPermission(permissions.next());
			}
			if (groupStore.hasAllPermissions()) {
				store.setHasAllPermissions(true);
			}
		}
		return store;
	}

	private static void checkObserve() throws ServerAccessException {
		if (!SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, die Benutzerverwaltung zu sehen."));
		}
	}

	private static void checkEdit() throws ServerAccessException {
		if (!SecurityManager.current().canEditUserAndUserGroupsWorkspace()) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, die Benutzerverwaltung zu ändern."));
		}
	}

	@NotNull
	private static <T> T find(long objectID, Class<T> type) throws ServerAccessException {
		Identifiable identifiable;
		try {
			identifiable = IdentifiableManager.current().getIdentifiable(objectID);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
		if (!type.isInstance(identifiable)) {
			throw new ServerAccessException(UIText.DE("Das Element ist hier nicht zulässig."));
		}
		return type.cast(identifiable);
	}
}
