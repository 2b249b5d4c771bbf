package calnolio.api.dashboard.systemvariable;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The variables the system sets for a running script or dashboard, each under its variable name.
 */
public enum SystemVariableType {
	ACCOUNTING_AREA_URI_PATH("LN_AccountingAreaUriPath"),
	DATABASE_NAME("LN_DatabaseName"),
	DATE_FROM("LN_DateFrom"),
	DATE_TO("LN_DateTo"),
	EXECUTED_BY_DESIGNER("LN_ExecutedByDesigner"),
	FINANCIAL_AREA("LN_FinancialArea"),
	FISCAL_YEAR("LN_FiscalYear"),
	GROUP_URI_PATH("LN_GroupUriPath"),
	IS_CONTEXT_FREE("LN_IsContextFree"),
	IS_DATA_IMPORT("LN_IsDataImport"),
	IS_DMS_DRILLDOWN("LN_IsDMSDrillDown"),
	IS_DRILLDOWN_ACCOUNTROWS("LN_IsDrillDownAccountRows"),
	IS_DRILLDOWN_POSTING("LN_IsDrillDownPosting"),
	IS_FWH_REFRESH("LN_IsFwhRefresh"),
	MASTER_URI_PATH("LN_MasterUriPath"),
	PERIOD_FROM("LN_PeriodFrom"),
	PERIOD_TO("LN_PeriodTo"),
	RELEASE("LN_Release"),
	SCRIPT_NAME("LN_ScriptName"),
	SCRIPT_OID("LN_ScriptOid"),
	SERIAL_ID("LN_SerialId"),
	USER("LN_User");

	@NotNull
	private final String variableName;

	SystemVariableType(@NotNull String variableName) {
		this.variableName = variableName;
	}

	/** The name scripts use for the variable. */
	@NotNull
	public String getVariableName() {
		return variableName;
	}

	/** The type with the given variable name, or null. */
	@Nullable
	public static SystemVariableType forVariableName(@Nullable String variableName) {
		for (SystemVariableType type : values()) {
			if (type.variableName.equals(variableName)) {
				return type;
			}
		}
		return null;
	}

	/** The value the information holds for this variable; the default where it holds none. */
	@Nullable
	public Data getSystemVariableValue(@Nullable SystemVariableInformation information, @Nullable Data defaultValue) {
		Data value = information == null ? null : information.getSystemVariableValue(this);
		return value == null || value.isNIL() ? defaultValue : value;
	}
}
