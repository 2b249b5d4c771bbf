/*
 * Defines the mail server connection settings as a data value built from a property map, with a
 * NIL value, a valueOf factory and one shared, serializable Type.
 */
package ln.base_data.connection;

import java.util.Map;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a connection to a mail server.
 */
public final class SMTPConnectionConfig extends AbstractConnectionConfig<SMTPConnectionConfig> {

	private static final long serialVersionUID = 1L;

	/**
	 * Built through the ValueType constructor, and declared ahead of TYPE because the Type
	 * constructor reads it.
	 */
	public static final SMTPConnectionConfig NIL = new SMTPConnectionConfig(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private SMTPConnectionConfig(ValueType valueType) {
		super(valueType);
	}

	private SMTPConnectionConfig(Map<String, String> properties) {
		super(properties);
	}

	@NotNull
	public static SMTPConnectionConfig valueOf(@NotNull Map<String, String> properties) {
		return new SMTPConnectionConfig(properties);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends ConfigType<SMTPConnectionConfig> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(85, NIL, SMTPConnectionConfig::new);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("SMTP-Verbindung");
		}

		/**
		 * Keeps TYPE a singleton across deserialization.
		 */
		private Object readResolve() {
			return TYPE;
		}
	}
}
