package com.calnolio.user.shared.permission;

public class UserPermissionStore extends com.calnolio.permission.PermissionStore {
}
