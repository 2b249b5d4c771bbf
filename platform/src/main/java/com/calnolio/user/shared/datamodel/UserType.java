package com.calnolio.user.shared.datamodel;

public enum UserType {
}
