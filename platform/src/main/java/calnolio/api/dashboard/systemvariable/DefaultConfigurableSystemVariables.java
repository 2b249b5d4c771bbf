/*
 * Holds the variables a caller sets before a script run and gives them back through plain getters
 * and, for six of them, as typed Data through getSystemVariableValue. Each setter stores its value
 * unchecked and returns this, so calls chain. The calculate methods derive a date string from the
 * fiscal year and a period, so they must come after setFiscalYear and setPeriodFrom or
 * setPeriodTo. Whichever of setDateFrom and calculateDateFrom runs last decides the first date,
 * and the same holds for the last date. Every field starts as null, which means "not set".
 */
package calnolio.api.dashboard.systemvariable;

import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.time.YearMonth;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the system variables set for a script run. Periods are months of a calendar fiscal year;
 * the periods after the twelfth (closing periods) fall into December.
 */
public class DefaultConfigurableSystemVariables implements ConfigurableSystemVariables, SystemVariableInformation {

	/**
	 * Boxed so that null can mark "not set"; the calculate methods and getSystemVariableValue test
	 * for that null.
	 */
	private Integer fiscalYear;
	private Integer periodFrom;
	private Integer periodTo;
	/**
	 * Either the text as the caller passed it or the ISO date written by calculateDateFrom.
	 */
	private String dateFrom;
	private String dateTo;
	private String importType;
	private String financialArea;
	private String dmsCode;
	private ScriptTable financialAreaTable;
	private ScriptTable timeLevelTable;
	private ScriptTable valuationLevelTable;
	private ScriptTable combinationTable;
	private ln.base_data.connection.JDBCConnectionConfig temporaryFWHConnectionConfig;
	private ln.base_data.connection.JDBCConnectionConfig persistentFWHConnectionConfig;

	@Override
	public DefaultConfigurableSystemVariables setTemporaryFWHConnectionConfig(ln.base_data.connection.JDBCConnectionConfig config) {
		this.temporaryFWHConnectionConfig = config;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setPersistentFWHConnectionConfig(ln.base_data.connection.JDBCConnectionConfig config) {
		this.persistentFWHConnectionConfig = config;
		return this;
	}

	/** The connection to the temporary database of the financial warehouse; null if not set. */
	public ln.base_data.connection.JDBCConnectionConfig getTemporaryFWHConnectionConfig() {
		return temporaryFWHConnectionConfig;
	}

	/** The connection to the database of the financial warehouse; null if not set. */
	public ln.base_data.connection.JDBCConnectionConfig getPersistentFWHConnectionConfig() {
		return persistentFWHConnectionConfig;
	}

	@Override
	public DefaultConfigurableSystemVariables setFiscalYear(int fiscalYear) {
		this.fiscalYear = fiscalYear;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setPeriodFrom(int periodFrom) {
		this.periodFrom = periodFrom;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setPeriodTo(int periodTo) {
		this.periodTo = periodTo;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setDateFrom(String dateFrom) {
		this.dateFrom = dateFrom;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setDateTo(String dateTo) {
		this.dateTo = dateTo;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setImportType(String importType) {
		this.importType = importType;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setFinancialArea(String financialArea) {
		this.financialArea = financialArea;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setDMSCode(String dmsCode) {
		this.dmsCode = dmsCode;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setFinancialAreaTable(ScriptTable table) {
		this.financialAreaTable = table;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setTimeLevelTable(ScriptTable table) {
		this.timeLevelTable = table;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setValuationLevelTable(ScriptTable table) {
		this.valuationLevelTable = table;
		return this;
	}

	@Override
	public DefaultConfigurableSystemVariables setCombinationTable(ScriptTable table) {
		this.combinationTable = table;
		return this;
	}

	/**
	 * @throws IllegalStateException if the fiscal year or the first period is not set
	 */
	@Override
	public DefaultConfigurableSystemVariables calculateDateFrom() {
		// Checking before unboxing turns a missing value into this message instead of a
		// NullPointerException in the call to monthOf.
		if (fiscalYear == null || periodFrom == null) {
			throw new IllegalStateException("fiscal year and first period must be set");
		}
		// YearMonth.atDay(1).toString() gives the ISO form, e.g. fiscal year 2024 and period 3
		// give "2024-03-01".
		dateFrom = monthOf(fiscalYear, periodFrom).atDay(1).toString();
		return this;
	}

	/**
	 * @throws IllegalStateException if the fiscal year or the last period is not set
	 */
	@Override
	public DefaultConfigurableSystemVariables calculateDateTo() {
		if (fiscalYear == null || periodTo == null) {
			throw new IllegalStateException("fiscal year and last period must be set");
		}
		// atEndOfMonth follows month length and leap years: 2024 with period 2 gives "2024-02-29",
		// and period 13 is clamped to 12, which gives "2024-12-31".
		dateTo = monthOf(fiscalYear, periodTo).atEndOfMonth().toString();
		return this;
	}

	private static YearMonth monthOf(int year, int period) {
		// Clamps the period to 1..12, so periods above twelve fall into December and zero or
		// negative periods into January; a year outside the range YearMonth supports still throws
		// DateTimeException.
		return YearMonth.of(year, Math.max(1, Math.min(12, period)));
	}

	@Nullable
	public Integer getFiscalYear() {
		return fiscalYear;
	}

	@Nullable
	public Integer getPeriodFrom() {
		return periodFrom;
	}

	@Nullable
	public Integer getPeriodTo() {
		return periodTo;
	}

	/** The first date as yyyy-MM-dd. */
	@Nullable
	public String getDateFrom() {
		return dateFrom;
	}

	/** The last date as yyyy-MM-dd. */
	@Nullable
	public String getDateTo() {
		return dateTo;
	}

	@Nullable
	public String getImportType() {
		return importType;
	}

	@Nullable
	public String getFinancialArea() {
		return financialArea;
	}

	@Nullable
	public String getDMSCode() {
		return dmsCode;
	}

	@Nullable
	public ScriptTable getFinancialAreaTable() {
		return financialAreaTable;
	}

	@Nullable
	public ScriptTable getTimeLevelTable() {
		return timeLevelTable;
	}

	@Nullable
	public ScriptTable getValuationLevelTable() {
		return valuationLevelTable;
	}

	@Nullable
	public ScriptTable getCombinationTable() {
		return combinationTable;
	}

	/** The value set here for the variable; null where none is set or it isn't one of these. */
	@Nullable
	@Override
	public ln.base_data.Data getSystemVariableValue(@org.jetbrains.annotations.NotNull SystemVariableType type) {
		// Only the six variables stored here are answered. The import type, DMS code, tables and
		// connections are not reachable this way, and every other type falls to the default null.
		// Numbers come back as Int32 and the date and area strings as VarChar. An unset field
		// gives null, so SystemVariableType.getSystemVariableValue falls back to its default.
		switch (type) {
			case FISCAL_YEAR:
				return fiscalYear == null ? null : ln.base_data.num.Int32.valueOf(fiscalYear);
			case PERIOD_FROM:
				return periodFrom == null ? null : ln.base_data.num.Int32.valueOf(periodFrom);
			case PERIOD_TO:
				return periodTo == null ? null : ln.base_data.num.Int32.valueOf(periodTo);
			case DATE_FROM:
				return dateFrom == null ? null : ln.base_data.text.VarChar.valueOf(dateFrom);
			case DATE_TO:
				return dateTo == null ? null : ln.base_data.text.VarChar.valueOf(dateTo);
			case FINANCIAL_AREA:
				return financialArea == null ? null : ln.base_data.text.VarChar.valueOf(financialArea);
			default:
				return null;
		}
	}
}
