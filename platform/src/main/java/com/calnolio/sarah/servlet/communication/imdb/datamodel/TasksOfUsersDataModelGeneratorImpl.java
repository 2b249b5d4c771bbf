package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGenerator;

/**
 * The tasks assigned to users other than the session's user.
 */
public class TasksOfUsersDataModelGeneratorImpl extends AbstractUserTasksDMG implements TasksOfUsersDataModelGenerator {

	public TasksOfUsersDataModelGeneratorImpl() {
		super(false, true);
	}
}
