/*
 * Remote interface under servlet key 2103 for creating and synchronizing planning time levels.
 * Each of its three execute calls is also marked @Schedulable and tied to its own
 * DelayedExecutionConfigurationType constant. Creating a level and synchronizing a single level
 * take dedicated parameter objects from the delayed-execution package and return nothing.
 * Synchronizing all levels takes a generic SchedulableRequestMethodParameter and is the only call
 * that returns a result, a MediaDocument.
 */
package com.calnolio.summa.shared.communication.servlet.plain;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Schedulable;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.summa.shared.delayedexecution.CreateTimeLevelParameter;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;

/**
 * 
 * Creates and synchronizes planning time levels.
 *
 */
@Servlet(2103)
public interface TimeLevelSyncServlet extends PackagedResponseServlet {

	@Execute
	@MethodKey(722)
	@Schedulable(DelayedExecutionConfigurationType.CREATE_TIME_LEVEL)
	void executeCreatePlanningTimeLevel(CreateTimeLevelParameter createTimeLevelParameter)
			throws ServerAccessException;

	@Execute
	@MethodKey(723)
	@Schedulable(DelayedExecutionConfigurationType.SYNCHRONIZE_ALL_TIME_LEVELS)
	MediaDocument executeSynchronizeAllPlanningTimeLevels(SchedulableRequestMethodParameter request)
			throws ServerAccessException;

	@Execute
	@MethodKey(724)
	@Schedulable(DelayedExecutionConfigurationType.SYNCHRONIZE_TIME_LEVEL)
	void executeSynchronizePlanningTimeLevel(SynchronizeTimeLevelParameter synchronizeTimeLevelParameter)
			throws ServerAccessException;

}
