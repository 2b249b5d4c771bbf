package com.calnolio.user.database.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.ModelCreateEvent;
import com.calnolio.permission.SecurityManager;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.misc.SessionUser;
import com.calnolio.user.shared.permission.UserPermissionStore;

import ln.base_data.permission.Permission;
import ln.base_data.time.point.UTC;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentLinkedHashSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The users and user groups of a model, its password policy, the record of the changes of their
 * permissions and the failed logins counted per user since the user's last login. New users and
 * groups enter it themselves.
 */
public class UserModel extends DefaultPersistentObject implements PersistentNotificationKey, DefaultObjectGraphMember {

	/** The property told to listeners when the user tree changed. */
	public static final String property_userTree = "userTree";

	/** The key under which users or groups added or removed are told. */
	public static final ClassNotificationKey NOTIFICATION_KEY = new ClassNotificationKey(UserModel.class.getName());

	private Set<User> users;
	private Set<UserGroup> userGroups;
	private PasswordSecurityConfiguration passwordSecurityConfiguration;
	private List<PermissionChange> permissionChanges;

	/** The failed logins by the object ID of the user: their number and the time of the last one. */
	private final Map<Long, LoginFailures> loginFailures = new LinkedHashMap<>();

	public UserModel() {
		users = new PersistentLinkedHashSet<>();
		userGroups = new PersistentLinkedHashSet<>();
		passwordSecurityConfiguration = new PasswordSecurityConfiguration();
		permissionChanges = new PersistentArrayList<>();
	}

	public UserModel(LogConstructorElement element) {
		super(element);
	}

	public UserModel(InstanceConstructorElement element) {
		super(element);
	}

	/** The user model of the current model. */
	public static UserModel current() {
		return ModelRoot.current().getUserModel();
	}

	/**
	 * The user of the current session; without a session (e.g. a request authorized by its
	 * header) the user the thread's security manager acts for; null where there is neither.
	 */
	@Nullable
	public static User currentUser() {
		Session session = SessionManager.currentSessionOrNull();
		SessionUser sessionUser = session == null ? null : session.getSessionUser();
		if (sessionUser == null && SecurityManager.getIfPresent() instanceof UserSecurityManager) {
			sessionUser = ((UserSecurityManager) SecurityManager.getIfPresent()).getSessionUser();
		}
		if (sessionUser == null) {
			return null;
		}
		return IdentifiableManager.current().<User>getIdentifiableOptional(sessionUser.getObjectID()).orElse(null);
	}

	public Iterator<User> getUserIterator() {
		return new ArrayList<>(users).iterator();
	}

	public List<UserGroup> getUserGroups() {
		return new ArrayList<>(userGroups);
	}

	public Iterator<UserGroup> getUserGroupIterator() {
		return getUserGroups().iterator();
	}

	/** The groups the holder belongs to now. */
	public List<UserGroup> getActiveGroupsOf(PermissionHolder holder) {
		UTC now = UTC.now();
		List<UserGroup> result = new ArrayList<>();
		for (UserGroup group : userGroups) {
			if (group.isMemberAt(holder, now)) {
				result.add(group);
			}
		}
		return result;
	}

	void addUser(User user) {
		if (users.add(user)) {
			fireUserTreeChanged(DefaultPropertyChangeEvent.createAddEvent(this, property_userTree, user));
		}
	}

	void removeUser(User user) {
		if (users.remove(user)) {
			fireUserTreeChanged(DefaultPropertyChangeEvent.createRemoveEvent(this, property_userTree, user));
		}
	}

	/**
	 * Tells the listeners of this model, and those of {@link #NOTIFICATION_KEY}, that its users or
	 * groups changed: a user added or removed (the event carries the user), a group changed (an edit).
	 */
	private void fireUserTreeChanged(DefaultPropertyChangeEvent event) {
		IdentifiableDependencyManager.current().firePropertyChange(this, event);
		NotificationHandler.current().schedule(new ModelCreateEvent(NOTIFICATION_KEY, this));
	}

	private Transaction txn() {
		return Transaction.containsTransaction() ? Transaction.current() : null;
	}

	@NotNull
	public PasswordSecurityConfiguration getPasswordSecurityConfiguration() {
		return (PasswordSecurityConfiguration) _ln_getChangeManager(txn()).getFieldValue(this, 2, txn());
	}

	public void setPasswordSecurityConfiguration(@NotNull PasswordSecurityConfiguration configuration) {
		_ln_getChangeManager(txn()).setFieldValue(this, 2, Objects.requireNonNull(configuration), txn());
	}

	/** Counts a failed login of the user. */
	public void loginFailed(@NotNull User user, @NotNull UTC time) {
		synchronized (loginFailures) {
			LoginFailures failures = loginFailures.get(user.getObjectID());
			loginFailures.put(user.getObjectID(), new LoginFailures(failures == null ? 1 : failures.getCount() + 1, time));
		}
	}

	/** Takes over the failed logins of the user kept in a backup. */
	public void restoreLoginFailures(@NotNull User user, @NotNull LoginFailures failures) {
		synchronized (loginFailures) {
			loginFailures.put(user.getObjectID(), failures);
		}
	}

	/** A login of the user succeeded: its failed logins are no longer counted. */
	public void loginSucceeded(@NotNull User user) {
		synchronized (loginFailures) {
			loginFailures.remove(user.getObjectID());
		}
	}

