package com.calnolio.common.dom.base.section;

/**
 * How the tree of a document is shown in its editing section. The default shows every node;
 * editors of a kind of document subclass it.
 */
public class DOMExplorerConfig {

	/** Whether the root node itself is shown as the top of the tree. */
	public boolean isRootVisible() {
		return true;
	}
}
