/*
 * Defines the MDX connection settings as a data value made from a property map, with a NIL value,
 * a public valueOf factory and one shared Type whose German UI name labels it.
 */
package ln.base_data.connection;

import java.util.Map;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a connection to an MDX (OLAP query) server.
 */
public final class MDXConnectionConfig extends AbstractConnectionConfig<MDXConnectionConfig> {

	private static final long serialVersionUID = 1L;

	public static final MDXConnectionConfig NIL = new MDXConnectionConfig(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private MDXConnectionConfig(ValueType valueType) {
		super(valueType);
	}

	private MDXConnectionConfig(Map<String, String> properties) {
		super(properties);
	}

	@NotNull
	public static MDXConnectionConfig valueOf(@NotNull Map<String, String> properties) {
		return new MDXConnectionConfig(properties);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends ConfigType<MDXConnectionConfig> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(82, NIL, MDXConnectionConfig::new);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("MDX-Verbindung");
		}

		/**
		 * Replaces each deserialized Type with the TYPE constant, so only one instance exists and
		 * comparisons by identity keep working.
		 */
		private Object readResolve() {
			return TYPE;
		}
	}
}
