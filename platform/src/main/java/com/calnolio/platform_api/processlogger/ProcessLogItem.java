/*
 * Holds one log entry as an immutable, serializable value. The constructor rejects a null level or
 * message with a NullPointerException, and equality and hashing both use both fields.
 */
package com.calnolio.platform_api.processlogger;

import com.calnolio.lisa.widgets.processlogger.ProcessLoggerErrorLevel;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * One entry of a process log: its level and its message.
 */
public final class ProcessLogItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final ProcessLoggerErrorLevel level;
	@NotNull
	private final String message;

	public ProcessLogItem(@NotNull ProcessLoggerErrorLevel level, @NotNull String message) {
		this.level = Objects.requireNonNull(level);
		this.message = Objects.requireNonNull(message);
	}

	@NotNull
	public ProcessLoggerErrorLevel level() {
		return level;
	}

	@NotNull
	public String message() {
		return message;
	}

	@Override
	public boolean equals(Object o) {
		// Levels are compared with ==, messages by their content.
		return o instanceof ProcessLogItem other && level == other.level && message.equals(other.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(level, message);
	}

	@Override
	public String toString() {
		// Yields the level, a colon and the message.
		return level + ": " + message;
	}
}
