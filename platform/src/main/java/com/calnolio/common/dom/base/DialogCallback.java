package com.calnolio.common.dom.base;

/**
 * Told how an editing dialog ended; asked before changes are taken over.
 *
 * @param <T> what the dialog hands over when asked whether it may be committed (e.g. its UI context)
 */
public interface DialogCallback<T> {

	/** The dialog was closed without taking the changes over. */
	void dialogCanceled();

	/** Whether the changes may be taken over; false keeps the dialog open. */
	boolean canCommit(T object);

	/** The changes were taken over (and saved where the dialog saves them). */
	void dialogCommitted();
}
