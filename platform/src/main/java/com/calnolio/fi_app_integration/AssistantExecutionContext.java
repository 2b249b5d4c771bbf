package com.calnolio.fi_app_integration;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.string.Name;
import com.calnolio.fi_api.common.MasterCapableRef;

import org.jetbrains.annotations.NotNull;

/**
 * What an app assistant runs for: its configuration context, the node it runs as and where it logs.
 */
public interface AssistantExecutionContext extends AssistantConfigurationContext {

	/** The node of the assistant, as the master of what it books. */
	@NotNull
	MasterCapableRef getMasterCapableRef();

	/** The actor the run logs into. */
	@NotNull
	ActorAddress getProcessLoggerActorAddress();

	@NotNull
	Name getAssistantNodeName();
}
