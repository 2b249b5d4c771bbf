package com.calnolio.sarah.client.communication;

import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.SoftwareVersion;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.KillException;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.notification.ClientNotificationEvent;
import com.calnolio.sarah.shared.notification.ClientNotificationListener;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ln.base_data.Data;
import ln.imdb.string.ModelKey;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client's access to its session on the server: the logged in user, the licence, the model,
 * status messages and notifications, navigation and file transfer.
 */
public final class SarahAccessBridge {

	private static final SarahAccessBridge INSTANCE = new SarahAccessBridge();

	private final Map<String, List<StatusListener>> statusListeners = new ConcurrentHashMap<>();
	private final Map<Class<?>, List<ClientNotificationListener>> notificationListeners = new ConcurrentHashMap<>();
	private final VirtualSocket virtualSocket = new VirtualSocket();
	private final FileUploadService fileUploadService = new FileUploadService();
	private final FileDownloadService fileDownloadService = new FileDownloadService();

	private volatile UserTreeDataNode user;
	private volatile License license;
	private volatile ModelKey modelKey;
	private volatile SoftwareVersion softwareVersion;
	private volatile Boolean readOnlyDatabase;

	private SarahAccessBridge() {
		ServerConnection.addStatusConsumer(this::dispatchStatus);
		ServerConnection.addNotificationConsumer(this::dispatchNotification);
	}

	@NotNull
	public static SarahAccessBridge getInstance() {
		return INSTANCE;
	}

	/** Whether the client is connected to a server. */
	public static boolean isAvailable() {
		return ServerConnection.isOpen();
	}

	public boolean loggedIn() {
		return ServerConnection.isOpen();
	}

	/** Forgets what was read about the session, e.g. after a new login. */
	public void sessionChanged() {
		user = null;
		license = null;
		modelKey = null;
		softwareVersion = null;
		readOnlyDatabase = null;
	}

	@NotNull
	public UserTreeDataNode getUser() {
		UserTreeDataNode current = user;
		if (current == null) {
			current = read(() -> session().readUser());
			user = current;
		}
		return current;
	}

	@NotNull
	public String getUserName() {
		return getUser().getLoginName();
	}

	/** The licence of the server; without a readable licence no module is licensed. */
	@NotNull
	public License getLicense() {
		License current = license;
		if (current == null) {
			try {
				current = session().readLicense();
				license = current;
			} catch (ServerAccessException e) {
				return License.NONE;
			}
		}
		return current;
	}

	@NotNull
	public ModelKey getModelKey() {
		ModelKey current = modelKey;
		if (current == null) {
			current = read(() -> session().readModelKey());
			modelKey = current;
		}
		return current;
	}

	@NotNull
	public SoftwareVersion getSoftwareVersion() {
		SoftwareVersion current = softwareVersion;
		if (current == null) {
			current = read(() -> session().readSoftwareVersion());
			softwareVersion = current;
		}
		return current;
	}

	public boolean isReadOnlyDatabase() {
		Boolean current = readOnlyDatabase;
		if (current == null) {
			current = read(() -> session().readIsReadOnlyDatabase());
			readOnlyDatabase = current;
		}
		return current;
	}

	@NotNull
	public VirtualSocket getVirtualSocket() {
		return virtualSocket;
	}

	@NotNull
	public FileUploadService getFileUploadService() {
		return fileUploadService;
	}

	@NotNull
	public FileDownloadService getFileDownloadService() {
		return fileDownloadService;
	}

	/** The navigation point of a reference, or null (the user has been told) if it cannot be loaded. */
	@Nullable
	public NavigationPoint loadNavigationPoint(@Nullable UIContext context, @NotNull String reference) {
		try {
			return session().readNavigationPoint(reference);
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return null;
		}
	}

	/** The panel values of the object; throws, with the server's error as cause, if they cannot be read. */
	@NotNull
	public Map<String, Object> getPanelData(@Nullable UIContext context, @NotNull IdentifiableView view) throws LoadDataException {
		try {
			return new HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(view.getObjectID()));
		} catch (ServerAccessException e) {
			throw new LoadDataException(e);
		}
	}

	/** Throws if the object cannot be deleted, saying why. */
	public void readIsKillable(@NotNull IdentifiableView view) throws KillException {
		Data<?> refusal;
		try {
			refusal = session().readKillRefusal(view.getObjectID());
		} catch (ServerAccessException e) {
			if (SessionServlet.ERROR_IDENTIFIABLE_NOT_FOUND.equals(e.getErrorCode())) {
				throw KillException.notFound(view.getObjectID());
			}
			throw new KillException(e.getMessageData());
		}
		if (refusal != null) {
			throw new KillException(refusal);
		}
	}

	/** Deletes the views where possible and returns those that could not be deleted. */
	@NotNull
	public List<IdentifiableView> deleteAndGetNotDeletableViews(@Nullable UIContext context, @NotNull List<? extends IdentifiableView> views)
			throws ServerAccessException {
		Set<Long> objectIDs = new LinkedHashSet<>();
		for (IdentifiableView view : views) {
			objectIDs.add(view.getObjectID());
		}
		Set<Long> notDeleted = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context, null,
				() -> session().deleteObjectsReturningNotDeletable(objectIDs));
		List<IdentifiableView> result = new ArrayList<>();
		for (IdentifiableView view : views) {
			if (notDeleted.contains(view.getObjectID())) {
				result.add(view);
			}
		}
		return result;
	}

	/** Registers a listener for the status messages the server sends under the key. */
	public void addStatusListener(@NotNull String statusKey, @NotNull StatusListener listener) {
		statusListeners.computeIfAbsent(statusKey, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void removeStatusListener(@NotNull String statusKey, @NotNull StatusListener listener) {
		List<StatusListener> listeners = statusListeners.get(statusKey);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/** Registers a listener for the notifications of the given class (and its subclasses). */
	public void addClientNotificationListener(@NotNull Class<? extends ClientNotificationEvent> eventClass,
			@NotNull ClientNotificationListener listener) {
		notificationListeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void removeClientNotificationListener(@NotNull Class<? extends ClientNotificationEvent> eventClass,
			@NotNull ClientNotificationListener listener) {
		List<ClientNotificationListener> listeners = notificationListeners.get(eventClass);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	private void dispatchStatus(Status status) {
		if (status.getSource() != null) {
			List<StatusListener> listeners = statusListeners.get(status.getSource());
			if (listeners != null) {
				listeners.forEach(l -> l.statusChanged(status));
			}
		}
	}

	/** Tells the listeners of the event's class on the event dispatch thread, where the client's models live. */
	private void dispatchNotification(ClientNotificationEvent event) {
		Runnable dispatch = () -> notificationListeners.forEach((eventClass, listeners) -> {
			if (eventClass.isInstance(event)) {
				listeners.forEach(l -> l.notify(event));
			}
		});
		if (SwingUtilities.isEventDispatchThread()) {
			dispatch.run();
		} else {
			SwingUtilities.invokeLater(dispatch);
		}
	}

	private static SessionServlet session() {
		return ServletAccess.get(SessionServlet.class);
	}

	private interface SessionRead<T> {
		T read() throws ServerAccessException;
	}

	/** Reads a session value callers rely on; failing to read it means the connection is broken. */
	private static <T> T read(SessionRead<T> read) {
		try {
			return read.read();
		} catch (ServerAccessException e) {
			throw new IllegalStateException("the session could not be read from the server", e);
		}
	}
}
