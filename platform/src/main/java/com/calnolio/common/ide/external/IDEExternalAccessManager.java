package com.calnolio.common.ide.external;

import com.calnolio.common.ide.nodes.NodeResolver;

import org.jetbrains.annotations.NotNull;

/**
 * What IDE programs need from the program they are edited or run in.
 */
public interface IDEExternalAccessManager {

	/** The program the IDE program runs in. */
	@NotNull
	EnvironmentConfiguration getEnvironmentConfiguration();

	/** Finds the nodes IDE programs refer to. */
	NodeResolver getNodeResolver();
}
