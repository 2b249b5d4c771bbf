/*
 * An empty interface that declares no methods and no constants.
 */
package com.calnolio.sarah.database.task;

public interface EMailNotificationHandler {
}
