package com.calnolio.lisa.widgets.tabbedpane;

import com.calnolio.lisa.widgets.LNPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

/**
 * A panel with a Swing tabbed pane that shows a DefaultLNTabbedPaneModel and follows its changes;
 * choosing a tab makes it the model's current tab, unless a listener of the model vetoes it.
 */
public class LNTabbedPane extends LNPanel {

	private final DefaultLNTabbedPaneModel model;
	private final JTabbedPane tabs;
	private boolean syncing;
	private Component additionalFirstComponent;

	public LNTabbedPane(DefaultLNTabbedPaneModel model) {
		this(model, SwingConstants.TOP);
	}

	public LNTabbedPane(DefaultLNTabbedPaneModel model, int tabPlacement) {
		super(new BorderLayout());
		this.model = model;
		this.tabs = new JTabbedPane(tabPlacement, JTabbedPane.SCROLL_TAB_LAYOUT);
		add(tabs, BorderLayout.CENTER);
		model.addLNTabbedPaneModelListener(new LNTabbedPaneModelListener() {
			@Override
			public void modelChanged(LNTabbedPaneModelEvent event) {
				rebuild();
			}

			@Override
			public void currentTabChanged(LNTabbedPaneModelEvent event) {
				syncSelection();
			}
		});
		tabs.addChangeListener(e -> {
			if (!syncing && tabs.getSelectedIndex() != model.getCurrentTabIndex()) {
				model.setCurrentTabIndex(tabs.getSelectedIndex());
				// a vetoed change leaves the model's tab current
				syncSelection();
			}
		});
		rebuild();
	}

	/**
	 * A tabbed pane without a border of its own, to sit inside another panel.
	 */
	public static LNTabbedPane createEmbedded(DefaultLNTabbedPaneModel model) {
		return createEmbedded(model, SwingConstants.TOP);
	}

	public static LNTabbedPane createEmbedded(DefaultLNTabbedPaneModel model, int tabPlacement) {
		LNTabbedPane pane = new LNTabbedPane(model, tabPlacement);
		pane.tabs.setBorder(null);
		pane.tabs.setOpaque(false);
		return pane;
	}

	public DefaultLNTabbedPaneModel getLNTabbedPaneModel() {
		return model;
	}

	public java.awt.Component getTabAt(int index) {
		return model.getTabAt(index);
	}

	public java.awt.Component getCurrentTab() {
		return model.getCurrentTab();
	}

	public int getCurrentTabIndex() {
		return model.getCurrentTabIndex();
	}

	public void setCurrentTab(java.awt.Component tab) {
		model.setCurrentTab(tab);
	}

	public int getTabCount() {
		return tabs.getTabCount();
	}

	/** @param tabPlacement SwingConstants.TOP, BOTTOM, LEFT or RIGHT */
	public void setTabPlacement(int tabPlacement) {
		tabs.setTabPlacement(tabPlacement);
	}

	/** Shows the component (e.g. a tool bar) above the tabs; null removes it. */
	public void setAdditionalFirstComponent(Component component) {
		if (additionalFirstComponent != null) {
			remove(additionalFirstComponent);
		}
		additionalFirstComponent = component;
		if (component != null) {
			add(component, BorderLayout.NORTH);
		}
		revalidate();
		repaint();
	}

	private void rebuild() {
		syncing = true;
		try {
			// where the model holds the same tabs, only a title, symbol or tooltip changed: the tabs stay in the window,
			// so a field in one (e.g. an editor typed in) keeps the focus
			boolean sameTabs = tabs.getTabCount() == model.getTabCount();
			for (int i = 0; sameTabs && i < model.getTabCount(); i++) {
				sameTabs = tabs.getComponentAt(i) == model.getTabAt(i);
			}
			if (!sameTabs) {
				tabs.removeAll();
			}
			for (int i = 0; i < model.getTabCount(); i++) {
				Symbol symbol = model.getSymbolAt(i);
				Data<?> toolTip = model.getToolTipAt(i);
				String title = model.getTitleAt(i).toString();
				Icon icon = ln.base_data.IconService.get().createIcon(symbol);
				String tip = toolTip == null || toolTip.isNIL() ? null : toolTip.toString();
				if (sameTabs) {
					tabs.setTitleAt(i, title);
					tabs.setIconAt(i, icon);
					tabs.setToolTipTextAt(i, tip);
				} else {
					tabs.addTab(title, icon, model.getTabAt(i), tip);
				}
			}
		} finally {
			syncing = false;
		}
		syncSelection();
		revalidate();
		repaint();
	}

	private void syncSelection() {
		syncing = true;
		try {
			int index = model.getCurrentTabIndex();
			if (index < tabs.getTabCount() && index != tabs.getSelectedIndex()) {
				tabs.setSelectedIndex(index);
			}
		} finally {
			syncing = false;
		}
	}
}
