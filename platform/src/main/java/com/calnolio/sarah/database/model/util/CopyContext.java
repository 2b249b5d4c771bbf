package com.calnolio.sarah.database.model.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.calnolio.identifiable.database.model.Identifiable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of one copy operation: the element the copy goes under, the option keys (copy flags)
 * chosen, and which copy was made of which source, by the source's object ID.
 */
public class CopyContext {

	private final HierarchyElement newParent;
	private final Set<String> copyFlags;
	private final Map<Long, Identifiable> copies = new HashMap<>();

	public CopyContext(@Nullable HierarchyElement newParent, @NotNull String... copyFlags) {
		this.newParent = newParent;
		this.copyFlags = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(copyFlags)));
	}

	/** The element the top copy goes under. */
	@Nullable
	public HierarchyElement getNewParent() {
		return newParent;
	}

	public boolean containsCopyFlag(@NotNull String flag) {
		return copyFlags.contains(flag);
	}

	@NotNull
	public Set<String> getCopyFlags() {
		return copyFlags;
	}

	/** Records that copy was made of the element with the given object ID. */
	public void registerCopy(long sourceObjectID, @NotNull Identifiable copy) {
		copies.put(sourceObjectID, copy);
	}

	/** The copy made of the element with the given object ID in this operation, or null. */
	@Nullable
	public Identifiable getCopiedIdentifiable(long sourceObjectID) {
		return copies.get(sourceObjectID);
	}

	public boolean isCopied(long sourceObjectID) {
		return copies.containsKey(sourceObjectID);
	}
}
