package com.calnolio.sarah.database.model.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.shared.update.UpdateInfoMessageUtil;

import ln.base_data.Data;
import ln.imdb.DatabaseAccessException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of the restore of a model from a backup, reachable from the model's transactions
 * while the restore runs. Restored identifiables keep their object IDs, so an object ID in the
 * backup finds the restored object; objects of older versions that were replaced are found
 * through the legacy mapping. Import handlers and import objects let the parts of the restore
 * hand work to later parts.
 */
public class XMLRestoreContext {

	/** Told once the whole model is restored. */
	public interface RestoreFinishedListener {
		void restoreFinished(XMLRestoreContext context) throws DatabaseAccessException, TimeoutException;
	}

	/** A store of values for the time of the restore. */
	public static final class TransientCache {

		private final Map<Object, Object> properties = new HashMap<>();

		@Nullable
		public Object getProperty(@NotNull Object key) {
			return properties.get(key);
		}

		public void putProperty(@NotNull Object key, @Nullable Object value) {
			properties.put(key, value);
		}
	}

	private static final Map<ModelKey, XMLRestoreContext> ACTIVE = new ConcurrentHashMap<>();

	private final ModelKey modelKey;
	private final RestoreFile restoreFile;
	private final Map<Long, Identifiable> legacyMapping = new HashMap<>();
	private final Map<Object, Object> importHandlers = new HashMap<>();
	private final Map<Object, Object> importObjects = new HashMap<>();
	private final TransientCache transientCache = new TransientCache();
	private final List<RestoreFinishedListener> restoreFinishedListeners = new ArrayList<>();
	private final Map<UpdateInfoMessageUtil.UpdateInfoMessageType, List<Data>> infoMessages =
			new EnumMap<>(UpdateInfoMessageUtil.UpdateInfoMessageType.class);

	public XMLRestoreContext(@NotNull ModelKey modelKey, @NotNull RestoreFile restoreFile) {
		this.modelKey = modelKey;
		this.restoreFile = restoreFile;
	}

	/** Makes the context the current one of its model until {@link #end()}. */
	public void begin() {
		if (ACTIVE.putIfAbsent(modelKey, this) != null) {
			throw new IllegalStateException("a restore of " + modelKey + " is running");
		}
	}

	public void end() {
		ACTIVE.remove(modelKey, this);
	}

	/** Whether a restore of the current transaction's model is running. */
	public static boolean exists() {
		return Transaction.containsTransaction() && ACTIVE.containsKey(currentModelKey());
	}

	/**
	 * @throws IllegalStateException if no restore of the current model is running
	 */
	@NotNull
	public static XMLRestoreContext current() {
		XMLRestoreContext context = ACTIVE.get(currentModelKey());
		if (context == null) {
			throw new IllegalStateException("no restore running");
		}
		return context;
	}

	private static ModelKey currentModelKey() {
		return Transaction.current().getIMDB().getDatabase().getModelKey();
	}

	@NotNull
	public ModelKey getModelKey() {
		return modelKey;
	}

	@NotNull
	public RestoreFile getRestoreFile() {
		return restoreFile;
	}

	@NotNull
	public TransientCache getTransientCache() {
		return transientCache;
	}

	// >>> object IDs >>>

	/** The object ID in the attribute, mapped where a legacy object was replaced. */
	public static long getObjectID(@NotNull LNElement element, @NotNull String attributeName) {
		long oid = XMLUtil.getLong(element, attributeName);
		if (exists()) {
			Identifiable mapped = current().legacyMapping.get(oid);
			if (mapped != null) {
				return mapped.getObjectID();
			}
		}
		return oid;
	}

	/** Records that the object with the old object ID was replaced by the given object. */
	public static void putIdentifiableLegacyImportObjectMapping(long oldObjectID, @NotNull Identifiable identifiable) {
		current().legacyMapping.put(oldObjectID, identifiable);
	}

