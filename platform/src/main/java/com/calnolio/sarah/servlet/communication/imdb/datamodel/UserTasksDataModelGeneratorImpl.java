package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.shared.datamodel.task.UserTasksDataModelGenerator;

/**
 * The tasks assigned to the session's user.
 */
public class UserTasksDataModelGeneratorImpl extends AbstractUserTasksDMG implements UserTasksDataModelGenerator {

	public UserTasksDataModelGeneratorImpl() {
		super(false);
	}
}
