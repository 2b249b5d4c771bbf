package com.calnolio.sarah.server.start;

import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.uilangueandformatting.LanguageAndFormattingProvider;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.servlet.ServerServlet;
import com.calnolio.sarah.server.communication.framework.servlet.ServletManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.Session;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.ServletRequest;
import com.calnolio.sarah.shared.communication.framework.ServletResponse;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.user.database.model.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The communication framework's server side: takes the serialized ServletRequests the client's
 * servlet proxies send by POST, calls the method with the request's {@code @MethodKey} on a fresh
 * servlet implementation (or on the session's data model generator), with the session registered
 * for the thread and in the database access the method asks for, and answers with a serialized ServletResponse that also carries the session's
 * model changes and status messages.
 */
public final class FrameworkServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String CONTENT_TYPE = "application/x-java-serialized-object";

	/** The methods of a class by their method key, looked up in all interfaces the class implements. */
	private static final Map<Class<?>, Map<Integer, Method>> METHODS = new ConcurrentHashMap<>();

	@Override
	protected void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
		// the session is checked before the request body is read, so only logged-in clients get their objects read
		String sessionID = httpRequest.getHeader(ServletRequest.SESSION_HEADER);
		Session found = sessionID == null ? null : SessionManager.instance().getSession(sessionID);
		ServletRequest request = null;
		if (found instanceof ServerSession) {
			try (ObjectInputStream in = new ObjectInputStream(httpRequest.getInputStream())) {
				request = (ServletRequest) in.readObject();
			} catch (ClassNotFoundException | ClassCastException e) {
				httpResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, "no servlet request");
				return;
			}
		}
		ServletResponse response;
		if (request == null || !sessionID.equals(request.getSessionID())) {
			response = ServletResponse.failure(new ServerAccessException(Text.safeValueOf("Die Sitzung ist nicht (mehr) gültig. Bitte melden Sie sich neu an.")));
		} else {
			ServerSession session = (ServerSession) found;
			response = handle(session, request);
			session.takeDataModelUpdates().forEach(response::addDataModelUpdate);
			session.takeStatusUpdates().forEach(response::addStatusUpdate);
			session.takeNotifications().forEach(response::addNotification);
		}
		byte[] body;
		try {
			body = serialize(response);
		} catch (IOException e) {
			// the result or the failure can't go over the wire; the client is told why
			Logger.fatal(e);
			body = serialize(ServletResponse.failure(new ServerAccessException(Text.safeValueOf("Die Antwort des Servers ist nicht übertragbar: " + e))));
		}
		httpResponse.setContentType(CONTENT_TYPE);
		httpResponse.setContentLength(body.length);
		httpResponse.getOutputStream().write(body);
	}

	private static byte[] serialize(ServletResponse response) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(response);
		}
		return bytes.toByteArray();
	}

	/** Runs the request for the session (as the delayed execution job does for a planned call). */
	@NotNull
	static ServletResponse handle(@NotNull ServerSession session, @NotNull ServletRequest request) {
		if (request.getKind() == ServletRequest.Kind.ABORT) {
			return ServletResponse.result(ServletManager.abortRequest(request.getRequestID()));
		}
		SessionManager.instance().registerCurrentThread(session);
		// the model's texts and data are given in the language and formats of the session's user, as its client shows them
		LanguageAndFormattingProvider user = User.getLanguageAndFormatting(session.getSessionUser().getUILanguageAndFormatting());
		UILocaleManager.setThreadUILanguage(user.getUILanguageTag());
		UILocaleManager.setThreadUINumberFormat(user.getUINumberFormat());
		UILocaleManager.setThreadUINegativeNumberFormat(user.getUINegativeNumberFormat());
		UILocaleManager.setThreadUIDateFormat(user.getUIDateFormat());
		SecurityManager previous = SecurityManager.getIfPresent();
		SecurityManager.attachSecurityManager(session.getSecurityManager());
		ServletManager.startRequest(request.getRequestID());
		try {
			Object[] arguments = request.getArguments();
			switch (request.getKind()) {
				case DATA_MODEL:
					ImdbAccessDataModelGenerator<?> generator = session.getDataModelGenerator(request.getClassKey());
					return ServletResponse.result(inAccess(session, false, "read data model " + request.getClassKey(),
						() -> generator.executeReadingDataModel((DataModelGeneratorParameter) arguments[0])));
				case GENERATOR:
					return ServletResponse.result(invoke(session, session.getDataModelGenerator(request.getClassKey()), request.getMethodKey(), arguments));
				default:
					AccessCreator<ServerServlet> creator = Providers.getServlet(request.getClassKey());
					if (creator == null) {
						throw new ServerAccessException(Text.safeValueOf("Der Server bietet den Dienst " + request.getClassKey() + " nicht an."));
					}
					ServerServlet servlet = creator.create();
					servlet.init(session);
					if (request.isSchedulable()
							&& DelayedExecutionJob.plan(session, request.getClassKey(), findMethod(servlet, request.getMethodKey()), arguments)) {
						return ServletResponse.result(null);
					}
					return ServletResponse.result(invoke(session, servlet, request.getMethodKey(), arguments));
			}
		} catch (ServerAccessException e) {
			return ServletResponse.failure(e);
		} catch (RuntimeException e) {
			Logger.fatal(e);
			return ServletResponse.failure(new ServerAccessException(e));
		} finally {
			ServletManager.finishRequest();
			UILocaleManager.setThreadUILanguage((UILocale) null);
			UILocaleManager.setThreadUINumberFormat(null);
			UILocaleManager.setThreadUINegativeNumberFormat(null);
			UILocaleManager.setThreadUIDateFormat(null);
			SecurityManager.restoreToThread(previous);
			SessionManager.instance().deregisterCurrentThread(session);
		}
	}

	/**
	 * Calls the method with the key on the target, in the database access its annotation asks for:
	 * a read access for reading methods, a write access for creating, changing, deleting and
	 * writing ones and for those without annotation; none for an operation (@Execute), which runs
	 * its accesses itself.
	 */
	@Nullable
	private static Object invoke(@NotNull ServerSession session, @NotNull Object target, int methodKey, Object[] arguments) {
		Method method = findMethod(target, methodKey);
		if (method == null) {
			throw new ServerAccessException(Text.safeValueOf(target.getClass().getSimpleName() + " hat keine Methode " + methodKey + "."));
		}
		Callable<Object> call = () -> {
			try {
				return method.invoke(target, arguments);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		};
		if (method.isAnnotationPresent(Execute.class)) {
			return unwrap(call);
		}
		boolean read = method.isAnnotationPresent(Read.class) || method.isAnnotationPresent(ExecuteReading.class);
		return inAccess(session, !read, method.getDeclaringClass().getSimpleName() + "." + method.getName(), call);
	}

	@Nullable
	static Object inAccess(@NotNull ServerSession session, boolean write, @NotNull String name, @NotNull Callable<?> call) {
		String user = session.getSessionUser().getAnonymousUser();
		DatabaseAccess access = write ? SarahWriteAccess.createSarahWriteAccess(user, name, call)
			: SarahReadAccess.createSarahReadAccess(user, name, call);
		return unwrap(() -> {
			try {
				return session.execute(access);
			} catch (DatabaseAccessException e) {
				throw e.getTargetException() instanceof Exception ? (Exception) e.getTargetException() : e;
			}
		});
	}

	/** Runs the call; what it throws reaches the client as a ServerAccessException. */
	@Nullable
	private static Object unwrap(@NotNull Callable<?> call) {
		try {
			return call.call();
		} catch (ServerAccessException e) {
			throw e;
		} catch (IllegalUserActionException e) {
			// the model's refusal reaches the client with its error code (e.g. "NameAlreadyInUse"), which it may answer
			Object errorObject = e.getErrorObject();
			throw new ServerAccessException(e.getMessageData(), e.getErrorCode(), errorObject instanceof java.io.Serializable ? (java.io.Serializable) errorObject : null);
		} catch (Exception e) {
			Logger.fatal(e);
			throw new ServerAccessException(e);
		}
	}

	/** The method of the target's servlet interfaces with the {@code @MethodKey}, or null. */
	@Nullable
	static Method findMethod(@NotNull Object target, int methodKey) {
		return METHODS.computeIfAbsent(target.getClass(), FrameworkServlet::findMethods).get(methodKey);
	}

	private static Map<Integer, Method> findMethods(Class<?> type) {
		Map<Integer, Method> result = new HashMap<>();
		Deque<Class<?>> pending = new ArrayDeque<>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			pending.add(c);
		}
		while (!pending.isEmpty()) {
			Class<?> c = pending.poll();
			if (c.isInterface()) {
				for (Method method : c.getMethods()) {
					MethodKey key = method.getAnnotation(MethodKey.class);
					if (key != null) {
						result.putIfAbsent(key.value(), method);
					}
				}
			}
			pending.addAll(java.util.Arrays.asList(c.getInterfaces()));
		}
		return result;
	}
}
