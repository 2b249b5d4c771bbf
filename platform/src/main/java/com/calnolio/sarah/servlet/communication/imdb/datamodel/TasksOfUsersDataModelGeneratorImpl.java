/*
 * Lists the tasks of the user whose object ID the parameter holds, passing the same false flag as
 * the session user's task generator, whereas the watches generator passes true.
 */
package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.task.TasksOfUsersDataModelGeneratorParameter;
import com.calnolio.user.database.model.User;

import org.jetbrains.annotations.Nullable;

/**
 * The tasks assigned to the user the parameter names.
 */
public class TasksOfUsersDataModelGeneratorImpl extends AbstractUserTasksDMG implements TasksOfUsersDataModelGenerator {

	public TasksOfUsersDataModelGeneratorImpl() {
		super(false);
	}

	@Nullable
	@Override
	protected User shownUser() {
		// May give null, as the annotation allows.
		return findUser(((TasksOfUsersDataModelGeneratorParameter) dataModelGeneratorParameter).getUserObjectID());
	}
}
