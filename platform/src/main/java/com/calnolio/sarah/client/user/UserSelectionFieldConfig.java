package com.calnolio.sarah.client.user;

/**
 * What a user selection field lets the user choose: users, user groups or both, and whether
 * nothing is a valid choice.
 */
public class UserSelectionFieldConfig {

	public static final byte TYPE_USER = 1;
	public static final byte TYPE_USER_OR_USERGROUP = 2;
	public static final byte TYPE_USERGROUP = 3;

	public static final UserSelectionFieldConfig USER = new UserSelectionFieldConfig(TYPE_USER, false);
	public static final UserSelectionFieldConfig USER_OR_NULL = new UserSelectionFieldConfig(TYPE_USER, true);
	public static final UserSelectionFieldConfig USER_OR_USERGROUP = new UserSelectionFieldConfig(TYPE_USER_OR_USERGROUP, false);
	public static final UserSelectionFieldConfig USER_OR_USERGROUP_OR_NULL = new UserSelectionFieldConfig(TYPE_USER_OR_USERGROUP, true);
	public static final UserSelectionFieldConfig USERGROUP_OR_NULL = new UserSelectionFieldConfig(TYPE_USERGROUP, true);

	private final byte type;
	private final boolean nullAllowed;

	/**
	 * @param type {@link #TYPE_USER}, {@link #TYPE_USER_OR_USERGROUP} or {@link #TYPE_USERGROUP}
	 */
	public UserSelectionFieldConfig(byte type, boolean nullAllowed) {
		if (type < TYPE_USER || type > TYPE_USERGROUP) {
			throw new IllegalArgumentException("unknown user selection type " + type);
		}
		this.type = type;
		this.nullAllowed = nullAllowed;
	}

	public byte getType() {
		return type;
	}

	public boolean isUsersSelectable() {
		return type != TYPE_USERGROUP;
	}

	public boolean isUserGroupsSelectable() {
		return type != TYPE_USER;
	}

	public boolean isNullAllowed() {
		return nullAllowed;
	}
}
