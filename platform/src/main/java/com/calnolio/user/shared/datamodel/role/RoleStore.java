package com.calnolio.user.shared.datamodel.role;

public class RoleStore {
}
