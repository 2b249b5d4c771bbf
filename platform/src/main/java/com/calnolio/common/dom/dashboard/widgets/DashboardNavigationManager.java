package com.calnolio.common.dom.dashboard.widgets;

import com.calnolio.common.dom.dashboard.elements.Dashboard;
import com.calnolio.common.dom.script.elements.Script;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the dashboards (and scripts) a dashboard navigates to, by the object IDs of their nodes.
 */
public interface DashboardNavigationManager {

	/** The dashboard of the node; null if there is none (or it can't be read). */
	@Nullable
	Dashboard getDashboardForOID(@Nullable Long oid);

	/** The script or dashboard of the node; null if there is none (or it can't be read). */
	@Nullable
	Script getScriptOrDashboardForOID(@Nullable Long oid);
}
