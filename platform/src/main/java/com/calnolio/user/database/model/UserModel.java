package com.calnolio.user.database.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;

import ln.base_data.time.point.UTC;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentLinkedHashSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.Nullable;

/**
 * The users and user groups of a model. New users and groups enter it themselves.
 */
public class UserModel extends DefaultPersistentObject implements PersistentNotificationKey, DefaultObjectGraphMember {

	/** The property told to listeners when the user tree changed. */
	public static final String property_userTree = "userTree";

	private Set<User> users;
	private Set<UserGroup> userGroups;

	public UserModel() {
		users = new PersistentLinkedHashSet<>();
		userGroups = new PersistentLinkedHashSet<>();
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

	/** The user of the current session; null outside of a session. */
	@Nullable
	public static User currentUser() {
		Session session = SessionManager.currentSessionOrNull();
		if (session == null || session.getSessionUser() == null) {
			return null;
		}
		return IdentifiableManager.current().<User>getIdentifiableOptional(session.getSessionUser().getObjectID())
				.orElse(null);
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
			fireUserTreeChanged();
		}
	}

	void removeUser(User user) {
		if (users.remove(user)) {
			fireUserTreeChanged();
		}
	}

	/** Tells the listeners of this model that its users changed. */
	private void fireUserTreeChanged() {
		IdentifiableDependencyManager.current().firePropertyChange(this,
				DefaultPropertyChangeEvent.createEditEvent(this, property_userTree));
	}

	void addUserGroup(UserGroup group) {
		userGroups.add(group);
	}

	void removeUserGroup(UserGroup group) {
		userGroups.remove(group);
		for (UserGroup other : userGroups) {
			other.removeChild(group);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object _ln_getFieldValue(int i) {
		switch (i) {
			case 0:
				return users;
			case 1:
				return userGroups;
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
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < 0 || i > 1) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return false;
	}
}
