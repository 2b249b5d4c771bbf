package com.calnolio.user.database.model;

public class UserModel {
}
