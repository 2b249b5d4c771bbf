package com.calnolio.common.dom.base.detailpanel;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.node.AbstractDOMNode;

/**
 * Builds the user interface of DOM nodes.
 */
public final class DOMGUIController
{
	/** Where a node's section is shown. */
	public enum Mode
	{
		/** in the detail panel, with all configuration tabs */
		DP_SECTION,
		/** as a preview of the node's data only */
		PREVIEW;


		public boolean isDPSection()
		{
			return this == DP_SECTION;
		}
	}

	/** Additional choices for a section. */
	public enum Options
	{
		/** leave out the tab that shows the node's input and output columns */
		NO_INPUT_OUTPUT_TAB
	}


	private DOMGUIController()
	{
	}


	/** The section of the node, on a new model of it. */
	public static DOMDPSection createDPSection(DOMUIContext context, AbstractDOMNode node, boolean forceReadOnly, Mode mode,
			Options... options)
	{
		return node.createDOMDPSection(context, new DOMDPSectionModel(context, node), forceReadOnly, mode, options);
	}
}
