package com.calnolio.summa.database.model;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;

import java.net.MalformedURLException;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds a model object by its internal reference (object ID) or by its name in the given name
 * spaces: an exact name first, else a name starting with the given one (case is ignored).
 */
public final class SummaIdentifiableFinder {

	private SummaIdentifiableFinder() {
	}

	@NotNull
	public static <T> T getIdentifiable(@NotNull String nameOrReference, @Nullable Class<T> type, @Nullable String namespace)
			throws ObjectNotFoundException, NameNotUniqueException {
		return getIdentifiable(nameOrReference, type, namespace == null ? null : new String[] { namespace });
	}

	/**
	 * @param type       the expected type; any identifiable for null
	 * @param namespaces the name spaces to search; all for null
	 * @throws ObjectNotFoundException if nothing of the type has the name or the reference
	 * @throws NameNotUniqueException  if several objects have the name
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <T> T getIdentifiable(@NotNull String nameOrReference, @Nullable Class<T> type, @Nullable String[] namespaces)
			throws ObjectNotFoundException, NameNotUniqueException {
		Class<T> wanted = type != null ? type : (Class<T>) Identifiable.class;
		if (InternalURL.startsWithCalnoLioProtocol(nameOrReference)) {
			try {
				Identifiable found = IdentifiableManager.current()
						.getIdentifiable(InternalURL.tryParseInternalReference(nameOrReference).getObjectID());
				if (wanted.isInstance(found)) {
					return wanted.cast(found);
				}
			} catch (IdentifiableNotFoundException | MalformedURLException e) {
				throw new ObjectNotFoundException(e);
			}
			throw notFound(nameOrReference);
		}
		T found = NameManager.search(nameOrReference, wanted, namespaces, true);
		if (found == null) {
			found = NameManager.search(nameOrReference, wanted, namespaces, false);
		}
		if (found == null) {
			throw notFound(nameOrReference);
		}
		return found;
	}

	/**
	 * As {@link #getIdentifiable(String, Class, String[])}, but where several objects have the
	 * name, the callback may pick one of them; if it picks none, the name is not unique.
	 */
	public static <T extends com.calnolio.identifiable.database.model.ManagedNameIdentifiable> T getIdentifiable(
			@NotNull String nameOrReference, @NotNull Class<T> type, @Nullable String[] namespaces,
			@NotNull com.calnolio.summa.database.accountvalue.AccountValueAccessBridge.NameManagerFinderCallBack<T> callBack)
			throws ObjectNotFoundException, NameNotUniqueException {
		try {
			return getIdentifiable(nameOrReference, type, namespaces);
		} catch (NameNotUniqueException e) {
			T picked = callBack.validateEntries(NameManager.searchAll(nameOrReference, type, namespaces, true).hasNext()
					? NameManager.searchAll(nameOrReference, type, namespaces, true)
					: NameManager.searchAll(nameOrReference, type, namespaces, false),
					UIText.textDE("Das Objekt '%1' wurde nicht gefunden!").param("%1", nameOrReference).build());
			if (picked == null) {
				throw e;
			}
			return picked;
		}
	}

	/** As the method with several namespaces and a callback, for one namespace (or none). */
	public static <T extends com.calnolio.identifiable.database.model.ManagedNameIdentifiable> T getIdentifiable(
			@NotNull String nameOrReference, @NotNull Class<T> type, @Nullable String namespace,
			@NotNull com.calnolio.summa.database.accountvalue.AccountValueAccessBridge.NameManagerFinderCallBack<T> callBack)
			throws ObjectNotFoundException, NameNotUniqueException {
		return getIdentifiable(nameOrReference, type, namespace == null ? null : new String[] { namespace }, callBack);
	}

	private static ObjectNotFoundException notFound(String nameOrReference) {
		return new ObjectNotFoundException(UIText.textDE("Das Objekt '%1' wurde nicht gefunden!").param("%1", nameOrReference).build());
	}
}
