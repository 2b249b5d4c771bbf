package com.calnolio.sarah.client.sections.task;

import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGenerator;

import org.jetbrains.annotations.NotNull;

/**
 * The section of a workspace of other users' tasks: the tasks assigned to users other than the current one.
 */
public class TasksOfUsersSectionGenerator extends MyTasksSectionGenerator {

	@NotNull
	@Override
	protected Class<? extends DataModelGenerator> getDataModelGenerator() {
		return TasksOfUsersDataModelGenerator.class;
	}
}
