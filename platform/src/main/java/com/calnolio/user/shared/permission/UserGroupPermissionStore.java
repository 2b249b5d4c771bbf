package com.calnolio.user.shared.permission;

public class UserGroupPermissionStore {
}
