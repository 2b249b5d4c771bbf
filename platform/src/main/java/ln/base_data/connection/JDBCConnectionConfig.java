/*
 * Defines the JDBC connection settings as a data value built from a string-to-string property map.
 * It comes with a NIL value and one shared, serializable Type that gives it a German label and
 * receives the private constructors as a constructor reference.
 */
package ln.base_data.connection;

import java.util.Map;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a connection to a database through JDBC.
 */
public final class JDBCConnectionConfig extends AbstractConnectionConfig<JDBCConnectionConfig> {

	private static final long serialVersionUID = 1L;

	/**
	 * NIL is declared before TYPE because static fields are set in declaration order and the Type
	 * constructor reads NIL; swapped, Type would receive null.
	 */
	public static final JDBCConnectionConfig NIL = new JDBCConnectionConfig(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private JDBCConnectionConfig(ValueType valueType) {
		super(valueType);
	}

	private JDBCConnectionConfig(Map<String, String> properties) {
		super(properties);
	}

	@NotNull
	public static JDBCConnectionConfig valueOf(@NotNull Map<String, String> properties) {
		return new JDBCConnectionConfig(properties);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends ConfigType<JDBCConnectionConfig> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(81, NIL, JDBCConnectionConfig::new);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("JDBC-Verbindung");
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
