package com.calnolio.user.shared.permission;

public interface ParentUserGroupsPermissionStoresOwner {
}
