package ln.imdb;

import java.util.Objects;

import ln.base_data.text.Identifier;
import ln.base_data.text.Name;

/**
 * A module of an app: its alias and the schema it is built from.
 */
public final class ModuleMetaInformation {

	private final Name alias;
	private final Identifier schema;

	public ModuleMetaInformation(Name alias, Identifier schema) {
		this.alias = Objects.requireNonNull(alias);
		this.schema = Objects.requireNonNull(schema);
	}

	public Name getAlias() {
		return alias;
	}

	public Identifier getSchema() {
		return schema;
	}

	@Override
	public String toString() {
		return alias + " (" + schema + ")";
	}
}
