package com.calnolio.lisa.applicationframe.section.detailpanel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelEvent;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelListener;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelListenerAdapter;

/**
 * Shows the tabs of a section in a tabbed pane. Only shown tabs (DPSectionTab.isShow) appear; while
 * the manager is active, the current tab is active.
 */
public class DPSectionTabManager {

	private final List<DPSectionTab> tabs;
	private final DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();
	private LNTabbedPane tabbedPane;
	private boolean active;
	private DPSectionTab activeTab;
	/** Tabs that show or hide themselves, kept active while the manager is (hidden or behind others), so they hear what shows or hides them. */
	private final List<DPSectionTab> keptActiveTabs = new ArrayList<>();
	private boolean rebuilding;

	public DPSectionTabManager(DPSectionTab firstTab, DPSectionTab... moreTabs) {
		this(concat(firstTab, moreTabs));
	}

	public DPSectionTabManager(List<? extends DPSectionTab> tabs) {
		this.tabs = new ArrayList<>(tabs);
		for (DPSectionTab tab : this.tabs) {
			tab.setManager(this);
		}
		tabModel.addLNTabbedPaneModelListener(new LNTabbedPaneModelListenerAdapter() {
			@Override
			public void currentTabChanged(LNTabbedPaneModelEvent event) {
				if (!rebuilding) {
					updateActiveTab();
				}
			}
		});
	}

	private static List<DPSectionTab> concat(DPSectionTab firstTab, DPSectionTab[] moreTabs) {
		List<DPSectionTab> all = new ArrayList<>();
		all.add(firstTab);
		all.addAll(Arrays.asList(moreTabs));
		return all;
	}

	/** Builds the tabs' components and the tabbed pane, once: a section may ask for the component before (getUIComponent). */
	public void initUI() {
		if (tabbedPane != null) {
			return;
		}
		for (DPSectionTab tab : tabs) {
			tab.initUI();
		}
		tabbedPane = LNTabbedPane.createEmbedded(tabModel);
		// each tab scrolls its content, so the tabs may be shorter than they would like (e.g. in a section that doesn't scroll)
		tabbedPane.putClientProperty(com.calnolio.lisa.widgets.layout.FormLayout.SCROLLS_ON_ITS_OWN, Boolean.TRUE);
		rebuildTabModel();
	}

	public void initDPSection(DPSection dpSection) {
		for (DPSectionTab tab : tabs) {
			tab.initDPSection(dpSection);
		}
	}

	/**
	 * Activates the current tab; each other tab is activated and deactivated once, as a tab sets its title in its
	 * activate (e.g. "Abweichende Werte (3)"), so the tab row names it before it is chosen. Only the current tab takes
	 * the usable state; a tab that shows or hides itself (a hidden one too) stays active while the manager is, as it
	 * listens in its activate for what shows or hides it (e.g. the deviating German text's flag).
	 */
	public void activate() {
		active = true;
		updateActiveTab();
		for (DPSectionTab tab : new ArrayList<>(tabs)) {
			if (tab != activeTab && !keptActiveTabs.contains(tab)) {
				tab.activate();
				if (tab.isShowSet()) {
					keptActiveTabs.add(tab);
				} else if (tab != activeTab) {
					tab.deactivate();
				}
			}
		}
	}

	public void deactivate() {
		active = false;
		updateActiveTab();
		keptActiveTabs.forEach(DPSectionTab::deactivate);
		keptActiveTabs.clear();
	}

	public void setUsable(boolean usable) {
		for (DPSectionTab tab : tabs) {
			tab.setUsable(usable);
		}
	}

	boolean isActiveTab(DPSectionTab tab) {
		return tab == activeTab;
	}

	public JComponent getUIComponent() {
		if (tabbedPane == null) {
			initUI();
		}
		return tabbedPane;
	}

	public List<DPSectionTab> getTabs() {
		return Collections.unmodifiableList(tabs);
	}

	/** The current tab; null when no tab is shown. */
	public DPSectionTab getSelectedTab() {
		return (DPSectionTab) tabModel.getCurrentTab();
	}

	public void setSelectedTab(DPSectionTab tab) {
		if (tabModel.indexOf(tab) >= 0) {
			tabModel.setCurrentTab(tab);
		}
	}

	/** Selects the tab at the index of the manager's tabs (0 is the first); an index out of range changes nothing. */
	public void setSelectedTab(int index) {
		if (index >= 0 && index < tabs.size()) {
			setSelectedTab(tabs.get(index));
		}
	}

	public int getCurrentTabIndex() {
		return tabModel.getCurrentTabIndex();
	}

	public void addLNTabbedPaneModelListener(LNTabbedPaneModelListener listener) {
		tabModel.addLNTabbedPaneModelListener(listener);
	}

	public void removeLNTabbedPaneModelListener(LNTabbedPaneModelListener listener) {
		tabModel.removeLNTabbedPaneModelListener(listener);
	}

	/**
	 * A tab's title, symbol or visibility changed. A tab shown before and after keeps its place: its title and symbol
	 * change in place (where they differ), so what it holds (e.g. an editor being typed in) stays in the window.
	 */
	void tabChanged(DPSectionTab tab) {
		int index = tabModel.indexOf(tab);
		if (tab.isShow() != index >= 0) {
			rebuildTabModel();
		} else if (index >= 0 && (!tab.getTitle().equals(tabModel.getTitleAt(index)) || !tab.getSymbol().equals(tabModel.getSymbolAt(index)))) {
			tabModel.setPropertiesAt(index, tab.getTitle(), tab.getSymbol(), tabModel.getToolTipAt(index));
		}
	}

	/**
	 * Puts the shown tabs into the tab model, keeping the current tab where it is still shown.
	 */
	private void rebuildTabModel() {
		Component current = tabModel.getCurrentTab();
		rebuilding = true;
		try {
			tabModel.removeAllTabs();
			for (DPSectionTab tab : tabs) {
				if (tab.isShow()) {
					tabModel.addTab(tab, tab.getTitle(), tab.getSymbol());
				} else {
					// the tabbed pane makes a tab it drops visible; a hidden tab shows nothing
					tab.setVisible(false);
				}
			}
			if (current != null && tabModel.indexOf(current) >= 0) {
				tabModel.setCurrentTab(current);
			}
		} finally {
			rebuilding = false;
		}
		updateActiveTab();
	}

	private void updateActiveTab() {
		DPSectionTab wanted = active ? getSelectedTab() : null;
		if (wanted != activeTab) {
			if (activeTab != null && active && activeTab.isShowSet()) {
				keptActiveTabs.add(activeTab);
			} else if (activeTab != null) {
				activeTab.deactivate();
			}
			activeTab = wanted;
			if (activeTab != null && keptActiveTabs.remove(activeTab)) {
				activeTab.setUsable(activeTab.isUsable());
			} else if (activeTab != null) {
				activeTab.activateTab();
			}
		}
	}
}
