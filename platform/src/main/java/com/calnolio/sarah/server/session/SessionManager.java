package com.calnolio.sarah.server.session;

import java.util.ArrayList;
import java.util.Iterator;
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

	/** Ends the current thread's work for the session; another session registered meanwhile stays. */
	public void deregisterCurrentThread(@NotNull Session session) {
		if (CURRENT.get() == session) {
			CURRENT.remove();
		}
	}

	/** Like deregisterCurrentThread, but does nothing where no session is registered. */
	public static void unregisterCurrentThreadIfPossible() {
		CURRENT.remove();
	}

	/** Like deregisterCurrentThread(Session), but does nothing where the session isn't registered. */
	public static void unregisterCurrentThreadIfPossible(@Nullable Session session) {
		if (session != null && CURRENT.get() == session) {
			CURRENT.remove();
		}
	}

	/** How many users (counted once however many sessions they have) work on the model of the session. */
	public int getUsersForSession(@NotNull DatabaseUserSession session) {
		java.util.Set<Long> users = new java.util.HashSet<>();
		for (DatabaseUserSession s : getDatabaseUserSessions(session.getModelKey())) {
			if (s.getSessionUser() != null) {
				users.add(s.getSessionUser().getObjectID());
			}
		}
		return users.size();
	}

	/** How many users work on the model of the current thread's session. */
	public int getUsersForCurrentSession() {
		return getUsersForSession((DatabaseUserSession) currentSession());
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

	/** The database sessions of the user (by object ID) working on the model. */
	@NotNull
	public Iterator<DatabaseUserSession> getDatabaseUserSessions(@NotNull ModelKey modelKey, long userOID) {
		List<DatabaseUserSession> result = new ArrayList<>();
		for (DatabaseUserSession session : getDatabaseUserSessions(modelKey)) {
			if (session.getSessionUser() != null && session.getSessionUser().getObjectID() == userOID) {
				result.add(session);
			}
		}
		return result.iterator();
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
