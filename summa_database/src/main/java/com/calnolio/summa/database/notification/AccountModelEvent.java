package com.calnolio.summa.database.notification;

/**
 * Marks events that concern accounts.
 */
public interface AccountModelEvent {
}
