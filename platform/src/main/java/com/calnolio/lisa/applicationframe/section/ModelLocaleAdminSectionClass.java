package com.calnolio.lisa.applicationframe.section;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The section class of an administration workspace whose texts follow the model locale. It names
 * the class that generates the section on the client and the workspace it belongs to.
 */
public class ModelLocaleAdminSectionClass extends ModelLocaleSectionClass {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Data name;
	private final Data description;
	private final Symbol symbol;
	private final String generatorClassName;
	private final boolean accessable;
	private final boolean enabled;
	private final long workspaceOID;

	/**
	 * @param enabled whether the section may be edited (editing mode, license)
	 * @param workspaceOID the object ID of the workspace element the section shows
	 */
	public ModelLocaleAdminSectionClass(@NotNull String key, @Nullable Data name, @Nullable Data description,
			@Nullable Symbol symbol, @NotNull String generatorClassName, boolean accessable, boolean enabled,
			long workspaceOID) {
		super(key, name, symbol, generatorClassName, accessable, false, workspaceOID);
		this.key = key;
		this.name = name;
		this.description = description;
		this.symbol = symbol;
		this.generatorClassName = generatorClassName;
		this.accessable = accessable;
		this.enabled = enabled;
		this.workspaceOID = workspaceOID;
	}

	@NotNull
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public boolean isAccessable() {
		return accessable;
	}

	@Override
	public boolean needsTreePermission() {
		return false;
	}

	@Nullable
	public Data getName() {
		return name;
	}

	@NotNull
	@Override
	public com.calnolio.lisa.doc.html.MediaDocument getDescription() {
		return description == null ? new com.calnolio.lisa.doc.html.MediaDocument() : com.calnolio.lisa.doc.html.MediaDocument.fromData(description, true);
	}

	@Nullable
	public Symbol getSymbol() {
		return symbol;
	}

	@NotNull
	public String getGeneratorClassName() {
		return generatorClassName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getWorkspaceOID() {
		return workspaceOID;
	}

	@Override
	public String toString() {
		return key + "[" + generatorClassName + "]";
	}
}
