/*
 * Gives a node a help configuration and makes the node its owner, which the configuration needs in
 * order to find the project its help node lies in.
 */
package com.calnolio.common.ide.nodes.mainclasses;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;

import org.jetbrains.annotations.NotNull;

/**
 * A node of a program that has a help configuration.
 */
public abstract class HelpConfigurationHolder extends IDENode<IDENode<?>> {

	private final HelpConfiguration helpConfiguration;

	protected HelpConfigurationHolder(@NotNull DashboardDataKey key, @NotNull HelpConfiguration helpConfiguration) {
		super(key);
		this.helpConfiguration = helpConfiguration;
		// Without this owner, getHelpNode in the configuration always returns null.
		helpConfiguration.setOwner(this);
	}

	@NotNull
	public HelpConfiguration getHelpConfiguration() {
		return helpConfiguration;
	}
}
