/*
 * Sends every level method to a java.util.logging logger named by the category: fatal maps to
 * SEVERE, warning to WARNING, info and log to INFO, and debug to FINE. All of them go through
 * write, which turns the Data message into display text only if that level is enabled. Overloads
 * without a category use the default one. Those given only a throwable take their message from it.
 */
package ln.base_log;

import java.io.PrintStream;
import java.util.logging.Level;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's log, written through java.util.logging. Messages are data and are written in the
 * display language; a category names the part of the program that logs.
 */
public final class Logger {

	/**
	 * The logger name used by every overload that takes no category.
	 */
	private static final String DEFAULT_CATEGORY = "ln";

	private Logger() {
	}

	/**
	 * The message is taken from the throwable, and the throwable is also passed on so its stack
	 * trace is logged.
	 */
	public static void fatal(@Nullable Throwable throwable) {
		write(Level.SEVERE, DEFAULT_CATEGORY, LNException.getMessageDataFrom(throwable), throwable);
	}

	public static void fatal(@Nullable Data message) {
		write(Level.SEVERE, DEFAULT_CATEGORY, message, null);
	}

	public static void fatal(@Nullable Data message, @Nullable Throwable throwable) {
		write(Level.SEVERE, DEFAULT_CATEGORY, message, throwable);
	}

	public static void fatal(@NotNull String category, @Nullable Data message, @Nullable Throwable throwable) {
		write(Level.SEVERE, category, message, throwable);
	}

	public static void warning(@Nullable Throwable throwable) {
		write(Level.WARNING, DEFAULT_CATEGORY, LNException.getMessageDataFrom(throwable), throwable);
	}

	public static void warning(@Nullable Data message) {
		write(Level.WARNING, DEFAULT_CATEGORY, message, null);
	}

	public static void warning(@Nullable Data message, @Nullable Throwable throwable) {
		write(Level.WARNING, DEFAULT_CATEGORY, message, throwable);
	}

	public static void warning(@NotNull String category, @Nullable Data message, @Nullable Throwable throwable) {
		write(Level.WARNING, category, message, throwable);
	}

	public static void info(@Nullable Data message) {
		write(Level.INFO, DEFAULT_CATEGORY, message, null);
	}

	public static void info(@NotNull String category, @Nullable Data message) {
		write(Level.INFO, category, message, null);
	}

	public static void info(@NotNull String category, @Nullable Data message, @Nullable Throwable throwable) {
		write(Level.INFO, category, message, throwable);
	}

	/**
	 * FINE is below the INFO level that java.util.logging enables by default, so these calls are
	 * usually dropped unless the category's level is lowered.
	 */
	public static void debug(@Nullable Data message) {
		write(Level.FINE, DEFAULT_CATEGORY, message, null);
	}

	public static void debug(@NotNull String category, @Nullable Data message) {
		write(Level.FINE, category, message, null);
	}

	public static void debug(@NotNull String category, @Nullable Data message, @Nullable Throwable throwable) {
		write(Level.FINE, category, message, throwable);
	}

	/**
	 * Logs at info level under the category.
	 */
	public static void log(@NotNull String category, @Nullable Data message) {
		// Same effect as info(category, message).
		write(Level.INFO, category, message, null);
	}

	/**
	 * The console, for output meant for a developer.
	 */
	@NotNull
	public static PrintStream sout() {
		// Goes straight to the console and bypasses java.util.logging, so levels and handlers
		// don't apply.
		return System.out;
	}

	private static void write(Level level, String category, @Nullable Data message, @Nullable Throwable throwable) {
		// Loggers are looked up by category name, so each category's level and handlers can be
		// configured on its own.
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(category);
		// Checked first so the display conversion of the message is skipped for disabled levels.
		if (logger.isLoggable(level)) {
			// The throwable may be null here, which logs the text without a stack trace.
			logger.log(level, DisplayDataFormatContextManager.toDisplayString(message), throwable);
		}
	}
}
