package com.calnolio.sarah.database.model.delayedexecution;

import java.util.Optional;

import com.calnolio.sarah.shared.delayedExecution.ParameterList;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The stored parameters of a scheduled (delayed) request.
 */
public interface ParameterConfiguration {

	/** Adds the parameters to the element of the scheduled request. */
	void fillLNElement(@NotNull LNElement element);

	/** The parameters as shown to the user; empty where an element they name no longer exists. */
	@NotNull
	Optional<ParameterList> getUIRepresentation();

	/** The parameters of the request to run. */
	@NotNull
	SchedulableRequestMethodParameter toTransient();
}
