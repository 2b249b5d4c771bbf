package com.calnolio.sarah.client.misc;

import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A section shown in a dialog for one object. The generators that build it take it as the section
 * class of the workspace element with that object ID, as they take the workspace's own.
 */
public class DialogSectionClass extends ModelLocaleSectionClass {

	private static final long serialVersionUID = 1L;

	public DialogSectionClass(@NotNull String key, @NotNull Data name, Symbol symbol, long objectID) {
		super(key, name, symbol, null, true, false, objectID);
	}

	/** The object the dialog shows. */
	public long getObjectID() {
		return getWorkspaceElementOID();
	}

	@Override
	public String toString() {
		return getKey();
	}
}
