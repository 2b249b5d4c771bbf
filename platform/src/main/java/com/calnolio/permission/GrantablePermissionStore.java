package com.calnolio.permission;

public class GrantablePermissionStore {
}
