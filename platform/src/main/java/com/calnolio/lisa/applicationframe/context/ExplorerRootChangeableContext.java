package com.calnolio.lisa.applicationframe.context;

/**
 * An explorer context whose explorer can show a node of its tree as root.
 */
public interface ExplorerRootChangeableContext extends ExplorerContext {

	/** Shows the node as root of the explorer. */
	void setViewRoot(Object node);
}
