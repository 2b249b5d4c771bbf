package com.calnolio.lisa.widgets.combobox;

import java.util.Collection;

/**
 * Told when the user chose more than one node in a selection field (e.g. with the control key):
 * the first chosen node and all chosen ones.
 */
public interface AdditionalSelectionHandler {

	void handleAdditionalSelection(Object first, Collection<Object> selection);
}
