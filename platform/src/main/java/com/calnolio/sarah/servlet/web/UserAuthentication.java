package com.calnolio.sarah.servlet.web;

import com.calnolio.lisa.security.Password;
import com.calnolio.lisa.web.shared.DatabaseCredentials;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.permission.UserSecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.Iterator;
import java.util.concurrent.Callable;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;
import ln.imdb.DatabaseAccessException;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks user name and password against the users of a model; a wrong password of a user is
 * counted in the user model until the user's next login, and a password the password policy says
 * is to be changed periodically is refused once its time is over, but for users who set passwords
 * of others (so that they are not all locked out); a blocked user is refused.
 */
public final class UserAuthentication {

	private UserAuthentication() {
	}

	/**
	 * Authenticates the user of the credentials and returns the user's anonymised ID.
	 *
	 * @param accessName the name of the database access the check runs in
	 * @throws LNAuthenticateException if the model, the user or the password is wrong, or the
	 *                                 user must log in by another method
	 */
	@NotNull
	public static String authenticate(@NotNull DatabaseCredentials credentials, @NotNull String accessName) throws LNAuthenticateException {
		if (!IMDBManager.instance().existsDatabase(credentials.getModelKey())) {
			throw LNAuthenticateException.createInvalidUserOrPassword();
		}
		SarahReadAccess access = SarahReadAccess.createSarahReadAccess("Login", accessName, (Callable<Object>) () -> {
			User user = findUser(credentials);
			if (user == null) {
				throw LNAuthenticateException.createInvalidUserOrPassword();
			}
			if (user.getAuthenticationDelegate().isExternalAuthenticationUser()) {
				throw new LNAuthenticateException(LNAuthenticateException.ErrorType.INVALID_AUTHENTICATION_METHOD);
			}
			try {
				user.getAuthenticationDelegate().checkPassword(Password.valueOf(credentials.getPassword()));
			} catch (LNAuthenticateException e) {
				ModelRoot.current().getUserModel().loginFailed(user, UTC.now());
				throw e;
			}
			ModelRoot.current().getUserModel().loginSucceeded(user);
			if (!user.isActivated()) {
				throw new LNAuthenticateException(LNAuthenticateException.ErrorType.ACCESS_DENIED);
			}
			SessionUser sessionUser = user.getSessionUser();
			if (user.isPasswordExpired()
					&& !new UserSecurityManager(sessionUser, sessionUser.getPermissionStore()).canChangePasswordsManually()) {
				throw new LNAuthenticateException(LNAuthenticateException.ErrorType.ACCESS_DENIED,
					UIText.DE("Das Kennwort ist abgelaufen. Ein Administrator muss ein neues Kennwort setzen."), null);
			}
			return user.getSessionUser().getAnonymousUser();
		});
		try {
			return (String) IMDBManager.instance().getBaseIMDB(credentials.getModelKey()).getDatabaseAccessExecutor().execute(access);
		} catch (DatabaseAccessException e) {
			if (e.getTargetException() instanceof LNAuthenticateException) {
				throw (LNAuthenticateException) e.getTargetException();
			}
			throw LNAuthenticateException.createTechnicalError(LNException.getMessageDataFrom(e));
		} catch (Exception e) {
			throw LNAuthenticateException.createTechnicalError(LNException.getMessageDataFrom(e));
		}
	}

	/**
	 * The security manager of the user with the anonymised ID (as {@link #authenticate} returns
	 * it): it grants what the user's permissions grant.
	 *
	 * @throws LNAuthenticateException if the user is not in the model
	 */
	@NotNull
	public static SecurityManager createSecurityManager(@NotNull ModelKey modelKey, @NotNull String anonymousUserId)
			throws LNAuthenticateException {
		SarahReadAccess access = SarahReadAccess.createSarahReadAccess("Login", "security manager", (Callable<Object>) () -> {
			for (Iterator<User> it = ModelRoot.current().getUserModel().getUserIterator(); it.hasNext(); ) {
				User user = it.next();
				if (user.getAnonymousUser().equals(anonymousUserId)) {
					SessionUser sessionUser = user.getSessionUser();
					return new UserSecurityManager(sessionUser, sessionUser.getPermissionStore());
				}
			}
			throw LNAuthenticateException.createInvalidUserOrPassword();
		});
		try {
			return (SecurityManager) IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(access);
		} catch (DatabaseAccessException e) {
			if (e.getTargetException() instanceof LNAuthenticateException) {
				throw (LNAuthenticateException) e.getTargetException();
			}
			throw LNAuthenticateException.createTechnicalError(LNException.getMessageDataFrom(e));
		} catch (Exception e) {
			throw LNAuthenticateException.createTechnicalError(LNException.getMessageDataFrom(e));
		}
	}

	@Nullable
	private static User findUser(DatabaseCredentials credentials) {
		String name = credentials.getUserName() == null ? null : credentials.getUserName().stringValue();
		for (Iterator<User> it = ModelRoot.current().getUserModel().getUserIterator(); it.hasNext(); ) {
			User user = it.next();
			if (user.getNameAsString().equalsIgnoreCase(name)) {
				return user;
			}
		}
		return null;
	}
}
