/*
 * Keeps the selection in its own field and fires a change event only when the new value differs by
 * equals from the old.
 */
package com.calnolio.lisa.selection;

import java.util.Objects;

/**
 * A selection model that keeps the selection itself.
 */
public class DefaultSelectionModel extends AbstractSelectionModel {

	private Object selection;

	public DefaultSelectionModel() {
	}

	public DefaultSelectionModel(Object selection) {
		this.selection = selection;
	}

	@Override
	public Object getSelection() {
		return selection;
	}

	@Override
	public void setSelection(Object selection) {
		Object old = this.selection;
		this.selection = selection;
		// An equal value is still stored but tells no listener.
		if (!Objects.equals(old, selection)) {
			fireSelectionModelEvent(this, old, selection);
		}
	}
}
