package com.calnolio.changeevent.database.model;

/**
 * An element whose change events are recorded in the context of another object.
 */
public interface ChangeEventContextProvider {

	/** The object id of the object the change events belong to. */
	long getChangeEventContextOID();

	/** A context given by the object id alone. */
	final class Adapter implements ChangeEventContextProvider {

		private final long contextOID;

		public Adapter(long contextOID) {
			this.contextOID = contextOID;
		}

		@Override
		public long getChangeEventContextOID() {
			return contextOID;
		}
	}
}
