package com.calnolio.sarah.database.notification;

public interface ModelListener {
}
