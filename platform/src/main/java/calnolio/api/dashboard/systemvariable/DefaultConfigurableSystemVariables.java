package calnolio.api.dashboard.systemvariable;

import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.time.YearMonth;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the system variables set for a script run. Periods are months of a calendar fiscal year;
 * the periods after the twelfth (closing periods) fall into December.
 */
public class DefaultConfigurableSystemVariables implements ConfigurableSystemVariables {

	private Integer fiscalYear;
	private Integer periodFrom;
	private Integer periodTo;
	private String dateFrom;
	private String dateTo;
	private String importType;
	private String financialArea;
	private String dmsCode;
	private ScriptTable financialAreaTable;
	private ScriptTable timeLevelTable;
	private ScriptTable valuationLevelTable;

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

	/**
	 * @throws IllegalStateException if the fiscal year or the first period is not set
	 */
	@Override
	public DefaultConfigurableSystemVariables calculateDateFrom() {
		if (fiscalYear == null || periodFrom == null) {
			throw new IllegalStateException("fiscal year and first period must be set");
		}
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
		dateTo = monthOf(fiscalYear, periodTo).atEndOfMonth().toString();
		return this;
	}

	private static YearMonth monthOf(int year, int period) {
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
}
