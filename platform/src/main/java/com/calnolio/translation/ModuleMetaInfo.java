/*
 * Immutable value naming a module by group, name and version; equals and hashCode use all three
 * fields and accept nulls through Objects.equals and Objects.hash.
 */
package com.calnolio.translation;

import java.io.Serializable;
import java.util.Objects;

/**
 * A software module: group, name and version.
 */
public final class ModuleMetaInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String moduleGroup;
	private final String moduleName;
	private final String moduleVersion;

	public ModuleMetaInfo(String moduleGroup, String moduleName, String moduleVersion) {
		this.moduleGroup = moduleGroup;
		this.moduleName = moduleName;
		this.moduleVersion = moduleVersion;
	}

	public String getModuleGroup() {
		return moduleGroup;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getModuleVersion() {
		return moduleVersion;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ModuleMetaInfo && Objects.equals(((ModuleMetaInfo) o).moduleGroup, moduleGroup)
				&& Objects.equals(((ModuleMetaInfo) o).moduleName, moduleName)
				&& Objects.equals(((ModuleMetaInfo) o).moduleVersion, moduleVersion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(moduleGroup, moduleName, moduleVersion);
	}

	@Override
	public String toString() {
		// The fields are joined with colons, e.g. group "com.x", name "core", version "2.1" gives
		// "com.x:core:2.1". A null field prints as "null".
		return moduleGroup + ":" + moduleName + ":" + moduleVersion;
	}
}
