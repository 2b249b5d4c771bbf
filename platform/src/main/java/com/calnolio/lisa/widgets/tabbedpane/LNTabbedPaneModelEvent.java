package com.calnolio.lisa.widgets.tabbedpane;

import java.awt.Component;

/**
 * A change of a tabbed pane model.
 */
public class LNTabbedPaneModelEvent {

	public static final int TAB_ADDED = 0;
	public static final int TAB_REMOVED = 1;
	/** Titles, symbols or tooltips changed, or the tabs were rebuilt. */
	public static final int TABS_CHANGED = 2;
	public static final int CURRENT_TAB_CHANGED = 3;

	private final int type;
	private final Component tab;
	private final Object value;

	/**
	 * @param tab   the tab concerned, null when several are
	 * @param value an extra value (e.g. the former current tab), may be null
	 */
	public LNTabbedPaneModelEvent(int type, Component tab, Object value) {
		this.type = type;
		this.tab = tab;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public Component getTab() {
		return tab;
	}

	public Object getValue() {
		return value;
	}
}
