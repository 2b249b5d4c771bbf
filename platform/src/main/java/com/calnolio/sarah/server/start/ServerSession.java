package com.calnolio.sarah.server.start;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SessionListener;
import com.calnolio.sarah.server.session.AbstractSession;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.server.session.DownloadManager;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.server.session.UploadManager;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModelUpdate;
import com.calnolio.sarah.shared.notification.ClientNotificationEvent;
import com.calnolio.sarah.shared.notification.ClientNotificationListener;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ln.base_data.text.Text;
import ln.base_data.i18n.UITextBlock;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.locking.LockManager;
import ln.imdb.locking.LockOwner;
import ln.imdb.string.ModelKey;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;

/**
 * The session of a logged in client: keeps its data model generators (by generator key) and the
 * status messages, model changes and the model's client notifications (e.g. changed values) that go
 * back with the answer to its next request.
 */
public final class ServerSession extends AbstractSession implements CalnoLioDatabaseUserSession {

	private final DownloadManager downloadManager = new DownloadManager();
	private final UploadManager uploadManager = new UploadManager();
	private final Map<Integer, ImdbAccessDataModelGenerator> generators = new ConcurrentHashMap<>();
	private final ConcurrentLinkedQueue<Status> statusUpdates = new ConcurrentLinkedQueue<>();
	private final ConcurrentLinkedQueue<ClientNotificationEvent> notifications = new ConcurrentLinkedQueue<>();
	private final ClientNotificationListener notificationListener = notifications::add;
	/** The owners this session took locks for, whose locks go when it ends. */
	private final Set<LockOwner> lockOwners = ConcurrentHashMap.newKeySet();

	static {
		// the generators of a session that ends stop following the model, which they would read for a session gone, and its
		// locks are released
		SessionManager.instance().addListener(event -> {
			if (event.getType() == SessionListener.Event.Type.DATABASE_USER_SESSION_REMOVED
					&& event.getDatabaseUserSession() instanceof ServerSession) {
				ServerSession session = (ServerSession) event.getDatabaseUserSession();
				session.generators.values().forEach(ImdbAccessDataModelGenerator::destroy);
				session.lockOwners.forEach(session::unlockAll);
				NotificationHandler.getInstance(session.getModelKey()).removeClientNotificationListener(session.notificationListener);
			}
		});
	}

	public ServerSession(@NotNull ModelKey modelKey, @NotNull SessionUser sessionUser, @NotNull SecurityManager securityManager) {
		super(modelKey, sessionUser, securityManager);
		NotificationHandler.getInstance(modelKey).addClientNotificationListener(notificationListener);
	}

	@NotNull
	@Override
	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	@NotNull
	@Override
	public UploadManager getUploadManager() {
		return uploadManager;
	}

	@Override
	public boolean isDataModelGeneratorPresent(@NotNull Class<?> generatorClass) {
		return generators.containsKey(DataModelGeneratorParameter.getClassKey(generatorClass));
	}

	/** The generator of the interface's {@code @Generator} key, created through its provider on first use. */
	@NotNull
	@Override
	@SuppressWarnings("unchecked")
	public <G extends ImdbAccessDataModelGenerator> G getDataModelGenerator(@NotNull Class<G> generatorClass) {
		return (G) getDataModelGenerator(DataModelGeneratorParameter.getClassKey(generatorClass));
	}

	@NotNull
	ImdbAccessDataModelGenerator getDataModelGenerator(int generatorKey) {
		return generators.computeIfAbsent(generatorKey, key -> {
			ImdbAccessDataModelGenerator generator = Providers.createGenerator(key);
			generator.init(this);
			return generator;
		});
	}

	@NotNull
	@Override
	public SessionHandler getSessionHandler() {
		return generators::containsKey;
	}

	@Override
	public void statusChanged(Status status) {
		statusUpdates.add(status);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T execute(@NotNull DatabaseAccess access) throws DatabaseAccessException, DatabaseException, TimeoutException {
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

	@Override
	public void lock(@NotNull Object object, @NotNull LockOwner owner) throws LockingException {
		LockManager lockManager = IMDBManager.instance().getBaseIMDBThrowRuntimeException(getModelKey()).getLockManager();
		if (!lockManager.lock(object, owner)) {
			LockOwner holder = lockManager.getLockOwner(object);
			throw new LockingException(UITextBlock.textDE("'%1' wird gerade von %2 bearbeitet.")
					.param("%1", Text.safeValueOf(String.valueOf(object)))
					.param("%2", holder == null ? Text.NIL : holder.getNameData()).build());
		}
		lockOwners.add(owner);
	}

	@Override
	public void lock(@NotNull Identifiable element, @NotNull LockOwner owner) throws LockingException {
		CalnoLioDatabaseUserSession.super.lock(element, owner);
		lockOwners.add(owner);
	}

	@Override
	public void unlockAll(@NotNull LockOwner owner) {
		IMDBManager.instance().getBaseIMDBThrowRuntimeException(getModelKey()).getLockManager().unlockAll(owner);
	}

	/** The status messages since the last call. */
	@NotNull
	List<Status> takeStatusUpdates() {
		List<Status> result = new ArrayList<>();
		for (Status status; (status = statusUpdates.poll()) != null; ) {
			result.add(status);
		}
		return result;
	}

	/** The model's client notifications since the last call. */
	@NotNull
	List<ClientNotificationEvent> takeNotifications() {
		List<ClientNotificationEvent> result = new ArrayList<>();
		for (ClientNotificationEvent event; (event = notifications.poll()) != null; ) {
			result.add(event);
		}
		return result;
	}

	/** The changes of the client's data models collected by the generators since the last call. */
	@NotNull
	List<DataModelUpdate> takeDataModelUpdates() {
		List<DataModelUpdate> result = new ArrayList<>();
		// taken in a read access, which no write access's delivery of its events runs beside, so the changes of one write
		// access (e.g. a deleted level's and its journals') go out in one answer
		DatabaseAccess take = new DatabaseAccess("takeDataModelUpdates") {
			@Override
			protected void execute() {
				for (ImdbAccessDataModelGenerator generator : generators.values()) {
					DataModelUpdate[] updates = generator.getDataModelUpdates();
					if (updates != null) {
						result.addAll(Arrays.asList(updates));
					}
				}
			}
		};
		try {
			IMDBManager.instance().getBaseIMDBThrowRuntimeException(getModelKey()).getDatabaseAccessExecutor().execute(take);
		} catch (DatabaseAccessException | DatabaseException | TimeoutException e) {
			// the generators keep what was not taken
		}
		return result;
	}
}
