/*
 * Bundles a module id with the module, schema and owner descriptions into one immutable value; the
 * constructor sets each of the four final fields once, and the getters hand back those same
 * references.
 */
package ln.imdb;

import java.util.Objects;

import ln.base_data.num.Int32;

/**
 * What is known about a loaded module database: its id, module, schema and owner.
 */
public final class ModuleIMDBInformation {

	private final Int32 moduleID;
	private final ModuleMetaInformation moduleMetaInformation;
	private final SchemaMetaInformation schemaMetaInformation;
	private final OwnerInformation ownerInformation;

	public ModuleIMDBInformation(Int32 moduleID, ModuleMetaInformation moduleMetaInformation,
			SchemaMetaInformation schemaMetaInformation, OwnerInformation ownerInformation) {
		// Each argument is checked in order, so a null anywhere throws NullPointerException and no
		// object is made; the getters therefore never return null.
		this.moduleID = Objects.requireNonNull(moduleID);
		this.moduleMetaInformation = Objects.requireNonNull(moduleMetaInformation);
		this.schemaMetaInformation = Objects.requireNonNull(schemaMetaInformation);
		this.ownerInformation = Objects.requireNonNull(ownerInformation);
	}

	public Int32 getModuleID() {
		return moduleID;
	}

	public ModuleMetaInformation getModuleMetaInformation() {
		return moduleMetaInformation;
	}

	public SchemaMetaInformation getSchemaMetaInformation() {
		return schemaMetaInformation;
	}

	public OwnerInformation getOwnerInformation() {
		return ownerInformation;
	}
}
