package com.calnolio.sarah.database.model.task;

import java.util.List;
import java.util.Set;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;

import org.jetbrains.annotations.NotNull;

/**
 * A model element that tasks (task nodes) can be attached to.
 */
public interface Taskable extends Identifiable {

	void addTaskNode(@NotNull TaskNode taskNode);

	@NotNull
	Set<TaskNode> getTaskNodes();

	@NotNull
	List<NavigationPoint> getTaskNodeNavigationPoints();

	/** Tells the listeners of the attached task nodes that this element changed. */
	void scheduleTaskNodeModelEditEvent();
}
