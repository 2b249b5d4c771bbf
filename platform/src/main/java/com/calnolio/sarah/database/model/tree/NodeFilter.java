package com.calnolio.sarah.database.model.tree;

import org.jetbrains.annotations.NotNull;

/**
 * Selects nodes of a tree, e.g. when a tree is iterated with a filter.
 */
@FunctionalInterface
public interface NodeFilter {

	/**
	 * Whether the node passes the filter.
	 */
	boolean isValid(@NotNull Node node);
}
