package com.calnolio.lisa.widgets.tabbedpane;

import java.awt.Component;

import javax.swing.JPopupMenu;

import com.calnolio.lisa.useraction.UserActionList;

/**
 * Shows a user action list as a popup menu.
 */
public final class PopupManager {

	private PopupManager() {
	}

	/**
	 * Shows the actions at x/y relative to the invoker; an empty list shows nothing.
	 *
	 * @param focusFirstItem whether the first menu item gets the keyboard focus
	 */
	public static void showPopup(UserActionList actions, Component invoker, int x, int y, boolean focusFirstItem) {
		if (actions == null || actions.isEmpty()) {
			return;
		}
		JPopupMenu menu = actions.createPopupMenu();
		menu.show(invoker, x, y);
		if (focusFirstItem && menu.getComponentCount() > 0) {
			menu.getComponent(0).requestFocusInWindow();
		}
	}

	/** Shows the menu at x/y relative to the invoker. */
	public static void showPopup(JPopupMenu menu, Component invoker, int x, int y) {
		menu.show(invoker, x, y);
	}
}
