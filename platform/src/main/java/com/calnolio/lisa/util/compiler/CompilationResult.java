/*
 * Holds the success flag and the messages of one compilation. The list is copied in and handed out
 * read-only, so a result cannot change once it is built.
 */
package com.calnolio.lisa.util.compiler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of compiling units: whether it succeeded and the compiler's messages.
 */
public final class CompilationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean successful;
	private final List<String> messages;

	public CompilationResult(boolean successful, @NotNull List<String> messages) {
		this.successful = successful;
		// Copying keeps later changes to the caller's list out of this result.
		this.messages = new ArrayList<>(messages);
	}

	public boolean isSuccessful() {
		return successful;
	}

	@NotNull
	public List<String> getMessages() {
		return Collections.unmodifiableList(messages);
	}
}
