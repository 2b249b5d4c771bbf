package com.calnolio.permission;

public class PermissionStore implements java.io.Serializable {
}
