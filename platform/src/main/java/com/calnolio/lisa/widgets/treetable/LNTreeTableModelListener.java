/*
 * Callback registered with a tree table or format model through addTreeTableModelListener, told of
 * each change as one event.
 */
package com.calnolio.lisa.widgets.treetable;

public interface LNTreeTableModelListener {

	void modelChanged(LNTreeTableModelEvent event);
}
