package com.calnolio.sarah.servlet.rest.webclient.security;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.uilangueandformatting.LanguageAndFormattingProvider;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.modelaccess.SessionListener;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ln.base_log.Logger;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The web client's view of a user's server session: the properties the web client keeps for the
 * session, its language and formats and its model locale. Work on the model runs in database
 * accesses of the session's user, with the session's permissions.
 */
public final class WebClientSession {

	/** The model locale key of the global (not localised) model content. */
	public static final String GLOBAL_MODEL_LOCALE = "____ global_key___";

	private static final Map<String, WebClientSession> SESSIONS = new ConcurrentHashMap<>();

	static {
		// a web client session ends with the server session it belongs to; one ended within an
		// access of the model (through a servlet) stores its properties once that access is done
		SessionManager.instance().addListener(event -> {
			WebClientSession ending = SESSIONS.get(event.getDatabaseUserSession().getSessionID());
			if (event.getType() != SessionListener.Event.Type.DATABASE_USER_SESSION_REMOVED || ending == null) {
				return;
			}
			if (DatabaseAccess.isInProgress()) {
				CompletableFuture.runAsync(ending::destroy);
			} else {
				ending.destroy();
			}
		});
	}

	@NotNull
	private final DatabaseUserSession session;
	private final Map<String, WebClientSessionProperty> properties = new ConcurrentHashMap<>();
	@Nullable
	private volatile LanguageAndFormattingProvider languageAndFormattingProvider;
	@NotNull
	private volatile String modelLocaleId = GLOBAL_MODEL_LOCALE;

	/** A new web client session starts in the language and formats of the session's user. */
	private WebClientSession(@NotNull DatabaseUserSession session) {
		this.session = session;
		this.languageAndFormattingProvider = User.getLanguageAndFormatting(session.getSessionUser().getUILanguageAndFormatting());
	}

	/**
	 * The web client session of the server session, created on first use.
	 */
	@NotNull
	public static WebClientSession of(@NotNull DatabaseUserSession session) {
		return SESSIONS.computeIfAbsent(session.getSessionID(), id -> new WebClientSession(session));
	}

	@NotNull
	public DatabaseUserSession getSession() {
		return session;
	}

	@NotNull
	public SessionUser getSessionUser() {
		return session.getSessionUser();
	}

	@Nullable
	public WebClientSessionProperty getSessionProperty(@NotNull String key) {
		return properties.get(key);
	}

	public void putSessionProperty(@NotNull WebClientSessionProperty property) {
		properties.put(property.getPropertyKey(), property);
	}

	@Nullable
	public LanguageAndFormattingProvider getLanguageAndFormattingProvider() {
		return languageAndFormattingProvider;
	}

	public void setLanguageAndFormattingProvider(@Nullable LanguageAndFormattingProvider provider) {
		this.languageAndFormattingProvider = provider;
	}

	@NotNull
	public String getModelLocaleId() {
		return modelLocaleId;
	}

	public void setModelLocaleId(@NotNull String modelLocaleId) {
		this.modelLocaleId = modelLocaleId;
	}

	/**
	 * Runs the work in a read access on the session's model, in the session's language. A
	 * Response is returned as it is, any other result as JSON; errors become 500.
	 */
	@NotNull
	public Response withSarahReadAccess(@NotNull Callable<?> work) {
		LanguageAndFormattingProvider language = languageAndFormattingProvider;
		SarahReadAccess access = SarahReadAccess.createSarahReadAccess(getSessionUser().getAnonymousUser(),
				"WebClientSession.withSarahReadAccess", (Callable<Object>) () -> {
					if (language != null) {
						UILocaleManager.setThreadUILanguage(language.getUILanguageTag());
					}
					return work.call();
				});
		Object result;
		try {
			result = session.execute(access);
		} catch (DatabaseAccessException e) {
			if (e.getTargetException() instanceof WebApplicationException) {
				throw (WebApplicationException) e.getTargetException();
			}
			throw new InternalServerErrorException(e);
		} catch (WebApplicationException e) {
			throw e;
		} catch (Exception e) {
			throw new InternalServerErrorException(e);
		}
		return result instanceof Response ? (Response) result : Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
	}

	/**
	 * Ends the web client session (when its server session is removed): its properties store what
	 * they keep, in a write access.
	 */
	public void destroy() {
		SESSIONS.remove(session.getSessionID());
		List<WebClientSessionProperty> ending = new ArrayList<>(properties.values());
		properties.clear();
		if (ending.isEmpty()) {
			return;
		}
		SarahWriteAccess access = SarahWriteAccess.createSarahWriteAccess(getSessionUser().getAnonymousUser(),
				"WebClientSession.destroy", (Callable<Object>) () -> {
					for (WebClientSessionProperty property : ending) {
						property.sessionDestroyed(this);
					}
					return null;
				});
		try {
			IMDBManager.instance().getBaseIMDB(session.getModelKey()).getDatabaseAccessExecutor().execute(access);
		} catch (Exception e) {
			Logger.fatal(e);
		}
	}
}
