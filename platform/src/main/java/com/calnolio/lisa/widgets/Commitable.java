package com.calnolio.lisa.widgets;

/**
 * A component with an edit in progress that can be taken over or thrown away.
 */
public interface Commitable {

	void commitEditing();

	void abortEditing();
}
