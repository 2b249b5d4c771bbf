/*
 * Dispatches action requests to one delegate per action, keyed by the action value read from each
 * delegate's URL pattern when the class loads. The request is wrapped in an ActionAccessRequest,
 * its required URL properties are checked, and credentials come from the session cookie or else
 * the Authorization header. A request naming a database that does not exist skips the login and is
 * answered by doExecuteRequest directly. doExecuteRequest checks that the server is not blocked
 * and that the database exists, loads it, and passes the delegate's ActionRequest to its
 * ActionService with the user's name; every failure there becomes an ActionErrorResponse.
 */
package com.calnolio.summa.servlet.web.action;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnolio.http_server.HttpRequest;
import com.calnolio.lisa.web.shared.Credentials;
import com.calnolio.lisa.web.shared.HTTPExecutionContext;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.lisa.web.shared.LNAuthenticateException;
import com.calnolio.lisa.web.shared.SessionHandlingType;
import com.calnolio.sarah.server.modelaccess.DatabaseUtils;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.server.update.DurationPredictionManager;
import com.calnolio.sarah.servlet.web.AbstractAuthenticationJettyServlet;
import com.calnolio.sarah.servlet.web.CredentialUtil;
import com.calnolio.summa.servlet.model.exportservice.gmtservice.GMTActionResourceController;
import com.calnolio.summa.servlet.model.structureio.delete.DeleteFactsActionResourceController;
import com.calnolio.summa.servlet.model.structureio.read.ReadCellValuesActionResourceController;
import com.calnolio.summa.servlet.model.structureio.read.ReadCommentsActionResourceController;
import com.calnolio.summa.servlet.model.structureio.read.ReadFactsActionResourceController;
import com.calnolio.summa.servlet.model.structureio.read.ReadStructureActionResourceController;
import com.calnolio.summa.servlet.model.structureio.write.ChangeStructureActionResourceController;
import com.calnolio.summa.servlet.model.structureio.write.WriteFactsActionResourceController;
import com.calnolio.user.server.DatabaseAccessType;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.StringUtil;
import ln.imdb.string.ModelKey;
import ln.imdb.string.WrongCharacterException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves the actions of the structure and facts interface (read and write facts, elements,
 * comments, cell values, GMT values). The URL names the action and the database, e.g.
 * "http://server:port/action/?action=readFacts&amp;database=databasename"; the user logs in by
 * session cookie or by the Authorization header.
 */
public class ActionJettyServlet extends AbstractAuthenticationJettyServlet<ActionAccessRequest> {

	private static final long serialVersionUID = 1L;

	/** The delegates by the name of their action. */
	private static final Map<String, ActionResourceControllerDelegate> DELEGATES = new LinkedHashMap<>();

	static {
		// The order of registration is the order getActions returns, because DELEGATES keeps
		// insertion order.
		register(new GMTActionResourceController());
		register(new ChangeStructureActionResourceController());
		register(new WriteFactsActionResourceController());
		register(new ReadFactsActionResourceController());
		register(new ReadCommentsActionResourceController());
		register(new ReadCellValuesActionResourceController());
		register(new ReadStructureActionResourceController());
		register(new DeleteFactsActionResourceController());
	}

	private static void register(@NotNull ActionResourceControllerDelegate delegate) {
		// A pattern without an action throws while the class is being initialised, so the servlet
		// class cannot load at all.
		String action = actionOfPattern(delegate.getURLPatternString());
		if (action == null) {
			throw new IllegalStateException("no action in the URL pattern " + delegate.getURLPatternString());
		}
		// A second delegate with the same action replaces the first one under that key.
		DELEGATES.put(action, delegate);
	}

	/**
	 * The value of the action property in the URL pattern of a delegate.
	 */
	@Nullable
	static String actionOfPattern(@NotNull String urlPattern) {
		// For "/action/?action=readFacts&database=x", the first "action=" match is the property,
		// since "/action/" is followed by "?" rather than "="; the rest "readFacts&database=x" is
		// cut at "&" to give "readFacts", and a pattern ending after the value keeps the whole
		// rest.
		int q = urlPattern.indexOf(ActionAccessRequest.ACTION_PROPERTY + "=");
		if (q < 0) {
			return null;
		}
		String rest = urlPattern.substring(q + ActionAccessRequest.ACTION_PROPERTY.length() + 1);
		int end = rest.indexOf('&');
		return end < 0 ? rest : rest.substring(0, end);
	}

	@Nullable
	private static ActionResourceControllerDelegate delegateOf(@NotNull ActionAccessRequest request) {
		String action = request.getAction();
		// A request without an action gets no delegate, the same as an action that is not
		// registered.
		return action == null ? null : DELEGATES.get(action);
	}

	@Override
	protected ActionAccessRequest createAccessRequest(@NotNull HttpRequest httpRequest, @NotNull HTTPExecutionContext context)
			throws LNAuthenticateException {
		try {
			return new ActionAccessRequest(httpRequest);
		} catch (RuntimeException e) {
			// A runtime failure while reading the URL or headers becomes a technical login error,
			// so it is answered like any other failed login rather than escaping.
			throw LNAuthenticateException.createTechnicalError(LNException.getMessageDataFrom(e));
		}
	}

