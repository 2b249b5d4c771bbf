package com.calnolio.common.dom.dashboard.elements;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.tasks.TaskableElement;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * The user interface part of a script or dashboard: which panel is shown where (on the script
 * node, where the script is used, before an execution) and the tasks run before the dashboard is
 * shown and after it is hidden. Each is a property holding the element ID of the element.
 */
public class RootElementUI extends ScriptElement {

	public static final String SHOW_BY_SCRIPT_NODE_PANEL = "showByScriptNodePanel";
	public static final String SHOW_BY_USE_PANEL = "showByUsePanel";
	public static final String SHOW_BY_EXECUTION_PANEL = "showByExecutionPanel";
	public static final String BEFORE_SHOW_ACTION = "beforeShowAction";
	public static final String AFTER_HIDE_ACTION = "afterHideAction";

	public RootElementUI() {
	}

	public RootElementUI(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	@Nullable
	public DashboardComponentElement getShowByScriptNodePanel() {
		return component(SHOW_BY_SCRIPT_NODE_PANEL);
	}

	@Nullable
	public DashboardComponentElement getShowByUsePanel() {
		return component(SHOW_BY_USE_PANEL);
	}

	@Nullable
	public DashboardComponentElement getShowByExecutionPanel() {
		return component(SHOW_BY_EXECUTION_PANEL);
	}

	@Nullable
	public TaskableElement getBeforeShowAction() {
		ScriptElement element = resolveReference(BEFORE_SHOW_ACTION);
		return element instanceof TaskableElement ? (TaskableElement) element : null;
	}

	@Nullable
	public TaskableElement getAfterHideAction() {
		ScriptElement element = resolveReference(AFTER_HIDE_ACTION);
		return element instanceof TaskableElement ? (TaskableElement) element : null;
	}

	@Nullable
	private DashboardComponentElement component(String property) {
		ScriptElement element = resolveReference(property);
		return element instanceof DashboardComponentElement ? (DashboardComponentElement) element : null;
	}
}
