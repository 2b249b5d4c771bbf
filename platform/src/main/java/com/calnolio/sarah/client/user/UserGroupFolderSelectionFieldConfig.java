package com.calnolio.sarah.client.user;

/**
 * A user selection by the level of the user tree it is limited to: 1 the whole tree (users and groups), 2 users,
 * 3 user groups. Nothing is a valid choice.
 */
public class UserGroupFolderSelectionFieldConfig extends UserSelectionFieldConfig {

	public static final byte LEVEL_WORKSPACE = 1;
	public static final byte LEVEL_USER = 2;
	public static final byte LEVEL_USERGROUP = 3;

	private final byte level;

	public UserGroupFolderSelectionFieldConfig(byte level) {
		super(toType(level), true);
		this.level = level;
	}

	public byte getLevel() {
		return level;
	}

	private static byte toType(byte level) {
		switch (level) {
			case LEVEL_WORKSPACE:
				return TYPE_USER_OR_USERGROUP;
			case LEVEL_USER:
				return TYPE_USER;
			case LEVEL_USERGROUP:
				return TYPE_USERGROUP;
			default:
				throw new IllegalArgumentException("unknown user tree level " + level);
		}
	}
}
