package com.calnolio.common.ide.nodes.ui;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;

import org.jetbrains.annotations.NotNull;

/**
 * A user interface of a program, shown while it runs.
 */
public class IDETheater extends IDENode<IDENode<?>> {

	public IDETheater(@NotNull DashboardDataKey key) {
		super(key);
	}
}
