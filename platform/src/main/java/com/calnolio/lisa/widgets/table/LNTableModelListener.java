package com.calnolio.lisa.widgets.table;

/**
 * Told of changes of a table's model.
 */
public interface LNTableModelListener {

	void modelChanged(LNTableModelEvent event);
}
