/*
 * Two delete calls under servlet key 4015 for tasks planned for delayed execution: one drops them
 * all, the other drops a single task.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * Tasks planned for delayed execution.
 */
@Servlet(4015)
public interface DelayedExecutionServlet extends PackagedResponseServlet {

	/**
	 * Has no argument that narrows which planned tasks are dropped.
	 */
	@Delete @MethodKey(40141)
	void deleteAllPlannedTasks() throws ServerAccessException;

	/**
	 * Drops only the planned task whose object id is given.
	 */
	@Delete @MethodKey(40142)
	void deletePlannedTask(long taskObjectID) throws ServerAccessException;
}
