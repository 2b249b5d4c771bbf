package com.calnolio.common.dom.base.node;

import com.calnolio.common.dom.base.DOMExecutionContext;

/**
 * Is told when something a node depends on changes, or when a node is removed.
 */
public interface DOMNodeListener
{
	/** What changed. */
	enum Subject
	{
		/** the data coming into the node (e.g. the output of the preceding pipeline entry) */
		INPUT,
		/** the configuration of the node itself */
		CONFIGURATION
	}


	void subjectChanged(DOMExecutionContext context, Subject subject);


	/**
	 * @param killed the node removed
	 * @param parent the parent it was removed from
	 */
	void nodeKilled(DOMExecutionContext context, AbstractDOMNode killed, AbstractDOMNode parent);
}
