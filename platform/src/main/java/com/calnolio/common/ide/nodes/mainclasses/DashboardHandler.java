package com.calnolio.common.ide.nodes.mainclasses;

import com.calnolio.lisa.ui.UIContext;

import ln.base_data.i18n.UIName;

import calnolio.api.dashboard.DashboardPanel;
import calnolio.api.dashboard.context.DashboardStageHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the dashboards a running program creates, e.g. to show them in a tab.
 */
public interface DashboardHandler {

	/** The handler of programs run without user interface: their dashboards are ended at once. */
	DashboardHandler HEAD_LESS = new DashboardHandler() {
		@Nullable
		@Override
		public UIContext getUIContext() {
			return null;
		}

		@NotNull
		@Override
		public UIName getDashboardName() {
			return UIName.NIL;
		}

		@Override
		public void dashboardPanelCreated(DashboardPanel dashboardPanel, IDEExecutionContext context) {
			dashboardPanel.kill();
		}
	};

	/** The context the dashboards are shown in; null without user interface. */
	@Nullable
	UIContext getUIContext();

	@NotNull
	UIName getDashboardName();

	void dashboardPanelCreated(DashboardPanel dashboardPanel, IDEExecutionContext context);

	/** The edit buttons of a main stage other than the one shown; null where there is none. */
	@Nullable
	default DashboardStageHandler.EditButtonController getDeviantMainStageEditButtonController() {
		return null;
	}
}
