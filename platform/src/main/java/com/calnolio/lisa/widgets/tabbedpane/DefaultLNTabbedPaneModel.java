/*
 * Keeps an ordered list of tabs and the index of the current one, and tells listeners about each
 * change. Adding, removing and editing tabs fire modelChanged. Choosing another tab first asks
 * every listener through modelWillChange, where a VetoException cancels the choice, and then fires
 * currentTabChanged. Removing tabs moves the current tab without asking. The current index is -1
 * when there is no current tab, and is otherwise kept pointing at the same tab as tabs are
 * inserted or removed before it.
 */
package com.calnolio.lisa.widgets.tabbedpane;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The tabs of a tabbed pane: component, title, symbol and tooltip each, and the current tab.
 */
public class DefaultLNTabbedPaneModel {

	/**
	 * A constructed tab never holds a null title or tooltip, because NIL is put in their place;
	 * the symbol may stay null.
	 */
	private static final class Tab {
		final Component component;
		Data<?> title;
		Symbol symbol;
		Data<?> toolTip;

		Tab(Component component, Data<?> title, Symbol symbol, Data<?> toolTip) {
			this.component = component;
			this.title = title == null ? Text.NIL : title;
			this.symbol = symbol;
			this.toolTip = toolTip == null ? Text.NIL : toolTip;
		}
	}

	private final List<Tab> tabs = new ArrayList<>();
	/**
	 * Listeners may add or remove listeners while an event is being fired, since iteration runs
	 * over a snapshot of the list.
	 */
	private final List<LNTabbedPaneModelListener> listeners = new CopyOnWriteArrayList<>();
	private int currentTabIndex = -1;

	public void addTab(Component component, Data<?> title) {
		insertTab(tabs.size(), component, title, null, Text.NIL);
	}

	public void addTab(Component component, Data<?> title, Symbol symbol) {
		insertTab(tabs.size(), component, title, symbol, Text.NIL);
	}

	public void addTab(Component component, Data<?> title, Symbol symbol, Data<?> toolTip) {
		insertTab(tabs.size(), component, title, symbol, toolTip);
	}

	/**
	 * The first tab added becomes the current one.
	 */
	public void insertTab(int index, Component component, Data<?> title, Symbol symbol, Data<?> toolTip) {
		tabs.add(index, new Tab(component, title, symbol, toolTip));
		// An insert at or before the current tab moves that tab one place right; for example, with
		// current 2, an insert at 1 makes it 3. A current index of -1 is never raised here.
		if (currentTabIndex >= index) {
			currentTabIndex++;
		}
		fireModelChanged(new LNTabbedPaneModelEvent(LNTabbedPaneModelEvent.TAB_ADDED, component, null));
		// With no current tab, the new tab is chosen through setCurrentTabIndex, after TAB_ADDED,
		// so a listener can still veto it and leave the index at -1.
		if (currentTabIndex < 0) {
			setCurrentTabIndex(index);
		}
	}

	public void removeTab(Component component) {
		int index = indexOf(component);
		if (index < 0) {
			return;
		}
		tabs.remove(index);
		// After the removal: a tab before the current one gives 3 tabs, current 2, remove 0,
		// current 1; the current last tab falls back to its left neighbour, as in current 2 of 3
		// becoming 1; the only tab leaves -1.
		boolean currentRemoved = index == currentTabIndex;
		if (index < currentTabIndex || currentRemoved && currentTabIndex >= tabs.size()) {
			currentTabIndex--;
		}
		fireModelChanged(new LNTabbedPaneModelEvent(LNTabbedPaneModelEvent.TAB_REMOVED, component, null));
		// A removed current tab is replaced without modelWillChange, so nothing can veto it; the
		// removed component is passed as the old tab.
		if (currentRemoved) {
			fireCurrentTabChanged(component);
		}
	}

