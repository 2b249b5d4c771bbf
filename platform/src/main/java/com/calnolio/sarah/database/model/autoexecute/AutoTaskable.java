package com.calnolio.sarah.database.model.autoexecute;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;

import java.io.IOException;
import java.util.Optional;

import ln.imdb.DatabaseAccess;

import org.jetbrains.annotations.NotNull;

/**
 * An element that can be run automatically as a task (e.g. in a scheduled execution); the context
 * tells how to create and run the task.
 */
public interface AutoTaskable extends Identifiable {

	/** @throws IOException where what the task needs can't be read */
	@NotNull
	AutoExecutionClassContext getAutoTaskExecutionContext() throws IOException;

	/** A task run in the model before the automatic run starts; none by default. */
	@NotNull
	default Optional<DatabaseAccess.Executable> getOptionalTaskBeforeAutoTaskStart() {
		return Optional.empty();
	}

	/** A task run in the model when the automatic run failed with the given cause; none by default. */
	@NotNull
	default Optional<DatabaseAccess.Executable> getOptionalTaskOnAutoTaskException(String exceptionCause) {
		return Optional.empty();
	}
}
