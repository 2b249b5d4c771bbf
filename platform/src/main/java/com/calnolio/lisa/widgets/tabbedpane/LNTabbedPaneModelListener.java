package com.calnolio.lisa.widgets.tabbedpane;

public interface LNTabbedPaneModelListener {

	/** Tabs were added, removed or changed. */
	void modelChanged(LNTabbedPaneModelEvent event);

	/** Another tab became the current one; by default nothing is done. */
	default void currentTabChanged(LNTabbedPaneModelEvent event) {
	}

	/**
	 * Another tab is about to become the current one (the event's tab, its value the current one);
	 * a VetoException keeps the current tab. By default nothing is vetoed.
	 */
	default void modelWillChange(LNTabbedPaneModelEvent event) throws com.calnolio.lisa.beans.VetoException {
	}
}
