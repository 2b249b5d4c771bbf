package com.calnolio.sarah.shared.datamodel.task;

import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;

/**
 * Selects the tasks of a workspace of other users' tasks: the workspace element and the user whose tasks are shown.
 */
public class TasksOfUsersDataModelGeneratorParameter extends ObjectDataModelGeneratorParameter {

	private static final long serialVersionUID = 1L;

	private final long userObjectID;

	public TasksOfUsersDataModelGeneratorParameter(long workspaceElementObjectID, long userObjectID) {
		super(TasksOfUsersDataModelGenerator.class, workspaceElementObjectID);
		this.userObjectID = userObjectID;
	}

	public long getUserObjectID() {
		return userObjectID;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && ((TasksOfUsersDataModelGeneratorParameter) o).userObjectID == userObjectID;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Long.hashCode(userObjectID);
	}

	@Override
	public String toString() {
		return super.toString() + "[user " + userObjectID + "]";
	}
}
