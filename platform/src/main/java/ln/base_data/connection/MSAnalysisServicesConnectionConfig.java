/*
 * Defines the Analysis Services connection settings as a data value built from a property map.
 * valueOf wraps the map, getDataType reports the shared TYPE, and the nested Type supplies NIL, a
 * constructor reference and the German label.
 */
package ln.base_data.connection;

import java.util.Map;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * The settings of a connection to Microsoft Analysis Services.
 */
public final class MSAnalysisServicesConnectionConfig extends AbstractConnectionConfig<MSAnalysisServicesConnectionConfig> {

	private static final long serialVersionUID = 1L;

	/**
	 * This must stay ahead of TYPE: the Type constructor passes NIL to ConfigType, and static
	 * fields are set in declaration order.
	 */
	public static final MSAnalysisServicesConnectionConfig NIL = new MSAnalysisServicesConnectionConfig(NIL_INSTANCE);
	public static final Type TYPE = new Type();

	private MSAnalysisServicesConnectionConfig(ValueType valueType) {
		super(valueType);
	}

	private MSAnalysisServicesConnectionConfig(Map<String, String> properties) {
		super(properties);
	}

	@NotNull
	public static MSAnalysisServicesConnectionConfig valueOf(@NotNull Map<String, String> properties) {
		return new MSAnalysisServicesConnectionConfig(properties);
	}

	@NotNull
	@Override
	public Type getDataType() {
		return TYPE;
	}

	public static final class Type extends ConfigType<MSAnalysisServicesConnectionConfig> {
		private static final long serialVersionUID = 1L;

		private Type() {
			super(83, NIL, MSAnalysisServicesConnectionConfig::new);
		}

		@NotNull
		@Override
		public UIName getUIName() {
			return UIName.DE("Analysis-Services-Verbindung");
		}

		private Object readResolve() {
			return TYPE;
		}
	}
}
