package com.calnolio.identifiable.shared.datamodel;

/**
 * An object that can take over the state of another object of its kind, keeping its identity.
 */
public interface Updatable {

	void updateBy(Updatable updatable);
}
