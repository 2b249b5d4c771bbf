/*
 * Pairs a schema identifier with its builder's class name as text; both are required non-null and
 * fixed at construction.
 */
package ln.imdb;

import java.util.Objects;

import ln.base_data.text.Identifier;
import ln.base_data.text.Text;

/**
 * A schema: its name and the class name of its database builder.
 */
public final class SchemaMetaInformation {

	private final Text imdbBuilderClassName;
	private final Identifier schema;

	public SchemaMetaInformation(Text imdbBuilderClassName, Identifier schema) {
		this.imdbBuilderClassName = Objects.requireNonNull(imdbBuilderClassName);
		this.schema = Objects.requireNonNull(schema);
	}

	public Text getImdbBuilderClassName() {
		return imdbBuilderClassName;
	}

	public Identifier getSchema() {
		return schema;
	}

	@Override
	public String toString() {
		// For example, schema S with builder class B prints as "S (B)", using each part's own
		// toString.
		return schema + " (" + imdbBuilderClassName + ")";
	}
}
