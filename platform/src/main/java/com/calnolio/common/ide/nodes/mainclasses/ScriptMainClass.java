package com.calnolio.common.ide.nodes.mainclasses;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.nodes.NodeResolver;
import com.calnolio.common.ide.nodes.structure.ProjectNode;
import com.calnolio.common.ide.nodes.ui.IDETheater;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The main class of a script program, naming the theaters that configure and run it.
 */
public class ScriptMainClass extends IDEMainClass {

	@Nullable
	private final DashboardDataKey configurationTheaterNodeKey;
	@Nullable
	private final DashboardDataKey executionTheaterNodeKey;

	/**
	 * @param configurationTheaterNodeKey null where the program has no configuration theater
	 * @param executionTheaterNodeKey null where the program has no execution theater
	 */
	public ScriptMainClass(@NotNull DashboardDataKey key, @NotNull HelpConfiguration helpConfiguration,
			@Nullable DashboardDataKey configurationTheaterNodeKey, @Nullable DashboardDataKey executionTheaterNodeKey) {
		super(key, helpConfiguration);
		this.configurationTheaterNodeKey = configurationTheaterNodeKey;
		this.executionTheaterNodeKey = executionTheaterNodeKey;
	}

	@Nullable
	public DashboardDataKey getConfigurationTheaterNodeKey() {
		return configurationTheaterNodeKey;
	}

	@Nullable
	public DashboardDataKey getExecutionTheaterNodeKey() {
		return executionTheaterNodeKey;
	}

	/** The execution theater, found in this class's project; null where there is none. */
	@Nullable
	public IDETheater getExecutionTheaterNode(@NotNull NodeResolver resolver) {
		ProjectNode project = getProjectNode();
		if (executionTheaterNodeKey == null || project == null) {
			return null;
		}
		IDENode<?> node = resolver.findNode(project, executionTheaterNodeKey);
		return node instanceof IDETheater ? (IDETheater) node : null;
	}
}
