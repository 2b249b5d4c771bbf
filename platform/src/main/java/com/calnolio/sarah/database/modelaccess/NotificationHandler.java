package com.calnolio.sarah.database.modelaccess;

public class NotificationHandler {
}
