package com.calnolio.sarah.client.user;

public class UserRoleChooser<T> {
}
