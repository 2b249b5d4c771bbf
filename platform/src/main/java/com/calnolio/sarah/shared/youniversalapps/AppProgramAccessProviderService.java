package com.calnolio.sarah.shared.youniversalapps;

/*
 * Stand-in for the program runtime (see IDEProgram): an app runs its assistant in its own program,
 * and running a program is not part of this build; the run fails with the runtime's message.
 */

import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.actor.async.Failure;
import com.calnolio.app_api_base.MapBasedAccessProviderService;
import com.calnolio.fi_app_integration.AssistantWorkerApi;
import com.calnolio.fi_app_integration.dto.AssistantExecutionResult;

/**
 * Provides an app's context with the worker that runs the app's assistant (stand-in, see the top of the file).
 */
public class AppProgramAccessProviderService extends MapBasedAccessProviderService {

	public AppProgramAccessProviderService() {
		register(AssistantWorkerApi.class, provider -> (config, processLogger) -> {
			AbortablePromise<AssistantExecutionResult> run = AbortablePromise.abortable(null);
			run.fail(Failure.error("The program runtime is not part of this build (assistant " + config.assistantNodeName + ")."));
			return run;
		});
	}
}
