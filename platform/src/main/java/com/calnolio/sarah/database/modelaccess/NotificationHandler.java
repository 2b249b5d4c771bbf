package com.calnolio.sarah.database.modelaccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.modelaccess.EventCallback;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.notification.ModelListener;
import com.calnolio.sarah.shared.notification.ClientNotificationEvent;
import com.calnolio.sarah.shared.notification.ClientNotificationListener;

import ln.imdb.DatabaseAccess;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delivers the model events of one model to the listeners registered for their notification
 * keys. Events scheduled in a database access are delivered once the access is done, in the
 * order they were scheduled (an event equal to one already scheduled is sent once, and the changes of
 * a child told before or after its removal for the same key are left out, and a listener hears the insertion of a child
 * into a parent once until its removal, though it is told again in the access, e.g. under the child's key by a
 * post runner after the parent's); outside an access they are delivered at once.
 */
public final class NotificationHandler {

	private static final Map<ModelKey, NotificationHandler> HANDLERS = new ConcurrentHashMap<>();
	private static final String POST_RUNNER_KEY = NotificationHandler.class.getName();
	private static final String HEARD_INSERTIONS = ".heardInsertions";

	private final ModelKey modelKey;
	private final Map<NotificationKey, Set<ModelListener>> listeners = new ConcurrentHashMap<>();
	private final Map<DatabaseAccess, Set<ModelEvent>> pending = new ConcurrentHashMap<>();
	private final Map<DatabaseAccess, Set<Class<?>>> disabledTypes = new ConcurrentHashMap<>();
	private final Map<DatabaseAccess, EventCallback> eventCallbacks = new ConcurrentHashMap<>();
	private final Set<ClientNotificationListener> clientListeners = new CopyOnWriteArraySet<>();
	private final Map<DatabaseAccess, List<ClientNotificationEvent>> pendingClientEvents = new ConcurrentHashMap<>();

	private NotificationHandler(@NotNull ModelKey modelKey) {
		this.modelKey = modelKey;
	}

	@NotNull
	public static NotificationHandler getInstance(@NotNull ModelKey modelKey) {
		return HANDLERS.computeIfAbsent(modelKey, NotificationHandler::new);
	}

	/** Forgets the handler of the model, with its listeners (the server of the model stopped). */
	public static void remove(@NotNull ModelKey modelKey) {
		HANDLERS.remove(modelKey);
	}

	/** The handler of the model of the current transaction. */
	@NotNull
	public static NotificationHandler current() {
		return getInstance(Transaction.current().getIMDB().getDatabase().getModelKey());
	}

	@NotNull
	public ModelKey getModelKey() {
		return modelKey;
	}

	public void addModelListener(@NotNull NotificationKey key, @NotNull ModelListener listener) {
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArraySet<>()).add(listener);
	}

	public void removeModelListener(@NotNull NotificationKey key, @NotNull ModelListener listener) {
		Set<ModelListener> registered = listeners.get(key);
		if (registered != null) {
			registered.remove(listener);
		}
	}

	public void removeForAllNotificationKeys(@NotNull ModelListener listener) {
		for (Set<ModelListener> registered : listeners.values()) {
			registered.remove(listener);
		}
	}

	/** Leaves events of the type (and its subtypes) out until enableEvents, in the current access. */
	public void disableModelEventType(@NotNull Class<? extends ModelEvent> type) {
		if (DatabaseAccess.isInProgress()) {
			disabledTypes.computeIfAbsent(DatabaseAccess.current(), a -> new HashSet<>()).add(type);
		}
	}

	/** Delivers all event types again (for events scheduled from now on). */
	public void enableEvents() {
		if (DatabaseAccess.isInProgress()) {
			disabledTypes.remove(DatabaseAccess.current());
		}
	}

	/**
	 * The events scheduled in the access that carry no callback of their own get this one; null
	 * removes it.
	 */
	public void setEventCallback(@NotNull DatabaseAccess access, @Nullable EventCallback eventCallback) {
		if (eventCallback == null) {
			eventCallbacks.remove(access);
		} else {
			eventCallbacks.put(access, eventCallback);
		}
	}

	public void schedule(@NotNull ModelEvent event) {
		if (!DatabaseAccess.isInProgress()) {
			deliver(event);
			return;
		}
		DatabaseAccess access = DatabaseAccess.current();
		EventCallback callback = eventCallbacks.get(access);
		if (callback != null && event.getEventCallback() == null) {
			event.setEventCallback(callback);
		}
		Set<Class<?>> disabled = disabledTypes.get(access);
		if (disabled != null) {
			for (Class<?> type : disabled) {
				if (type.isInstance(event)) {
					return;
				}
			}
		}
		Set<ModelEvent> events = pending.computeIfAbsent(access, a -> new LinkedHashSet<>());
		if (event instanceof IdentifiableRemoveEvent) {
			// the listeners no longer hold the removed child when its earlier changes would reach them
			IdentifiableRemoveEvent removal = (IdentifiableRemoveEvent) event;
			events.removeIf(pendingEvent -> pendingEvent instanceof IdentifiableEditEvent
				&& pendingEvent.getNotificationKey().equals(removal.getNotificationKey())
				&& ((IdentifiableEditEvent) pendingEvent).getIdentifiable().getObjectID() == removal.getRemovedChildOID());
		}
		if (event instanceof IdentifiableEditEvent && events.stream().anyMatch(pendingEvent -> pendingEvent instanceof IdentifiableRemoveEvent
				&& pendingEvent.getNotificationKey().equals(event.getNotificationKey())
				&& ((IdentifiableRemoveEvent) pendingEvent).getRemovedChildOID() == ((IdentifiableEditEvent) event).getIdentifiable().getObjectID())) {
			return;
		}
		events.add(event);
		if (access.getPostDatabaseAccessRunner(POST_RUNNER_KEY) == null) {
			access.addPostDatabaseAccessRunner(POST_RUNNER_KEY, () -> flush(access));
		}
	}

	/** The listener hears the events for the clients of this model (e.g. to send them with the responses). */
	public void addClientNotificationListener(@NotNull ClientNotificationListener listener) {
		clientListeners.add(listener);
	}

	public void removeClientNotificationListener(@NotNull ClientNotificationListener listener) {
		clientListeners.remove(listener);
	}

	/**
	 * Schedules an event for the clients. In a database access it is told to the client listeners once the access is
	 * done; a pending event it can take in (see ClientNotificationEvent.merge) is replaced by it.
	 */
	public void schedule(@NotNull ClientNotificationEvent event) {
		if (!DatabaseAccess.isInProgress()) {
			deliverToClients(event);
			return;
		}
		DatabaseAccess access = DatabaseAccess.current();
		List<ClientNotificationEvent> events = pendingClientEvents.computeIfAbsent(access, a -> new ArrayList<>());
		synchronized (events) {
			events.removeIf(event::merge);
			events.add(event);
		}
		if (access.getPostDatabaseAccessRunner(POST_RUNNER_KEY) == null) {
			access.addPostDatabaseAccessRunner(POST_RUNNER_KEY, () -> flush(access));
		}
	}

	private void flush(DatabaseAccess access) {
		disabledTypes.remove(access);
		eventCallbacks.remove(access);
		Set<ModelEvent> events = pending.remove(access);
		if (events != null) {
			Set<List<Object>> heard = Transaction.current().computeContextIfAbsent(this, HEARD_INSERTIONS, HashSet::new);
			for (ModelEvent event : events) {
				deliver(event, heard);
			}
		}
		List<ClientNotificationEvent> clientEvents = pendingClientEvents.remove(access);
		if (clientEvents != null) {
			for (ClientNotificationEvent event : clientEvents) {
				deliverToClients(event);
			}
		}
	}

	private void deliverToClients(ClientNotificationEvent event) {
		for (ClientNotificationListener listener : clientListeners) {
			listener.notify(event);
		}
	}

	private void deliver(ModelEvent event) {
		deliver(event, null);
	}

	/** Tells the listeners of the event's key; those that heard an insertion in this access (the set given) not again. */
	private void deliver(ModelEvent event, @Nullable Set<List<Object>> heardInsertions) {
		Set<ModelListener> registered = listeners.get(event.getNotificationKey());
		if (registered == null) {
			return;
		}
		List<ModelListener> targets = new ArrayList<>(registered);
		for (ModelListener listener : targets) {
			if (heardInsertions == null || isNewTo(listener, event, heardInsertions)) {
				listener.modelChanged(event);
			}
		}
	}

	/** False for the insertion of a child the listener heard inserted into the parent and not removed since. */
	private static boolean isNewTo(ModelListener listener, ModelEvent event, Set<List<Object>> heardInsertions) {
		if (event instanceof IdentifiableInsertEvent) {
			IdentifiableInsertEvent insertion = (IdentifiableInsertEvent) event;
			return heardInsertions.add(Arrays.asList(listener, insertion.getParent(), insertion.getInsertedChild().getObjectID()));
		}
		if (event instanceof IdentifiableRemoveEvent) {
			IdentifiableRemoveEvent removal = (IdentifiableRemoveEvent) event;
			heardInsertions.remove(Arrays.asList(listener, removal.getParent(), removal.getRemovedChildOID()));
		}
		return true;
	}
}
