/*
 * Binds the connection settings to data type id 80, with one NIL value and one Type instance that
 * decodes settings into new values.
 */
package ln.base_data.connection;

import java.util.Map;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a connection to an Excel workbook.
 */
public final class ExcelConnectionConfig extends AbstractConnectionConfig<ExcelConnectionConfig> {

	private static final long serialVersionUID = 1L;

	/**
	 * NIL must be created before TYPE, because the Type constructor passes NIL on as its NIL
	 * value.
	 */
	public static final ExcelConnectionConfig NIL = new ExcelConnectionConfig(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private ExcelConnectionConfig(ValueType valueType) {
		super(valueType);
	}

	private ExcelConnectionConfig(Map<String, String> properties) {
		super(properties);
	}

	@NotNull
	public static ExcelConnectionConfig valueOf(@NotNull Map<String, String> properties) {
		return new ExcelConnectionConfig(properties);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends ConfigType<ExcelConnectionConfig> {
		private static final long serialVersionUID = 1L;

		private Type() {
			// The private map constructor is the factory decodeNotNIL uses to rebuild a value from
			// its properties.
			super(80, NIL, ExcelConnectionConfig::new);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Excel-Verbindung");
		}

		/**
		 * Deserialization returns the single TYPE, which keeps its factory and keeps one Type
		 * instance per class.
		 */
		private Object readResolve() {
			return TYPE;
		}
	}
}
