package com.calnolio.api.permission;

public enum PermissionType {
}
