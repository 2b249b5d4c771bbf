package com.calnolio.sarah.client.misc;

import com.calnolio.lisa.applicationframe.section.SectionClass;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A section shown in a dialog for one object.
 */
public class DialogSectionClass implements SectionClass {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Data name;
	private final Symbol symbol;
	private final boolean accessable;
	private final boolean needsTreePermission;
	private final long objectID;


	public DialogSectionClass(@NotNull String key, @NotNull Data name, Symbol symbol, long objectID) {
		this.key = key;
		this.name = name;
		this.symbol = symbol == null ? Symbol.NIL : symbol;
		this.accessable = true;
		this.needsTreePermission = false;
		this.objectID = objectID;
	}

	@NotNull
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Data getName() {
		return name;
	}

	@Override
	public Symbol getSymbol() {
		return symbol;
	}

	@Override
	public boolean isAccessable() {
		return accessable;
	}

	@Override
	public boolean needsTreePermission() {
		return needsTreePermission;
	}

	/** The object the dialog shows. */
	public long getObjectID() {
		return objectID;
	}

	@Override
	public String toString() {
		return key;
	}
}
