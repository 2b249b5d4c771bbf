package com.calnolio.user.shared.datamodel;

public class PermissionStoreSnapshot {
}
