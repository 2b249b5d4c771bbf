package com.calnolio.sarah.shared.communication.framework;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One call the client sends to the server: a servlet method ({@code @Servlet} and
 * {@code @MethodKey} keys) with its arguments, a data model read ({@code @Generator} key), or the
 * abort of a running request. Carries the session, the request ID (for aborts) and the lock
 * the call works under.
 */
public final class ServletRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Kind {
		SERVLET,
		/** A method of a data model generator beyond reading its model. */
		GENERATOR,
		DATA_MODEL,
		ABORT
	}

	private final Kind kind;
	/** The HTTP header that carries the session ID, so the server checks the session before it reads the request. */
	public static final String SESSION_HEADER = "X-Session-ID";

	private final String sessionID;
	private final String requestID;
	private final int classKey;
	private final int methodKey;
	private final Object[] arguments;
	@Nullable
	private final String lockIdentifier;
	private final Set<Long> lockedObjectIDs;
	private final boolean lockRequired;
	private final boolean schedulable;

	public ServletRequest(@NotNull Kind kind, @Nullable String sessionID, @NotNull String requestID, int classKey, int methodKey,
			@Nullable Object[] arguments, @Nullable String lockIdentifier, @Nullable Set<Long> lockedObjectIDs, boolean lockRequired,
			boolean schedulable) {
		this.kind = kind;
		this.sessionID = sessionID;
		this.requestID = requestID;
		this.classKey = classKey;
		this.methodKey = methodKey;
		this.arguments = arguments == null ? new Object[0] : arguments.clone();
		this.lockIdentifier = lockIdentifier;
		this.lockedObjectIDs = lockedObjectIDs == null ? Collections.emptySet() : Set.copyOf(lockedObjectIDs);
		this.lockRequired = lockRequired;
		this.schedulable = schedulable;
	}

	public Kind getKind() {
		return kind;
	}

	@Nullable
	public String getSessionID() {
		return sessionID;
	}

	public String getRequestID() {
		return requestID;
	}

	/** The {@code @Servlet} or {@code @Generator} key. */
	public int getClassKey() {
		return classKey;
	}

	public int getMethodKey() {
		return methodKey;
	}

	public Object[] getArguments() {
		return arguments.clone();
	}

	@Nullable
	public String getLockIdentifier() {
		return lockIdentifier;
	}

	/** The objects the client holds under its lock when the call asks for it. */
	public Set<Long> getLockedObjectIDs() {
		return lockedObjectIDs;
	}

	/** Whether the server must refuse the call unless the lock holds the objects it changes. */
	public boolean isLockRequired() {
		return lockRequired;
	}

	/** Whether the user may let the server run the call as a delayed execution. */
	public boolean isSchedulable() {
		return schedulable;
	}

	@Override
	public String toString() {
		return "ServletRequest[" + kind + " " + classKey + "/" + methodKey + " #" + requestID + " args=" + Arrays.toString(arguments) + "]";
	}
}
