package com.calnolio.lisa.widgets.menu;

import com.calnolio.lisa.useraction.UserActionList;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the entries of a menu of the application frame. The list is asked for each time the menu opens, so it
 * may reflect the current state.
 */
public interface LNMenuController {

	/** The actions (and sub lists, shown as sub menus) of the menu. */
	@NotNull
	UserActionList getUserActionList();
}
