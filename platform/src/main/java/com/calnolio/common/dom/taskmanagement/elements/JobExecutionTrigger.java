package com.calnolio.common.dom.taskmanagement.elements;

import org.jetbrains.annotations.NotNull;

import ln.base_data.Data;

/**
 * Something that makes a job run: a time, a schedule or an event.
 */
public interface JobExecutionTrigger {

	/** The name of the trigger as it is shown to the user. */
	@NotNull
	Data getName();
}
