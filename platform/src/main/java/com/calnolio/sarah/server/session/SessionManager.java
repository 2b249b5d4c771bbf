package com.calnolio.sarah.server.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.server.modelaccess.SessionListener;

import ln.base_data.text.Text;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Knows the server's sessions by ID and which session the current thread works for.
 */
public final class SessionManager {

	private static final SessionManager INSTANCE = new SessionManager();
	private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final List<SessionListener> listeners = new CopyOnWriteArrayList<>();

	private SessionManager() {
	}

	@NotNull
	public static SessionManager instance() {
		return INSTANCE;
	}

	/**
	 * The session the current thread works for, as the type the caller expects.
	 *
	 * @throws IllegalStateException if the thread works for none
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <T extends Session> T currentSession() {
		Session session = CURRENT.get();
		if (session == null) {
			throw new IllegalStateException("no session registered for thread " + Thread.currentThread().getName());
		}
		return (T) session;
	}

	@SuppressWarnings("unchecked")
	@Nullable
	public static <T extends Session> T currentSessionOrNull() {
		return (T) CURRENT.get();
	}

	public static boolean isThreadRegistered() {
		return CURRENT.get() != null;
	}

	/** Lets the current thread work for the session. */
	public void registerCurrentThread(@NotNull Session session) {
		CURRENT.set(session);
	}

	public void deregisterCurrentThread() {
		CURRENT.remove();
	}

	/** Like deregisterCurrentThread, but does nothing where no session is registered. */
	public static void unregisterCurrentThreadIfPossible() {
		CURRENT.remove();
	}

	public void addSession(@NotNull Session session) {
		sessions.put(session.getSessionID(), session);
		if (session instanceof DatabaseUserSession) {
			fire(new SessionListener.Event(SessionListener.Event.Type.DATABASE_USER_SESSION_ADDED, (DatabaseUserSession) session));
		}
	}

	@Nullable
	public Session removeSession(@NotNull String sessionID) {
		Session session = sessions.remove(sessionID);
		if (session instanceof DatabaseUserSession) {
			fire(new SessionListener.Event(SessionListener.Event.Type.DATABASE_USER_SESSION_REMOVED, (DatabaseUserSession) session));
		}
		return session;
	}

	/** The session with the ID, null if there is none. */
	@Nullable
	public Session getSession(@NotNull String sessionID) {
		return sessions.get(sessionID);
	}

	/** The database sessions working on the model. */
	@NotNull
	public List<DatabaseUserSession> getDatabaseUserSessions(@NotNull ModelKey modelKey) {
		List<DatabaseUserSession> result = new ArrayList<>();
		for (Session session : sessions.values()) {
			if (session instanceof DatabaseUserSession && session.getModelKey().equals(modelKey)) {
				result.add((DatabaseUserSession) session);
			}
		}
		return result;
	}

	/** Tells the client sessions of the model that the model changed. */
	public void notifyLNFCSessions(@NotNull ModelKey modelKey) {
		for (Session session : sessions.values()) {
			if (session instanceof LNFCSession && session.getModelKey().equals(modelKey)) {
				((LNFCSession) session).statusChanged(new Status(modelKey.toString(), Text.NIL, Status.TYPE_FINISHED));
			}
		}
	}

	public void addListener(@NotNull SessionListener listener) {
		listeners.add(listener);
	}

	public void removeListener(@NotNull SessionListener listener) {
		listeners.remove(listener);
	}

	private void fire(SessionListener.Event event) {
		for (SessionListener listener : listeners) {
			listener.sessionsChanged(event);
		}
	}
}