	/** The object that replaced the one with the old object ID, else the object with that ID. */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <T extends Identifiable> T getIdentifiableLegacyImportObjectMapping(long oldObjectID) {
		if (exists()) {
			Identifiable mapped = current().legacyMapping.get(oldObjectID);
			if (mapped != null) {
				return (T) mapped;
			}
		}
		return getIdentifiableThrowRuntimeException(oldObjectID);
	}

	/**
	 * @throws IllegalArgumentException if there is no object with the (mapped) object ID
	 */
	@NotNull
	public static <T extends Identifiable> T getIdentifiableThrowRuntimeException(long objectID) {
		return IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
	}

	/**
	 * The object whose object ID is in the attribute.
	 *
	 * @throws IllegalArgumentException if there is none
	 */
	@NotNull
	public static <T extends Identifiable> T getIdentifiableThrowRuntimeException(@NotNull LNElement element, @NotNull String attributeName) {
		return getIdentifiableThrowRuntimeException(getObjectID(element, attributeName));
	}

	/** Like getIdentifiableThrowRuntimeException, but null where the attribute is missing or -1. */
	@Nullable
	public static <T extends Identifiable> T getIdentifiableOrNullThrowRuntimeException(@NotNull LNElement element, @NotNull String attributeName) {
		if (!XMLUtil.containsAttribute(element, attributeName) || XMLUtil.getLong(element, attributeName) == -1) {
			return null;
		}
		return getIdentifiableThrowRuntimeException(element, attributeName);
	}

	@NotNull
	public static <T extends Identifiable> T getIdentifiable(@NotNull LNElement element, @NotNull String attributeName)
			throws IdentifiableNotFoundException {
		return IdentifiableManager.current().getIdentifiable(getObjectID(element, attributeName));
	}

	/** Null where the attribute is missing or -1. */
	@Nullable
	public static <T extends Identifiable> T getIdentifiableOrNull(@NotNull LNElement element, @NotNull String attributeName)
			throws IdentifiableNotFoundException {
		if (!XMLUtil.containsAttribute(element, attributeName) || XMLUtil.getLong(element, attributeName) == -1) {
			return null;
		}
		return getIdentifiable(element, attributeName);
	}

	// >>> handlers and objects handed on >>>

	@Nullable
	@SuppressWarnings("unchecked")
	public static <T> T getImportHandlerFor(@NotNull Object key) {
		return (T) current().importHandlers.get(key);
	}

	/** Stores the handler under the key; null removes it. */
	public static void putImportHandler(@NotNull Object key, @Nullable Object handler) {
		if (handler == null) {
			current().importHandlers.remove(key);
		} else {
			current().importHandlers.put(key, handler);
		}
	}

	@Nullable
	public static Object getImportObjectFor(@NotNull Object key) {
		return current().importObjects.get(key);
	}

	public static void putImportObject(@NotNull Object key, @Nullable Object value) {
		if (value == null) {
			current().importObjects.remove(key);
		} else {
			current().importObjects.put(key, value);
		}
	}

	// >>> listeners and messages >>>

	public void addRestoreFinishedListener(@NotNull RestoreFinishedListener listener) {
		restoreFinishedListeners.add(listener);
	}

	@NotNull
	public List<RestoreFinishedListener> getRestoreFinishedListenerList() {
		return Collections.unmodifiableList(restoreFinishedListeners);
	}

	public void addInfoMessage(@NotNull UpdateInfoMessageUtil.UpdateInfoMessageType type, @NotNull Data message) {
		infoMessages.computeIfAbsent(type, t -> new ArrayList<>()).add(message);
	}

	@NotNull
	public List<Data> getInfoMessages(@NotNull UpdateInfoMessageUtil.UpdateInfoMessageType type) {
		return Collections.unmodifiableList(infoMessages.getOrDefault(type, Collections.emptyList()));
	}
}
