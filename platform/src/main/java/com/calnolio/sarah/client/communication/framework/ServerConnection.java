package com.calnolio.sarah.client.communication.framework;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.api.RemoteActorApiProxy;
import com.calnolio.actor.async.Failure;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.ServletRequest;
import com.calnolio.sarah.shared.communication.framework.ServletResponse;
import com.calnolio.sarah.shared.communication.servlet.imdb.ActorCallServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.misc.ModelSessionKey;
import com.calnolio.sarah.shared.notification.ClientNotificationEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client's one connection to the server: sends each {@link ServletRequest} as a serialized
 * object by HTTP POST to the servlet address and reads the {@link ServletResponse} back. The
 * data model changes, status messages and notifications that come with an answer are handed on
 * before the result is returned.
 */
public final class ServerConnection {

	/** The path under the server address that takes the framework's requests. */
	public static final String SERVLET_PATH = "servlet";

	private static volatile ServerConnection instance;

	private final URI servletURI;
	private final String sessionID;
	private static final List<Consumer<Status>> statusConsumers = new CopyOnWriteArrayList<>();
	private static final List<Consumer<ClientNotificationEvent>> notificationConsumers = new CopyOnWriteArrayList<>();
	private static final AtomicInteger runningRequests = new AtomicInteger();
	private static volatile Timer poll;

	private ServerConnection(@NotNull URI serverURI, @NotNull String sessionID) {
		String base = serverURI.toString();
		this.servletURI = URI.create(base.endsWith("/") ? base + SERVLET_PATH : base + "/" + SERVLET_PATH);
		this.sessionID = sessionID;
	}

	/** Opens the connection of this client after the login gave it a session. */
	public static ServerConnection open(@NotNull URI serverURI, @NotNull String sessionID) {
		ServerConnection connection = new ServerConnection(serverURI, sessionID);
		instance = connection;
		RemoteActorApiProxy.setSender(ServerConnection::sendActorCall);
		return connection;
	}

	/** Sends a call to an actor of the server; the actor's failure comes back as it was. */
	@Nullable
	private static Object sendActorCall(@NotNull ActorAddress address, @NotNull String apiClassName, @NotNull String[] path,
			@NotNull String methodName, @Nullable Object[] arguments) {
		try {
			return ServletAccess.get(ActorCallServlet.class).callActor(address.getId(), apiClassName, path, methodName, arguments);
		} catch (ServerAccessException e) {
			if (e.getErrorObject() instanceof Failure failure) {
				throw new ActorRuntimeException(failure);
			}
			throw e;
		}
	}

	/**
	 * Asks the server at the interval, while no request of this client runs, for what it holds for the client: the model's
	 * changes and notifications come with the answer, so an idle client follows other clients. Ends when the connection closes.
	 */
	public static void poll(long intervalMillis) {
		Timer timer = new Timer("server poll", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isOpen() && runningRequests.get() == 0) {
					try {
						ServletAccess.get(SessionServlet.class).readEcho(new byte[0]);
					} catch (ServerAccessException e) {
						// the next poll tries again
					}
				}
			}
		}, intervalMillis, intervalMillis);
		poll = timer;
	}

	public static boolean isOpen() {
		return instance != null;
	}

	@NotNull
	public static ServerConnection get() throws ServerAccessException {
		ServerConnection connection = instance;
		if (connection == null) {
			throw new ServerAccessException(Text.safeValueOf("Keine Verbindung zum Server."));
		}
		return connection;
	}

	/** Closes the connection and ends its session on the server; later calls fail until a new one is opened. */
	public static void close() {
		Timer timer = poll;
		if (timer != null) {
			timer.cancel();
		}
		ServerConnection connection = instance;
		if (connection == null) {
			return;
		}
		try {
			SessionServlet session = ServletAccess.get(SessionServlet.class);
			session.deleteModelSession(new ModelSessionKey(session.readModelKey(), connection.sessionID, null));
		} catch (ServerAccessException e) {
			// the server or the session is gone already
		} finally {
			instance = null;
		}
	}

	public String getSessionID() {
		return sessionID;
	}

	public static String newRequestID() {
		return UUID.randomUUID().toString();
	}

	public static void addStatusConsumer(Consumer<Status> consumer) {
		statusConsumers.add(consumer);
	}

	public static void removeStatusConsumer(Consumer<Status> consumer) {
		statusConsumers.remove(consumer);
	}

	public static void addNotificationConsumer(Consumer<ClientNotificationEvent> consumer) {
		notificationConsumers.add(consumer);
	}

	public static void removeNotificationConsumer(Consumer<ClientNotificationEvent> consumer) {
		notificationConsumers.remove(consumer);
	}

	/** Sends a servlet (or generator) method call and returns its result. */
	@Nullable
	public Object callServlet(@NotNull ServletRequest.Kind kind, int servletKey, int methodKey, @Nullable Object[] arguments, @Nullable String requestID,
			@Nullable String lockIdentifier, @Nullable Set<Long> lockedObjectIDs, boolean lockRequired, boolean schedulable)
			throws ServerAccessException {
		return send(new ServletRequest(kind, sessionID, requestID == null ? newRequestID() : requestID,
				servletKey, methodKey, arguments, lockIdentifier, lockedObjectIDs, lockRequired, schedulable));
	}

	/** Reads a data model from its generator. */
	@Nullable
	public Object readDataModel(int generatorKey, @NotNull Object parameter) throws ServerAccessException {
		return send(new ServletRequest(ServletRequest.Kind.DATA_MODEL, sessionID, newRequestID(), generatorKey, 0,
				new Object[] {parameter}, null, null, false, false));
	}

	/** Asks the server to stop the request with the given ID. */
	public void abort(@NotNull String requestID) throws ServerAccessException {
		send(new ServletRequest(ServletRequest.Kind.ABORT, sessionID, requestID, 0, 0, null, null, null, false, false));
	}

	@Nullable
	private Object send(@NotNull ServletRequest request) throws ServerAccessException {
		ServletResponse response;
		runningRequests.incrementAndGet();
		try {
			HttpURLConnection http = (HttpURLConnection) servletURI.toURL().openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			http.setRequestProperty(ServletRequest.SESSION_HEADER, sessionID);
			try (OutputStream out = http.getOutputStream(); ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
				objectOut.writeObject(request);
			}
			int code = http.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ServerAccessException(Text.safeValueOf("Der Server antwortet mit HTTP " + code + "."));
			}
			try (InputStream in = http.getInputStream(); ObjectInputStream objectIn = new ObjectInputStream(in)) {
				response = (ServletResponse) objectIn.readObject();
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new ServerAccessException(e);
		} finally {
			runningRequests.decrementAndGet();
		}
		DataModelAccess.applyUpdates(response.getDataModelUpdates());
		for (Status status : response.getStatusUpdates()) {
			statusConsumers.forEach(c -> c.accept(status));
		}
		for (ClientNotificationEvent event : response.getNotifications()) {
			notificationConsumers.forEach(c -> c.accept(event));
		}
		return response.getResultOrThrow();
	}
}
