package com.calnolio.identifiable.database.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;

import ln.base_data.text.Text;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The index of the managed names of one module database: namespace, name (ignoring case) and the
 * objects that have it. Changes made in a write transaction are undone on rollback.
 */
public final class NameManager {

	private final Map<String, Map<String, Set<ManagedNameIdentifiable>>> index = new HashMap<>();
	private final Map<ManagedNameIdentifiable, List<String>> namesByObject = new HashMap<>();

	/** The manager of the current transaction's database. */
	public static NameManager current() {
		return Transaction.current().getIMDB().getService(NameManager.class, NameManager::new);
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	/** Takes the present names of the object into the index. */
	public void update(@NotNull ManagedNameIdentifiable object) {
		List<String> names = new ArrayList<>();
		object.getOptionalNameToManage().ifPresent(names::add);
		if (object instanceof MultiManagedNameIdentifiable) {
			Set<String> additional = ((MultiManagedNameIdentifiable) object).getAdditionalNamesToManage();
			if (additional != null) {
				names.addAll(additional);
			}
		}
		replace(object, names);
	}

	public void remove(@NotNull ManagedNameIdentifiable object) {
		replace(object, null);
	}

	private void replace(ManagedNameIdentifiable object, List<String> names) {
		List<String> old = set(object, names);
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(() -> set(object, old));
		}
	}

	private synchronized List<String> set(ManagedNameIdentifiable object, List<String> names) {
		String namespace = object.getNamespace();
		List<String> old = names == null ? namesByObject.remove(object) : namesByObject.put(object, names);
		if (old != null) {
			Map<String, Set<ManagedNameIdentifiable>> byName = index.get(namespace);
			for (String name : old) {
				Set<ManagedNameIdentifiable> objects = byName == null ? null : byName.get(key(name));
				if (objects != null) {
					objects.remove(object);
					if (objects.isEmpty()) {
						byName.remove(key(name));
					}
				}
			}
		}
		if (names != null) {
			Map<String, Set<ManagedNameIdentifiable>> byName = index.computeIfAbsent(namespace, n -> new HashMap<>());
			for (String name : names) {
				byName.computeIfAbsent(key(name), n -> new LinkedHashSet<>()).add(object);
			}
		}
		return old;
	}

	private synchronized List<ManagedNameIdentifiable> find(String name, @Nullable String[] namespaces, boolean exact) {
		Set<ManagedNameIdentifiable> result = new LinkedHashSet<>();
		String searched = key(name);
		for (Map.Entry<String, Map<String, Set<ManagedNameIdentifiable>>> namespace : index.entrySet()) {
			if (namespaces != null && !List.of(namespaces).contains(namespace.getKey())) {
				continue;
			}
			for (Map.Entry<String, Set<ManagedNameIdentifiable>> entry : namespace.getValue().entrySet()) {
				if (exact ? entry.getKey().equals(searched) : entry.getKey().startsWith(searched)) {
					result.addAll(entry.getValue());
				}
			}
		}
		return new ArrayList<>(result);
	}

	/**
	 * The objects of the type in the namespaces (all where null) with the name, or where exact is
	 * false, with a name starting with it; case is ignored.
	 */
	@NotNull
	public static <T> Iterator<T> searchAll(@NotNull String name, @NotNull Class<T> type, @Nullable String[] namespaces,
			boolean exact) {
		List<T> result = new ArrayList<>();
		for (ManagedNameIdentifiable object : current().find(name, namespaces, exact)) {
			if (type.isInstance(object)) {
				result.add(type.cast(object));
			}
		}
		return result.iterator();
	}

	/**
	 * The one object of the type as searchAll finds it, or null.
	 *
	 * @throws NameNotUniqueException if there is more than one
	 */
	@Nullable
	public static <T> T search(@NotNull String name, @NotNull Class<T> type, @Nullable String[] namespaces,
			boolean exact) throws NameNotUniqueException {
		Iterator<T> found = searchAll(name, type, namespaces, exact);
		if (!found.hasNext()) {
			return null;
		}
		T result = found.next();
		if (found.hasNext()) {
			throw new NameNotUniqueException(Text.safeValueOf("the name '" + name + "' is not unique"));
		}
		return result;
	}

	/** The one object in any namespace with the name, or null. */
	@Nullable
	public static ManagedNameIdentifiable search(@NotNull String name, boolean exact) throws NameNotUniqueException {
		return search(name, ManagedNameIdentifiable.class, null, exact);
	}

	/** The name, or where it is taken in the namespace, the name with the lowest free number appended. */
	@NotNull
	public static String createUniqueName(@NotNull String name, @NotNull String namespace) {
		NameManager manager = current();
		Set<String> taken;
		synchronized (manager) {
			Map<String, Set<ManagedNameIdentifiable>> byName = manager.index.get(namespace);
			taken = byName == null ? Collections.emptySet() : new LinkedHashSet<>(byName.keySet());
		}
		String candidate = name;
		for (int i = 1; taken.contains(key(candidate)); i++) {
			candidate = name + i;
		}
		return candidate;
	}
}
