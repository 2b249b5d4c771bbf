package com.calnolio.lisa.widgets.table;

import com.calnolio.lisa.useraction.UserActionList;

/**
 * How a table reacts to the user: the popup menu and clicks on cells.
 */
public interface LNTableControlModel {

	/** The actions of the popup menu for the context's selection. */
	UserActionList getUserActionList(LNTableContext context);

	/** Whether a single click on the cell already acts on it (like a link). */
	boolean isSingleClickInteractable(int row, int column);

	void userInteracted(LNTableUserInteractionEvent event);
}
