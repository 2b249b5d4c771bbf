package com.calnolio.sarah.client.view.viewfiltertreemodel;

import java.util.function.BooleanSupplier;

/**
 * Decides whether a node of a filtered tree is shown, given whether it is valid itself and a
 * test of the validity of its children.
 */
public interface ParentStructureBehavior {

	/**
	 * @param nodeValid     whether the filter accepts the node
	 * @param hasShownChild tells whether at least one child of the node is shown
	 */
	boolean isShown(boolean nodeValid, BooleanSupplier hasShownChild);
}
