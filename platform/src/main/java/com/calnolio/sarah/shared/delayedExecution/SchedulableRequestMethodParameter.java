package com.calnolio.sarah.shared.delayedExecution;

import java.io.Serializable;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * The input of a schedulable servlet call: which kind of request it is and the job name shown
 * to the user. Subclasses add the request's own values.
 */
public class SchedulableRequestMethodParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final DelayedExecutionConfigurationType type;
	@NotNull
	private final UIText jobTypeName;

	public SchedulableRequestMethodParameter(@NotNull DelayedExecutionConfigurationType type, @NotNull UIText jobTypeName) {
		this.type = type;
		this.jobTypeName = jobTypeName;
	}

	@NotNull
	public DelayedExecutionConfigurationType getType() {
		return type;
	}

	@NotNull
	public UIText getJobTypeName() {
		return jobTypeName;
	}
}
