package com.calnolio.common.ide.nodes.ui.fieldrows.details.userGroups;

/** Which part of the user tree a user field offers. */
public enum UserGroupFolderConstraintElement {
	Workspace, User, UserGroup
}
