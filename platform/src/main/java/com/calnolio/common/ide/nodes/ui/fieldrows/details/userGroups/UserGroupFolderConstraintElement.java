package com.calnolio.common.ide.nodes.ui.fieldrows.details.userGroups;

public class UserGroupFolderConstraintElement {
}
