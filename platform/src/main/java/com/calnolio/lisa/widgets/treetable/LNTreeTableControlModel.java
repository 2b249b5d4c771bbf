package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.useraction.UserActionList;

import ln.base_data.Data;

/**
 * How a tree table reacts to the user: the popup menu, clicks on cells and tooltips.
 */
public interface LNTreeTableControlModel {

	/** The actions of the popup menu for the context's selection; empty for no menu. */
	UserActionList getUserActionList(LNTreeTableContext context);

	/** Whether a single click on the cell triggers something (the cell looks like a link). */
	boolean isSingleClickInteractable(LNTreeTableCell cell);

	void userInteracted(LNTreeTableUserInteractionEvent event);

	/** The tooltip of the cell; NIL for none. */
	Data getToolTip(LNTreeTableCell cell, boolean showTooltip);
}