	@Override
	protected Credentials createCredentials(ActionAccessRequest request, HTTPExecutionContext context) throws LNAuthenticateException {
		// an unknown action is answered by doExecuteRequest once the user is logged in
		ActionResourceControllerDelegate delegate = delegateOf(request);
		// An unknown action checks no parameters here; for a known one, the first missing required
		// property refuses the request with the delegate's pattern as the URL the caller should
		// have used.
		for (String parameter : delegate == null ? new String[0] : delegate.getRequiredParameters()) {
			if (request.getURLPropertyValue(parameter) == null) {
				throw LNAuthenticateException.createInvalidURL(delegate.getURLPatternString(), null);
			}
		}
		// a session cookie takes precedence over the Authorization header
		if (!StringUtil.isEmpty(request.getSessionId())) {
			return CredentialUtil.generateFromSessionString(request.getSessionId());
		}
		// Reached only without a session id, so a request with neither cookie nor header is
		// refused as missing its user name.
		if (StringUtil.isEmpty(request.getAuthorization())) {
			throw new LNAuthenticateException(LNAuthenticateException.ErrorType.USER_NAME_MISSING);
		}
		try {
			// The Authorization header is bound to the requested database, and ABORT is passed as
			// the way this login handles sessions.
			return CredentialUtil.generateFromAuthorizationString(request.getAuthorization(), new ModelKey(request.getDatabase()),
					SessionHandlingType.ABORT);
		} catch (WrongCharacterException e) {
			// A database name with characters a ModelKey rejects, or a rejected authorization
			// string, is refused with that reason.
			throw LNAuthenticateException.createWrongCharacter(e);
		}
	}

	/**
	 * No user of a database that doesn't exist can log in, so doExecuteRequest answers such a request
	 * before the login is asked for.
	 */
	@Override
	protected HTTPResponse executeRequest(ActionAccessRequest request, HTTPExecutionContext context) {
		try {
			// The shortcut applies only when a database is named and missing; a request without a
			// database, or with an existing one, goes through the login.
			if (request.getDatabase() != null && !IMDBManager.instance().existsDatabase(new ModelKey(request.getDatabase()))) {
				return doExecuteRequest(request, context);
			}
		} catch (WrongCharacterException e) {
			// refused with its reason when the credentials are made
		}
		return super.executeRequest(request, context);
	}

	@Override
	protected DatabaseAccessType getDatabaseAccessType(ActionAccessRequest request) {
		// Every action request logs in with the same access type, whatever the action or database.
		return DatabaseAccessType.LOGIN_ALTERNATIVE_CLIENT;
	}

	@Override
	protected HTTPResponse createAuthenticationExceptionResponse(@Nullable ActionAccessRequest request, LNAuthenticateException e) {
		// With no request yet there are no Kerberos flags, so null is passed on.
		return ActionErrorResponse.createAuthenticateErrorResponse(request == null ? null : request.getKerberosSupport(), e)
				.createHttpResponse();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	protected HTTPResponse doExecuteRequest(ActionAccessRequest request, HTTPExecutionContext context) {
		try {
			ActionResourceControllerDelegate delegate = delegateOf(request);
			if (delegate == null) {
				// String.valueOf turns a missing action into the text "null" in the message.
				throw LNActionException.createBadRequestError(UIText.textDE("Unbekannte Aktion '%1'!")
						.param("%1", Text.safeValueOf(String.valueOf(request.getAction()))).build());
			}
			// Checked before the database is touched, so a blocked server refuses even requests
			// for a database that exists.
			DurationPredictionManager.checkServerBlockedAndThrowException();
			String database = request.getDatabase();
			ModelKey modelKey = new ModelKey(database);
			// Also the path for the login shortcut in executeRequest, which is why a missing
			// database ends here with 404 rather than a login error.
			if (!IMDBManager.instance().existsDatabase(modelKey)) {
				return createDefaultResponse("404 Not Found", UIText.textDE("Die Datenbank '%1' existiert nicht!")
						.param("%1", Text.safeValueOf(database)).build());
			}
			// The database is loaded before the delegate builds its request and the service runs
			// against it.
			DatabaseUtils.loadIMDBForExecution(IMDBManager.instance().getBaseIMDB(modelKey));
			ActionRequest actionRequest = delegate.getActionRequest(request);
			ActionService service = actionRequest.getActionService();
			ActionResponse response = service.executeRequest(userNameOf(request, context), database, modelKey, actionRequest, context);
			return response.createHttpResponse();
		} catch (LNActionException e) {
			return ActionErrorResponse.createLNActionErrorResponse(request.getKerberosSupport(), e).createHttpResponse();
		} catch (Exception e) {
			Logger.fatal(e);
			return ActionErrorResponse.createLNActionErrorResponse(request.getKerberosSupport(), LNActionException.createInternalError(e))
					.createHttpResponse();
		}
	}

	/**
	 * The name of the logged-in user: of the session, or of the credentials.
	 */
	@Nullable
	private static String userNameOf(@NotNull ActionAccessRequest request, @NotNull HTTPExecutionContext context) {
		if (!StringUtil.isEmpty(request.getSessionId())) {
			// A session id whose session is no longer known falls through to the credentials of
			// the context.
			Session session = SessionManager.instance().getSession(request.getSessionId());
			if (session != null) {
				return session.getSessionUser().getName();
			}
		}
		Credentials credentials = context.getCredentials();
		return credentials == null || credentials.getUserName() == null ? null : credentials.getUserName().stringValue();
	}

	/**
	 * The actions served, for the URL help.
	 */
	@NotNull
	public static List<String> getActions() {
		// An unmodifiable copy, so callers cannot change the registered delegates.
		return List.copyOf(DELEGATES.keySet());
	}
}
