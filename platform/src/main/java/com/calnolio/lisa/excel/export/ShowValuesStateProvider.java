package com.calnolio.lisa.excel.export;

/**
 * A tree node that can hide its values while it is expanded (its children show them).
 */
public interface ShowValuesStateProvider {

	/** Whether the node's values are hidden while it is expanded. */
	boolean omitValuesWhileExpanded();
}
