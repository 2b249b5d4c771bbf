package com.calnolio.common.ide.execution;

import com.calnolio.common.ide.external.EnvironmentConfiguration;
import com.calnolio.common.ide.external.IDEExternalAccessManager;
import com.calnolio.common.ide.nodes.NodeResolver;

import org.jetbrains.annotations.NotNull;

/**
 * The external access of IDE programs that are run (not edited): nodes are resolved through a
 * cache kept for the whole run.
 */
public class ExecutableIDEExternalAccessManager implements IDEExternalAccessManager {

	@NotNull
	private final EnvironmentConfiguration environmentConfiguration;
	private final NodeResolver nodeResolver = new DefaultCachedNodeResolver();

	public ExecutableIDEExternalAccessManager(@NotNull EnvironmentConfiguration environmentConfiguration) {
		this.environmentConfiguration = environmentConfiguration;
	}

	@NotNull
	@Override
	public EnvironmentConfiguration getEnvironmentConfiguration() {
		return environmentConfiguration;
	}

	@Override
	public NodeResolver getNodeResolver() {
		return nodeResolver;
	}
}
