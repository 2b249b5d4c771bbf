package com.calnolio.user.database.model;

public interface PermissionHolder {
}
