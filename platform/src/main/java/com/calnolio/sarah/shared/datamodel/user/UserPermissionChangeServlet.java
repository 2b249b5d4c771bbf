package com.calnolio.sarah.shared.datamodel.user;

public class UserPermissionChangeServlet {
}
