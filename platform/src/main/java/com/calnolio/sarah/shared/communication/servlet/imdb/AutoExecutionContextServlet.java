/*
 * Server calls for automatically run tasks, found under servlet key 4010. Three of them take the
 * id of the auto-taskable object, and the store call takes the class context type that the read
 * call returns.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * What automatically run tasks need from the server.
 */
@Servlet(4010)
public interface AutoExecutionContextServlet extends PackagedResponseServlet {

	/**
	 * Returns the class context of the auto-taskable object with this id.
	 */
	@Execute @MethodKey(40129)
	AutoExecutionClassContext executeReadAutoTaskableFactoryClassContext(long autoTaskableObjectID) throws ServerAccessException;

	@Execute @MethodKey(40130)
	void executeBeforeAutoTaskStart(long autoTaskableObjectID) throws ServerAccessException;

	/**
	 * Passes the failure text to the server together with the object id.
	 */
	@Execute @MethodKey(40163)
	void executeOnAutoTaskException(long autoTaskableObjectID, String message) throws ServerAccessException;

	/**
	 * Hands the class context and the task's result to the server in one call.
	 */
	@Execute @MethodKey(40164)
	void executeStore(AutoExecutionClassContext classContext, AutoExecutableResult result) throws ServerAccessException;
}
