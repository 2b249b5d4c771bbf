package com.calnolio.sarah.server.session;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.function.Function;

import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * A session of an XMLA client (an OLAP tool) opened by a BeginSession request; it lives until
 * the client ends it. Database accesses of the session run on the session's model with the
 * session registered for the running thread.
 */
public final class XMLASession extends AbstractSession implements DatabaseUserSession {

	@NotNull
	private final String clientName;

	private XMLASession(@NotNull ModelKey modelKey, @NotNull SessionUser sessionUser, @NotNull SecurityManager securityManager,
			@NotNull String clientName) {
		super(modelKey, sessionUser, securityManager);
		this.clientName = clientName;
	}

	/**
	 * Opens a session for the (already authenticated) user of the credentials and registers it
	 * with the session manager.
	 *
	 * @param sessionUserOf   gives the session user of a user of the model
	 * @param clientName      the name of the OLAP client
	 * @param securityManager the security manager of the user
	 * @throws DatabaseAccessException if the user is not found in the model
	 */
	@NotNull
	public static XMLASession create(@NotNull Function<User, SessionUser> sessionUserOf, @NotNull DatabaseCredentials credentials,
			@NotNull String clientName, @NotNull SecurityManager securityManager)
			throws DatabaseException, DatabaseAccessException, TimeoutException {
		String userName = credentials.getUserName() == null ? null : credentials.getUserName().stringValue();
		SarahReadAccess access = SarahReadAccess.createSarahReadAccess("XMLA", "XMLA BeginSession", (Callable<Object>) () -> {
			for (Iterator<User> it = ModelRoot.current().getUserModel().getUserIterator(); it.hasNext(); ) {
				User user = it.next();
				if (user.getNameAsString().equalsIgnoreCase(userName)) {
					return sessionUserOf.apply(user);
				}
			}
			throw new IllegalStateException("no user " + userName + " in the model " + credentials.getModelKey());
		});
		SessionUser sessionUser = (SessionUser) IMDBManager.instance().getBaseIMDB(credentials.getModelKey())
				.getDatabaseAccessExecutor().execute(access);
		XMLASession session = new XMLASession(credentials.getModelKey(), sessionUser, securityManager, clientName);
		SessionManager.instance().addSession(session);
		return session;
	}

	@NotNull
	public String getClientName() {
		return clientName;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T execute(DatabaseAccess access) throws DatabaseAccessException, DatabaseException, TimeoutException {
		boolean registered = SessionManager.isThreadRegistered();
		if (!registered) {
			SessionManager.instance().registerCurrentThread(this);
		}
		SecurityManager previous = SecurityManager.getIfPresent();
		SecurityManager.attachSecurityManager(getSecurityManager());
		try {
			return (T) IMDBManager.instance().getBaseIMDB(getModelKey()).getDatabaseAccessExecutor().execute(access);
		} finally {
			SecurityManager.restoreToThread(previous);
			if (!registered) {
				SessionManager.instance().deregisterCurrentThread();
			}
		}
	}
}
