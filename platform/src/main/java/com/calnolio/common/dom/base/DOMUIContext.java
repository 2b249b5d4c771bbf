package com.calnolio.common.dom.base;

import com.calnolio.common.dom.base.section.DOMExplorerDetailSection;

/**
 * The execution context of an edit made through the user interface.
 */
public interface DOMUIContext extends DOMExecutionContext
{
	/** The section the document is edited in. */
	DOMExplorerDetailSection getCurrentDOMSection();
}
