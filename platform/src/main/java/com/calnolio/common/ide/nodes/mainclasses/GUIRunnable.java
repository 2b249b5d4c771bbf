package com.calnolio.common.ide.nodes.mainclasses;

import com.calnolio.common.ide.nodes.structure.ProjectNode;
import com.calnolio.common.ide.nodes.ui.IDETheater;

import org.jetbrains.annotations.NotNull;

/**
 * A run that shows a theater (a user interface) of the program.
 */
public class GUIRunnable extends IDERunnable {

	public GUIRunnable(@NotNull ProjectNode projectNode, @NotNull IDETheater theater) {
		super(projectNode, theater);
	}

	@NotNull
	public IDETheater getTheater() {
		return (IDETheater) getStartNode();
	}
}
