package com.calnolio.sarah.server.modelaccess;

import com.calnolio.sarah.server.session.DatabaseUserSession;

import org.jetbrains.annotations.NotNull;

/**
 * Is told when sessions are added to or removed from the server.
 */
@FunctionalInterface
public interface SessionListener {

	void sessionsChanged(@NotNull Event event);

	/** A change of the server's sessions. */
	final class Event {

		public enum Type {
			DATABASE_USER_SESSION_ADDED, DATABASE_USER_SESSION_REMOVED
		}

		private final Type type;
		private final DatabaseUserSession databaseUserSession;

		public Event(@NotNull Type type, @NotNull DatabaseUserSession databaseUserSession) {
			this.type = type;
			this.databaseUserSession = databaseUserSession;
		}

		@NotNull
		public Type getType() {
			return type;
		}

		@NotNull
		public DatabaseUserSession getDatabaseUserSession() {
			return databaseUserSession;
		}
	}
}
