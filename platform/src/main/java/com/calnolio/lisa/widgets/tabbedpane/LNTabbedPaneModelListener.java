package com.calnolio.lisa.widgets.tabbedpane;

public interface LNTabbedPaneModelListener {

	/** Tabs were added, removed or changed. */
	void modelChanged(LNTabbedPaneModelEvent event);

	/** Another tab became the current one. */
	void currentTabChanged(LNTabbedPaneModelEvent event);
}
