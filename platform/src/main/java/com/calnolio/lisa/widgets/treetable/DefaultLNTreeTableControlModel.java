package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.useraction.UserActionList;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * A control model of a tree table without popup menu, links or tooltips; subclasses override
 * what the table offers.
 */
public class DefaultLNTreeTableControlModel implements LNTreeTableControlModel {

	@Override
	public UserActionList getUserActionList(LNTreeTableContext context) {
		return UserActionList.EMPTY_USER_ACTION_LIST;
	}

	@Override
	public boolean isSingleClickInteractable(LNTreeTableCell cell) {
		return false;
	}

	/** Nothing happens on an interaction. */
	@Override
	public void userInteracted(LNTreeTableUserInteractionEvent event) {
	}

	@Override
	public Data getToolTip(LNTreeTableCell cell, boolean showTooltip) {
		return Text.NIL;
	}
}
