package ln.imdb;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import ln.base_data.num.Int32;
import ln.imdb.module.ModuleKey;
import ln.imdb.string.ModelKey;

/**
 * The module databases of one model; the base module holds the model root.
 */
public class Database {

	private final ModelKey modelKey;
	private final Map<Int32, ModuleIMDB> modules = new LinkedHashMap<>();
	private ModuleIMDB baseIMDB;

	public Database(ModelKey modelKey) {
		this.modelKey = Objects.requireNonNull(modelKey);
	}

	public ModelKey getModelKey() {
		return modelKey;
	}

	/**
	 * Creates the module with the given id and root (null: given later by ModuleIMDB#setRoot); the
	 * first module created is the base.
	 */
	public synchronized ModuleIMDB createIMDB(Int32 moduleID, Object root) throws DatabaseException {
		if (modules.containsKey(moduleID)) {
			throw new DatabaseException("module " + moduleID + " exists already in " + modelKey);
		}
		ModuleIMDB imdb = new ModuleIMDB(this, new ModuleKey(modelKey, moduleID), root);
		modules.put(moduleID, imdb);
		if (baseIMDB == null) {
			baseIMDB = imdb;
		}
		return imdb;
	}

	public synchronized ModuleIMDB getIMDB(Int32 moduleID) throws DatabaseException {
		ModuleIMDB imdb = modules.get(moduleID);
		if (imdb == null) {
			throw new DatabaseException("no module " + moduleID + " in " + modelKey);
		}
		return imdb;
	}

	public synchronized ModuleIMDB getBaseIMDB() throws DatabaseException {
		if (baseIMDB == null) {
			throw new DatabaseException("no base module in " + modelKey);
		}
		return baseIMDB;
	}
}
