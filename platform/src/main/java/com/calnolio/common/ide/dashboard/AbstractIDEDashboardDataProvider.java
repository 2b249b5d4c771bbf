package com.calnolio.common.ide.dashboard;

import com.calnolio.common.ide.nodes.NodeResolver;

import org.jetbrains.annotations.NotNull;

/**
 * A data provider of a running program, which finds the nodes the program refers to through its
 * node resolver.
 */
public abstract class AbstractIDEDashboardDataProvider implements ConfigurableDataProvider {

	@NotNull
	public abstract NodeResolver getNodeResolver();
}
