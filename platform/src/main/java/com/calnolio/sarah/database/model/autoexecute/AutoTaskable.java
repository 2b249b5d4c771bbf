package com.calnolio.sarah.database.model.autoexecute;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;

import org.jetbrains.annotations.NotNull;

/**
 * An element that can be run automatically as a task (e.g. in a scheduled execution); the context
 * tells how to create and run the task.
 */
public interface AutoTaskable extends Identifiable {

	@NotNull
	AutoExecutionClassContext getAutoTaskExecutionContext();
}
