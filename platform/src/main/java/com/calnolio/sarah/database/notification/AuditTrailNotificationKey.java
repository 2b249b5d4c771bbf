package com.calnolio.sarah.database.notification;

public class AuditTrailNotificationKey {
}
