package com.calnolio.common.ide.nodes.mainclasses;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.nodes.structure.ProjectNode;

import org.jetbrains.annotations.NotNull;

/**
 * The node a program starts at.
 */
public class IDEMainClass extends HelpConfigurationHolder {

	public IDEMainClass(@NotNull DashboardDataKey key, @NotNull HelpConfiguration helpConfiguration) {
		super(key, helpConfiguration);
	}

	/** The run of the program starting at this main class. */
	@NotNull
	public IDERunnable getRunnable() {
		ProjectNode project = getProjectNode();
		if (project == null) {
			throw new IllegalStateException(this + " is in no project");
		}
		return new IDERunnable(project, this);
	}
}
