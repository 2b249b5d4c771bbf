package com.calnolio.binding.collection.list;

/**
 * The kind of a change made to an observable list.
 */
public enum ListChange {

	/** A value was put into the list. */
	INSERT,

	/** A value was taken out of the list. */
	REMOVE;
}
