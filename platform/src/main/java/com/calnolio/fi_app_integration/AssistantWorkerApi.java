package com.calnolio.fi_app_integration;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.AbortablePromise;
import com.calnolio.fi_app_integration.dto.AssistantExecutionResult;
import com.calnolio.fi_app_integration.dto.AssistantScriptConfig;

import org.jetbrains.annotations.NotNull;

/**
 * The actor API of an app that runs its assistant.
 */
public interface AssistantWorkerApi {

	/** Runs the assistant with the config, logging into the process logger actor; the run can be aborted. */
	@NotNull
	AbortablePromise<AssistantExecutionResult> execute(@NotNull AssistantScriptConfig config, @NotNull ActorAddress processLoggerAddress);
}
