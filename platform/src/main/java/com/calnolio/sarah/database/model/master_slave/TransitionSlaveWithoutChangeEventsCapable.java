package com.calnolio.sarah.database.model.master_slave;

/**
 * A slave whose changes during the transition to a new master write no change events.
 */
public interface TransitionSlaveWithoutChangeEventsCapable extends SlaveCapable {
}
