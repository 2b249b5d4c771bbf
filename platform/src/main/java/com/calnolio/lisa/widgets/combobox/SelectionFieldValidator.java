package com.calnolio.lisa.widgets.combobox;

import com.calnolio.lisa.selection.SelectionException;

/**
 * Decides whether a value may be chosen in a selection field.
 */
@FunctionalInterface
public interface SelectionFieldValidator<T> {

	/**
	 * @throws SelectionException with a message for the user when the value may not be chosen
	 */
	void checkSelection(T value) throws SelectionException;

	/** Lets every value be chosen. */
	class EmptyValidator<T> implements SelectionFieldValidator<T> {

		@Override
		public void checkSelection(T value) {
			// every value may be chosen
		}
	}
}
