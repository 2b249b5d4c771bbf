package com.calnolio.lisa.widgets.treetable;

/**
 * A tree view whose nodes can be expanded by an expansion controller.
 */
public interface Expandable {

	void expandPathes(LNTreeTableExpansionController controller);
}
