/*
 * Defines the OLAP connection settings as a data value built from a property map, paired with a
 * NIL value and one shared Type that carries a German label.
 */
package ln.base_data.connection;

import java.util.Map;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a connection to an OLAP server.
 */
public final class OLAPConnectionConfig extends AbstractConnectionConfig<OLAPConnectionConfig> {

	private static final long serialVersionUID = 1L;

	public static final OLAPConnectionConfig NIL = new OLAPConnectionConfig(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private OLAPConnectionConfig(ValueType valueType) {
		super(valueType);
	}

	private OLAPConnectionConfig(Map<String, String> properties) {
		super(properties);
	}

	@NotNull
	public static OLAPConnectionConfig valueOf(@NotNull Map<String, String> properties) {
		return new OLAPConnectionConfig(properties);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends ConfigType<OLAPConnectionConfig> {
		private static final long serialVersionUID = 1L;

		private Type() {
			// Passing a reference to the private constructors lets ConfigType create instances
			// even though neither constructor is public.
			super(84, NIL, OLAPConnectionConfig::new);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("OLAP-Verbindung");
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
