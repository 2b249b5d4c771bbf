package com.calnolio.lisa.widgets.treetable;

/**
 * A tree view whose nodes can be expanded by an expansion controller.
 */
public interface Expandable {

	void expandPathes(LNTreeTableExpansionController controller);

	void expandAll();

	void collapseAll();

	/** The level of the deepest node shown (1 for the root level). */
	int getDeepestShownLevel();

	/** The level of the focused node (1 for the root level; 1 when nothing is focused). */
	int getFocusedLevel();
}
