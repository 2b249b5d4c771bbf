package com.calnolio.common.ide.nodes.mainclasses;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;

import java.util.List;
import java.util.function.BiConsumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;

import calnolio.api.dashboard.DashboardPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands each dashboard a program creates, with the dashboard name, to a consumer (e.g. one that
 * adds it as a tab).
 */
public class DefaultDashboardHandler implements DashboardHandler {

	@Nullable
	private final UIContext uiContext;
	@NotNull
	private final UIName dashboardName;
	@NotNull
	private final BiConsumer<DashboardPanel, Data> panelConsumer;

	public DefaultDashboardHandler(@Nullable UIContext uiContext, @NotNull UIName dashboardName,
			@NotNull BiConsumer<DashboardPanel, Data> panelConsumer) {
		this.uiContext = uiContext;
		this.dashboardName = dashboardName;
		this.panelConsumer = panelConsumer;
	}

	/** @param dashboardPanels the list the consumer keeps the dashboards in */
	public DefaultDashboardHandler(@Nullable UIContext uiContext, @NotNull UIName dashboardName, @NotNull List<DashboardPanel> dashboardPanels,
			@NotNull BiConsumer<DashboardPanel, Data> panelConsumer) {
		this(uiContext, dashboardName, panelConsumer);
	}

	/** Adds each dashboard to the list and as a tab named after the dashboard. */
	public DefaultDashboardHandler(@Nullable UIContext uiContext, @NotNull UIName dashboardName, @NotNull List<DashboardPanel> dashboardPanels,
			@NotNull DefaultLNTabbedPaneModel tabbedPaneModel) {
		this(uiContext, dashboardName, (panel, name) -> {
			dashboardPanels.add(panel);
			tabbedPaneModel.addTab(panel, name);
		});
	}

	@Nullable
	@Override
	public UIContext getUIContext() {
		return uiContext;
	}

	@NotNull
	@Override
	public UIName getDashboardName() {
		return dashboardName;
	}

	@Override
	public void dashboardPanelCreated(DashboardPanel dashboardPanel, IDEExecutionContext context) {
		panelConsumer.accept(dashboardPanel, dashboardName);
	}
}
