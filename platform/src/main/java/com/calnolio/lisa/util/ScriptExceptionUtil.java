package com.calnolio.lisa.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;

import ln.source.api.ScriptExecutionException;

import org.jetbrains.annotations.NotNull;

/**
 * Logs a script error once: an exception that passes through several levels (script, folder,
 * process) appears in the log only where it is caught first.
 */
public final class ScriptExceptionUtil {

	private static final Map<ScriptExecutionException, Boolean> LOGGED = Collections.synchronizedMap(new WeakHashMap<>());

	private ScriptExceptionUtil() {
	}

	/** Logs the error into the process's log, where the process counts as failed from then on, unless it was logged before. */
	public static void logOnce(@NotNull ScriptExecutionException e, @NotNull ProcessLogger processLogger) {
		if (markLogged(e)) {
			processLogger.logError(e);
		}
	}

	/** Logs the error into the task's log, unless it was logged before. */
	public static void logOnce(@NotNull ScriptExecutionException e, @NotNull ProcessLoggerTask<?> task) {
		if (markLogged(e)) {
			task.getProcessLogElement().logError(e);
		}
	}

	private static boolean markLogged(ScriptExecutionException e) {
		return LOGGED.put(e, Boolean.TRUE) == null;
	}
}
