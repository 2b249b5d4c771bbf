package com.calnolio.identifiable.shared.datamodel;

/**
 * An object that is invalid while updates caused by a database access are still under way.
 */
public interface EventCallbackValidatable {

	void setValid(boolean valid);
}
