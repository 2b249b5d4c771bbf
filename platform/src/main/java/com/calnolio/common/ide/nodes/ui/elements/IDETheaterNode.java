package com.calnolio.common.ide.nodes.ui.elements;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.nodes.ui.IDETheater;

import org.jetbrains.annotations.NotNull;

/**
 * A theater standing as an element in the program's node tree.
 */
public class IDETheaterNode extends IDETheater {

	public IDETheaterNode(@NotNull DashboardDataKey key) {
		super(key);
	}
}
