package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.shared.datamodel.task.UsersTasksDataModelGenerator;

/**
 * The tasks assigned to users other than the session's user.
 */
public class UsersTasksDataModelGeneratorImpl extends AbstractUserTasksDMG implements UsersTasksDataModelGenerator {

	public UsersTasksDataModelGeneratorImpl() {
		super(false, true);
	}
}