	public void removeAllTabs() {
		boolean hadCurrent = currentTabIndex >= 0;
		Component current = getCurrentTab();
		tabs.clear();
		currentTabIndex = -1;
		fireModelChanged(new LNTabbedPaneModelEvent(LNTabbedPaneModelEvent.TABS_CHANGED, null, null));
		if (hadCurrent) {
			fireCurrentTabChanged(current);
		}
	}

	public int getTabCount() {
		return tabs.size();
	}

	public Component getTabAt(int index) {
		return tabs.get(index).component;
	}

	public int indexOf(Component component) {
		for (int i = 0; i < tabs.size(); i++) {
			// Compares by identity, and the first match wins.
			if (tabs.get(i).component == component) {
				return i;
			}
		}
		return -1;
	}

	@NotNull
	public Data getTitleAt(int index) {
		return tabs.get(index).title;
	}

	public Symbol getSymbolAt(int index) {
		return tabs.get(index).symbol;
	}

	public Data<?> getToolTipAt(int index) {
		return tabs.get(index).toolTip;
	}

	public void setTitleAt(int index, Data<?> title) {
		// Keeps the tab's symbol and tooltip, and fires the same TABS_CHANGED event as
		// setPropertiesAt.
		setPropertiesAt(index, title, tabs.get(index).symbol, tabs.get(index).toolTip);
	}

	public void setPropertiesAt(int index, Data<?> title, Symbol symbol, Data<?> toolTip) {
		Tab tab = tabs.get(index);
		tab.title = title == null ? Text.NIL : title;
		tab.symbol = symbol;
		tab.toolTip = toolTip == null ? Text.NIL : toolTip;
		fireModelChanged(new LNTabbedPaneModelEvent(LNTabbedPaneModelEvent.TABS_CHANGED, tab.component, null));
	}

	/** The current tab; null when there is none. */
	public Component getCurrentTab() {
		return currentTabIndex < 0 ? null : tabs.get(currentTabIndex).component;
	}

	public int getCurrentTabIndex() {
		return currentTabIndex;
	}

	public void setCurrentTab(Component component) {
		// An unknown component gives index -1, which clears the current tab instead of throwing.
		setCurrentTabIndex(indexOf(component));
	}

	public void setCurrentTabIndex(int index) {
		// -1 is allowed and means no current tab.
		if (index < -1 || index >= tabs.size()) {
			throw new IndexOutOfBoundsException("tab index " + index + " of " + tabs.size());
		}
		if (index != currentTabIndex) {
			Component old = getCurrentTab();
			LNTabbedPaneModelEvent change = new LNTabbedPaneModelEvent(LNTabbedPaneModelEvent.CURRENT_TAB_CHANGED,
					index < 0 ? null : tabs.get(index).component, old);
			try {
				// Listeners earlier in the list have already been asked when a later one vetoes;
				// none of them is told that the change was dropped.
				for (LNTabbedPaneModelListener listener : listeners) {
					listener.modelWillChange(change);
				}
			} catch (com.calnolio.lisa.beans.VetoException e) {
				// a listener keeps the current tab
				return;
			}
			// The index is set before firing, so the event takes the new tab from getCurrentTab.
			currentTabIndex = index;
			fireCurrentTabChanged(old);
		}
	}

	public void addLNTabbedPaneModelListener(LNTabbedPaneModelListener listener) {
		listeners.add(listener);
	}

	public void removeLNTabbedPaneModelListener(LNTabbedPaneModelListener listener) {
		listeners.remove(listener);
	}

	protected void fireModelChanged(LNTabbedPaneModelEvent event) {
		for (LNTabbedPaneModelListener listener : listeners) {
			listener.modelChanged(event);
		}
	}

	private void fireCurrentTabChanged(Component oldTab) {
		LNTabbedPaneModelEvent event = new LNTabbedPaneModelEvent(LNTabbedPaneModelEvent.CURRENT_TAB_CHANGED, getCurrentTab(), oldTab);
		for (LNTabbedPaneModelListener listener : listeners) {
			listener.currentTabChanged(event);
		}
	}
}
