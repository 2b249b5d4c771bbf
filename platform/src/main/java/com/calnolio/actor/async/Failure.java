package com.calnolio.actor.async;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Why a request to an actor failed: a kind, a message, and for custom failures the reason.
 */
public final class Failure implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Kind {
		BAD_REQUEST, NOT_FOUND, CONFLICT, TIMEOUT, ERROR, CUSTOM
	}

	private final Kind kind;
	private final String message;
	@Nullable
	private final Serializable reason;

	private Failure(Kind kind, String message, @Nullable Serializable reason) {
		this.kind = kind;
		this.message = message;
		this.reason = reason;
	}

	@NotNull
	public static Failure badRequest(String message) {
		return new Failure(Kind.BAD_REQUEST, message, null);
	}

	@NotNull
	public static Failure notFound(String message) {
		return new Failure(Kind.NOT_FOUND, message, null);
	}

	@NotNull
	public static Failure conflict(String message) {
		return new Failure(Kind.CONFLICT, message, null);
	}

	@NotNull
	public static Failure timeout(String message) {
		return new Failure(Kind.TIMEOUT, message, null);
	}

	/** A timeout without further message. */
	@NotNull
	public static Failure timeout() {
		return timeout("timeout");
	}

	@NotNull
	public static Failure error(String message) {
		return new Failure(Kind.ERROR, message, null);
	}

	/** A failure for a reason of the application. */
	@NotNull
	public static Failure ofReason(@NotNull Enum<?> reason, String message) {
		return new Failure(Kind.CUSTOM, message, Objects.requireNonNull(reason));
	}

	/** A failure for a reason the application describes by a value (e.g. a deletion failure reason). */
	@NotNull
	public static Failure ofReason(@NotNull Serializable reason, String message) {
		return new Failure(Kind.CUSTOM, message, Objects.requireNonNull(reason));
	}

	public Kind getKind() {
		return kind;
	}

	public String getMessage() {
		return message;
	}

	/** The same as {@link #getMessage()}. */
	public String message() {
		return message;
	}

	@Nullable
	public Serializable getReason() {
		return reason;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Failure && ((Failure) o).kind == kind && Objects.equals(((Failure) o).message, message)
				&& Objects.equals(((Failure) o).reason, reason);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, message, reason);
	}

	@Override
	public String toString() {
		return kind + (reason == null ? "" : "(" + reason + ")") + ": " + message;
	}
}
