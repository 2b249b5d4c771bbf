/*
 * Declares an interface with no members; implementing it requires nothing.
 */
package com.calnolio.sarah.client.task.widgets;

public interface TaskableDPSectionModel {
}
