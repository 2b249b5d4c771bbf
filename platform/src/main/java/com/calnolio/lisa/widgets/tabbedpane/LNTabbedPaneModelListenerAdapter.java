package com.calnolio.lisa.widgets.tabbedpane;

/**
 * Ignores every event; subclasses override what they need.
 */
public class LNTabbedPaneModelListenerAdapter implements LNTabbedPaneModelListener {

	@Override
	public void modelChanged(LNTabbedPaneModelEvent event) {
	}

	@Override
	public void currentTabChanged(LNTabbedPaneModelEvent event) {
	}
}
