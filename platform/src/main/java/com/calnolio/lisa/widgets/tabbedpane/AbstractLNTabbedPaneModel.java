package com.calnolio.lisa.widgets.tabbedpane;

import java.awt.Component;
import java.awt.Container;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A tabbed pane model whose tabs a subclass gives (e.g. from its own data) rather than one that
 * tabs are added to: it names the tabs, their properties and the current tab, and tells the
 * listeners (see fireModelChanged) when they change.
 */
public abstract class AbstractLNTabbedPaneModel extends DefaultLNTabbedPaneModel {

	@Override
	public abstract int getTabCount();

	@Override
	public abstract Container getTabAt(int index);

	@NotNull
	@Override
	public abstract Data getTitleAt(int index);

	@Override
	public abstract Symbol getSymbolAt(int index);

	@Override
	public abstract Data getToolTipAt(int index);

	/** The index of the tab; -1 where it is none of them. */
	public abstract int indexOf(Container tab);

	public abstract void setCurrentTab(Container tab);

	/** The current tab; null when there is none. */
	@Override
	public abstract Container getCurrentTab();

	@Override
	public final int indexOf(Component component) {
		return component instanceof Container ? indexOf((Container) component) : -1;
	}

	@Override
	public final void setCurrentTab(Component component) {
		setCurrentTab(component instanceof Container ? (Container) component : null);
	}

	@Override
	public int getCurrentTabIndex() {
		Container current = getCurrentTab();
		return current == null ? -1 : indexOf(current);
	}

	@Override
	public void setCurrentTabIndex(int index) {
		if (index < -1 || index >= getTabCount()) {
			throw new IndexOutOfBoundsException("tab index " + index + " of " + getTabCount());
		}
		setCurrentTab(index < 0 ? null : getTabAt(index));
	}

	/** The tabs come from the subclass; none can be added. */
	@Override
	public void insertTab(int index, Component component, Data<?> title, Symbol symbol, Data<?> toolTip) {
		throw new IllegalStateException("the tabs of " + getClass().getName() + " are given by the model itself");
	}

	/** The tabs come from the subclass; none can be removed. */
	@Override
	public void removeTab(Component component) {
		throw new IllegalStateException("the tabs of " + getClass().getName() + " are given by the model itself");
	}

	/** The tabs come from the subclass; none can be removed. */
	@Override
	public void removeAllTabs() {
		throw new IllegalStateException("the tabs of " + getClass().getName() + " are given by the model itself");
	}

	/** The tabs come from the subclass, which names their properties. */
	@Override
	public void setPropertiesAt(int index, Data<?> title, Symbol symbol, Data<?> toolTip) {
		throw new IllegalStateException("the tabs of " + getClass().getName() + " are given by the model itself");
	}
}
