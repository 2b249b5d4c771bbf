/*
 * Handles a login POST by checking the user and password parameters, reading the matching
 * activated user's session user in a read access, and registering a new ServerSession that has its
 * own user security manager. The session's ID is the plain-text answer. Authentication errors
 * answer 401 with the displayed reason, whether thrown directly or wrapped in a database access
 * exception. Any other failure answers 500 with the cause's text.
 */
package com.calnolio.sarah.server.start;

import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.SessionHandlingType;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.servlet.web.UserAuthentication;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * The login: a POST with the parameters "user" and "password" checks them against the users of the
 * model and answers with the ID of a new session (text/plain), under which the client then calls the
 * framework servlet; a wrong login is answered with 401 and the reason.
 */
public final class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final transient ModelKey modelKey;

	public LoginServlet(@NotNull ModelKey modelKey) {
		this.modelKey = modelKey;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String user = request.getParameter("user");
		String password = request.getParameter("password");
		String answer;
		try {
			// A missing parameter is treated like a wrong login, so the client gets the same 401
			// invalid-user-or-password answer.
			if (user == null || password == null) {
				throw LNAuthenticateException.createInvalidUserOrPassword();
			}
			// The anonymous user ID returned here is what sessionUserOf matches against the
			// model's users.
			String anonymousUser = UserAuthentication.authenticate(
				new DatabaseCredentials(modelKey, Name.valueOf(user), password, SessionHandlingType.NEW_SESSION), "Login " + user);
			// sessionUserOf reads ModelRoot.current(), so it must run inside this read access.
			// What it throws arrives wrapped in a DatabaseAccessException.
			SessionUser sessionUser = (SessionUser) IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor()
				.execute(SarahReadAccess.createSarahReadAccess("Login", "Login " + user, (Callable<SessionUser>) () -> sessionUserOf(anonymousUser)));
			ServerSession session = new ServerSession(modelKey, sessionUser, new UserSecurityManager(sessionUser, sessionUser.getPermissionStore()));
			SessionManager.instance().addSession(session);
			answer = session.getSessionID();
		} catch (LNAuthenticateException e) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			answer = DisplayDataFormatContextManager.toDisplayString(e.getMessageData());
		} catch (Exception e) {
			// The target exception of a DatabaseAccessException is unwrapped, so a refusal from
			// sessionUserOf, such as a user who is not activated, still answers 401 rather than
			// 500.
			Throwable cause = e instanceof ln.imdb.DatabaseAccessException ? ((ln.imdb.DatabaseAccessException) e).getTargetException() : e;
			if (cause instanceof LNAuthenticateException) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				answer = DisplayDataFormatContextManager.toDisplayString(((LNAuthenticateException) cause).getMessageData());
			} else {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				// Any other failure is answered with the cause's toString text.
				answer = String.valueOf(cause);
			}
		}
		response.setContentType("text/plain; charset=UTF-8");
		response.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
	}

	/** The session user of the (activated) user with the anonymous ID. */
	@NotNull
	static SessionUser sessionUserOf(@NotNull String anonymousUser) throws LNAuthenticateException {
		// The scan goes through all users, and the first one whose anonymous ID is equal decides
		// the result. A deactivated match is refused with ACCESS_DENIED instead of the scan going
		// on.
		for (Iterator<User> it = ModelRoot.current().getUserModel().getUserIterator(); it.hasNext(); ) {
			User user = it.next();
			if (user.getAnonymousUser().equals(anonymousUser)) {
				if (!user.isActivated()) {
					throw new LNAuthenticateException(LNAuthenticateException.ErrorType.ACCESS_DENIED);
				}
				return user.getSessionUser();
			}
		}
		// When no user matches, the answer is the same invalid user or password error a wrong
		// password gets.
		throw LNAuthenticateException.createInvalidUserOrPassword();
	}
}
