package com.calnolio.sarah.database.model.attribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps, during an import, the attribute value entries of elements that the import does not
 * create (any more), e.g. legacy elements that are replaced by new ones; finalizers pass the
 * values on to the replacements. The store is emptied when an import starts.
 */
public final class DeletedAttributeImportStore {

	private static final Map<Long, LNElement> ENTRIES = new ConcurrentHashMap<>();

	private DeletedAttributeImportStore() {
	}

	/** Empties the store; called when an import starts. */
	public static void clear() {
		ENTRIES.clear();
	}

	/** Keeps the entry (see PersistentAttributeValueMap) of the element with the object ID. */
	public static void put(long attributableOID, @NotNull LNElement entry) {
		ENTRIES.put(attributableOID, entry);
	}

	/** The entry kept for the element with the object ID; null if none is kept. */
	@Nullable
	public static LNElement getPersistentAttributeValueMapEntry(long attributableOID) {
		return ENTRIES.get(attributableOID);
	}
}
