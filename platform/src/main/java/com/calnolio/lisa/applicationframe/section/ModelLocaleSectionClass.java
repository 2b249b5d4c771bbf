package com.calnolio.lisa.applicationframe.section;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The section class of a workspace element whose texts follow the model locale: it names the
 * class that generates the section and the workspace element it shows.
 */
public class ModelLocaleSectionClass implements SectionClass {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Data name;
	private final Symbol symbol;
	private final String generatorClassName;
	private final boolean accessable;
	private final boolean needsTreePermission;
	private final long workspaceElementOID;

	public ModelLocaleSectionClass(@NotNull String key, @Nullable Data name, @Nullable Symbol symbol, @Nullable String generatorClassName,
			boolean accessable, boolean needsTreePermission, long workspaceElementOID) {
		this.key = key;
		this.name = name;
		this.symbol = symbol == null ? Symbol.NIL : symbol;
		this.generatorClassName = generatorClassName;
		this.accessable = accessable;
		this.needsTreePermission = needsTreePermission;
		this.workspaceElementOID = workspaceElementOID;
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

	public String getGeneratorClassName() {
		return generatorClassName;
	}

	@Override
	public boolean isAccessable() {
		return accessable;
	}

	@Override
	public boolean needsTreePermission() {
		return needsTreePermission;
	}

	/** The object ID of the workspace element the section shows. */
	public long getWorkspaceElementOID() {
		return workspaceElementOID;
	}

	@Override
	public String toString() {
		return key + " (" + workspaceElementOID + ")";
	}
}
