/*
 * Names one module of a model by the model key and a module number, both required. It is a value
 * type, so equal keys can stand in for one another in maps and sets.
 */
package ln.imdb.module;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.num.Int32;
import ln.imdb.string.ModelKey;

/**
 * Names one module database of a model.
 */
public final class ModuleKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ModelKey modelKey;
	private final Int32 moduleID;

	public ModuleKey(ModelKey modelKey, Int32 moduleID) {
		this.modelKey = Objects.requireNonNull(modelKey);
		this.moduleID = Objects.requireNonNull(moduleID);
	}

	public ModelKey getModelKey() {
		return modelKey;
	}

	public Int32 getModuleID() {
		return moduleID;
	}

	@Override
	public boolean equals(Object o) {
		// Both parts must match; the same module number under another model is another key.
		return o instanceof ModuleKey && ((ModuleKey) o).modelKey.equals(modelKey) && ((ModuleKey) o).moduleID.equals(moduleID);
	}

	@Override
	public int hashCode() {
		// Example: model hash 2 and module hash 5 give 2 * 31 + 5 = 67.
		return modelKey.hashCode() * 31 + moduleID.hashCode();
	}

	@Override
	public String toString() {
		return modelKey + "/" + moduleID;
	}
}
