package com.calnolio.lisa.widgets.tabbedpane;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

/**
 * A Swing tabbed pane that shows a DefaultLNTabbedPaneModel and follows its changes; choosing a
 * tab makes it the model's current tab.
 */
public class LNTabbedPane extends JTabbedPane {

	private final DefaultLNTabbedPaneModel model;
	private boolean syncing;

	public LNTabbedPane(DefaultLNTabbedPaneModel model) {
		this(model, SwingConstants.TOP);
	}

	public LNTabbedPane(DefaultLNTabbedPaneModel model, int tabPlacement) {
		super(tabPlacement, JTabbedPane.SCROLL_TAB_LAYOUT);
		this.model = model;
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
		addChangeListener(e -> {
			if (!syncing && getSelectedIndex() != model.getCurrentTabIndex()) {
				model.setCurrentTabIndex(getSelectedIndex());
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
		pane.setBorder(null);
		pane.setOpaque(false);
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

	private void rebuild() {
		syncing = true;
		try {
			removeAll();
			for (int i = 0; i < model.getTabCount(); i++) {
				Symbol symbol = model.getSymbolAt(i);
				Data<?> toolTip = model.getToolTipAt(i);
				addTab(model.getTitleAt(i).toString(), ln.base_data.IconService.get().createIcon(symbol),
						model.getTabAt(i), toolTip == null || toolTip.isNIL() ? null : toolTip.toString());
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
			if (index < getTabCount() && index != getSelectedIndex()) {
				setSelectedIndex(index);
			}
		} finally {
			syncing = false;
		}
	}
}