	/** The failed logins by the object ID of the user. */
	@NotNull
	public Map<Long, LoginFailures> getLoginFailures() {
		synchronized (loginFailures) {
			return new LinkedHashMap<>(loginFailures);
		}
	}

	/** The failed logins of a user: how many, and when the last one was. */
	public static final class LoginFailures {

		private final int count;
		@NotNull
		private final UTC last;

		public LoginFailures(int count, @NotNull UTC last) {
			this.count = count;
			this.last = last;
		}

		public int getCount() {
			return count;
		}

		@NotNull
		public UTC getLast() {
			return last;
		}
	}

	/**
	 * Records the change of the holder's own permissions and roles from the state before, made now by
	 * the current user; where they are the same, nothing is recorded.
	 */
	public void recordPermissionChange(@NotNull AbstractPermissionHolder holder, @NotNull UserPermissionStore before) {
		User user = currentUser();
		PermissionChange change = new PermissionChange(holder.getObjectID(), UTC.now(), user == null ? "" : user.getNameAsString(),
			before, holder.getOwnPermissionStore());
		if (change.changesAnything()) {
			addPermissionChange(change);
		}
	}

	/** Adds a recorded change (one read from a backup). */
	public void addPermissionChange(@NotNull PermissionChange change) {
		permissionChanges.add(change);
	}

	/** The recorded changes of the permissions of users and groups, oldest first. */
	@NotNull
	public List<PermissionChange> getPermissionChanges() {
		return new ArrayList<>(permissionChanges);
	}

	/**
	 * The holder's own permissions and roles at the time: as the last change recorded until then left
	 * them, before its first recorded change as they were before it, and without one as they are now.
	 */
	@NotNull
	public UserPermissionStore getOwnPermissionStoreAt(@NotNull AbstractPermissionHolder holder, @NotNull UTC time) {
		UserPermissionStore result = null;
		for (PermissionChange change : permissionChanges) {
			if (change.getHolderObjectID() != holder.getObjectID()) {
				continue;
			}
			if (change.getTime().isAfter(time)) {
				return result == null ? change.getBefore() : result;
			}
			result = change.getAfter();
		}
		return result == null ? holder.getOwnPermissionStore() : result;
	}

	/** A change of the own permissions and roles of a user or group: when, by whom, before and after. */
	public static final class PermissionChange {

		private final long holderObjectID;
		@NotNull
		private final UTC time;
		@NotNull
		private final String changedBy;
		@NotNull
		private final UserPermissionStore before;
		@NotNull
		private final UserPermissionStore after;

		public PermissionChange(long holderObjectID, @NotNull UTC time, @NotNull String changedBy,
				@NotNull UserPermissionStore before, @NotNull UserPermissionStore after) {
			this.holderObjectID = holderObjectID;
			this.time = time;
			this.changedBy = changedBy;
			this.before = before;
			this.after = after;
		}

		public long getHolderObjectID() {
			return holderObjectID;
		}

		@NotNull
		public UTC getTime() {
			return time;
		}

		@NotNull
		public String getChangedBy() {
			return changedBy;
		}

		@NotNull
		public UserPermissionStore getBefore() {
			return before;
		}

		@NotNull
		public UserPermissionStore getAfter() {
			return after;
		}

		/** Whether the permissions, the flag of all permissions or a role differ before and after. */
		public boolean changesAnything() {
			return !getChangedPermissions().isEmpty() || before.hasAllPermissions() != after.hasAllPermissions()
				|| before.getDatabaseAccessRole() != after.getDatabaseAccessRole()
				|| before.getUserAdministrationRole() != after.getUserAdministrationRole();
		}

		/** The permissions granted (true) and withdrawn (false) by the change. */
		@NotNull
		public Map<Permission, Boolean> getChangedPermissions() {
			Set<Permission> held = new LinkedHashSet<>();
			before.getLocalPermissionsIterator().forEachRemaining(held::add);
			Map<Permission, Boolean> result = new LinkedHashMap<>();
			after.getLocalPermissionsIterator().forEachRemaining(permission -> {
				if (!held.remove(permission)) {
					result.put(permission, true);
				}
			});
			held.forEach(permission -> result.put(permission, false));
			return result;
		}
	}

	void addUserGroup(UserGroup group) {
		if (userGroups.add(group)) {
			fireUserTreeChanged(DefaultPropertyChangeEvent.createEditEvent(this, property_userTree));
		}
	}

	void removeUserGroup(UserGroup group) {
		userGroups.remove(group);
		for (UserGroup other : userGroups) {
			other.removeChild(group);
		}
		fireUserTreeChanged(DefaultPropertyChangeEvent.createEditEvent(this, property_userTree));
	}

	@Override
	public int _ln_getFieldCount() {
		return 4;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object _ln_getFieldValue(int i) {
		switch (i) {
			case 0:
				return users;
			case 1:
				return userGroups;
			case 2:
				return passwordSecurityConfiguration;
			case 3:
				return permissionChanges;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		switch (i) {
			case 0:
				users = (Set<User>) o;
				break;
			case 1:
				userGroups = (Set<UserGroup>) o;
				break;
			case 2:
				passwordSecurityConfiguration = (PasswordSecurityConfiguration) o;
				break;
			case 3:
				permissionChanges = (List<PermissionChange>) o;
				break;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public String _ln_getFieldName(int i) {
		switch (i) {
			case 0:
				return "users";
			case 1:
				return "userGroups";
			case 2:
				return "passwordSecurityConfiguration";
			case 3:
				return "permissionChanges";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < 0 || i > 3) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return false;
	}
}
