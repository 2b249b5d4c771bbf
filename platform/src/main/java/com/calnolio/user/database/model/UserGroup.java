package com.calnolio.user.database.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.changeevent.util.converter.SarahActionIDConverter;
import com.calnolio.sarah.database.model.changeevent.util.converter.SarahCategoryIDConverter;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.point.UTC;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * A group of users and user groups. Its members belong to it during the given time intervals and
 * get the permissions of the group while they do.
 */
public class UserGroup extends AbstractPermissionHolder implements DefaultObjectGraphMember, ChangeEventOwner {

	private static final String[] EXTRA_FIELDS = withHolderFields("childHolders");

	public UserGroup(NameData name) {
		super(name, Symbol.NIL);
		initExtraField(FIRST_OWN_FIELD, new PersistentHashMap<PermissionHolder, List<UTC_Interval>>());
		UserModel.current().addUserGroup(this);
		ChangeEventService.get().create(this, SarahActionIDConverter.CREATED);
	}

	/** A group with a fixed object ID (one read from a backup). */
	public UserGroup(long objectID, NameData name) {
		super(objectID, name, Symbol.NIL);
		initExtraField(FIRST_OWN_FIELD, new PersistentHashMap<PermissionHolder, List<UTC_Interval>>());
		UserModel.current().addUserGroup(this);
	}

	public UserGroup(LogConstructorElement element) {
		super(element);
	}

	public UserGroup(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	protected String[] getExtraFieldNames() {
		return EXTRA_FIELDS;
	}

	@SuppressWarnings("unchecked")
	private Map<PermissionHolder, List<UTC_Interval>> childHolders() {
		return (Map<PermissionHolder, List<UTC_Interval>>) getExtraField(FIRST_OWN_FIELD);
	}

	/** The members of this group with the intervals of their membership. */
	public Map<PermissionHolder, List<UTC_Interval>> getChildPermissionHolders() {
		Map<PermissionHolder, List<UTC_Interval>> result = new LinkedHashMap<>();
		childHolders().forEach((holder, intervals) -> result.put(holder, new ArrayList<>(intervals)));
		return result;
	}

	/** Makes the permission holders of the map (others are ignored) the members of this group. */
	public void setChildPermissionHolders(Map<? extends UserElement, List<UTC_Interval>> children) {
		childHolders().clear();
		children.forEach((child, intervals) -> {
			if (child instanceof PermissionHolder && child != this) {
				childHolders().put((PermissionHolder) child, List.copyOf(intervals));
			}
		});
		scheduleModelEditEvent();
	}

	void putChild(PermissionHolder child, List<UTC_Interval> intervals) {
		childHolders().put(child, List.copyOf(intervals));
	}

	void removeChild(PermissionHolder child) {
		childHolders().remove(child);
	}

	List<UTC_Interval> getIntervals(PermissionHolder child) {
		List<UTC_Interval> intervals = childHolders().get(child);
		return intervals == null ? Collections.emptyList() : intervals;
	}

	/** Whether the holder is a member of this group at the time. */
	public boolean isMemberAt(PermissionHolder holder, UTC time) {
		for (UTC_Interval interval : getIntervals(holder)) {
			if (interval.contains(time)) {
				return true;
			}
		}
		return false;
	}

	/** The groups this group is a member of now. */
	public List<UserGroup> getActiveParentGroups() {
		return UserModel.current().getActiveGroupsOf(this);
	}

	/** The activated users that are members now, directly or through member groups. */
	public Set<User> getTransitiveActiveUsers() {
		Set<User> result = new LinkedHashSet<>();
		collectActiveUsers(this, UTC.now(), result, Collections.newSetFromMap(new IdentityHashMap<>()));
		return result;
	}

	private static void collectActiveUsers(UserGroup group, UTC now, Set<User> result, Set<UserGroup> visited) {
		if (!visited.add(group)) {
			return;
		}
		for (PermissionHolder child : group.childHolders().keySet()) {
			if (!group.isMemberAt(child, now)) {
				continue;
			}
			if (child instanceof User && ((User) child).isActivated()) {
				result.add((User) child);
			} else if (child instanceof UserGroup) {
				collectActiveUsers((UserGroup) child, now, result, visited);
			}
		}
	}

	/** The permissions of this group, with the stores of the groups it belongs to now. */
	@Override
	public UserGroupPermissionStore getPermissionStore() {
		return getPermissionStore(Collections.newSetFromMap(new IdentityHashMap<>()));
	}

	private UserGroupPermissionStore getPermissionStore(Set<UserGroup> visited) {
		visited.add(this);
		List<UserGroupPermissionStore> parentStores = new ArrayList<>();
		for (UserGroup parent : getActiveParentGroups()) {
			if (!visited.contains(parent)) {
				parentStores.add(parent.getPermissionStore(visited));
			}
		}
		return new UserGroupPermissionStore(getNameAsString(), getLocalPermissions(), hasAllPermissions(), parentStores);
	}

	/** Also the members (object ID to the intervals of the membership). */
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		Map<Long, List<UTC_Interval>> children = new LinkedHashMap<>();
		childHolders().forEach((holder, intervals) -> children.put(holder.getObjectID(), new ArrayList<>(intervals)));
		data.put("childPermissionHolders", children);
		return data;
	}

	@Override
	public short getChangeEventCategoryID() {
		return SarahCategoryIDConverter.USER_GROUP;
	}

	@Override
	public IdentifiableView createIdentifiableView() {
		TreeDataNode node = new TreeDataNode(getObjectID(), getNameData(), getClass().getName(),
			IdentifiableUtil.getURIPath(this));
		node.setSymbol(getSymbol());
		return node;
	}

	@Override
	protected void doKill(java.util.Set<OptionalStructureChangeHint> structureChangeHints) {
		ChangeEventService.get().create(this, SarahActionIDConverter.DELETED, new HiddenNameParameter(getNameData()));
		UserModel.current().removeUserGroup(this);
		super.doKill(structureChangeHints);
	}
}
