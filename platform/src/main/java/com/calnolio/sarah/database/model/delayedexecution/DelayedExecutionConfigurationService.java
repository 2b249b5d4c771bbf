package com.calnolio.sarah.database.model.delayedexecution;

import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;

import ln.xml.LNElement;

/**
 * Builds the stored parameters of scheduled requests and checks a request before it runs.
 */
public interface DelayedExecutionConfigurationService {

	/** The stored parameters read back from their XML tag; null for a kind the service doesn't know. */
	ParameterConfiguration buildParameterConfigFromXML(DelayedExecutionConfigurationType type, LNElement parameterTag);

	/** The stored form of the given parameters; null for a kind the service doesn't know. */
	ParameterConfiguration createParameterConfig(SchedulableRequestMethodParameter parameter);

	/** Whether the request may run; a failed check may also throw with a message for the user. */
	boolean validate(SchedulableRequestMethodParameter parameter);
}
