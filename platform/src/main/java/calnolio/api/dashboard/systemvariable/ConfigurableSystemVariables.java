package calnolio.api.dashboard.systemvariable;

import com.calnolio.lisa.datawrapper.data.ScriptTable;

/**
 * The system variables a caller sets before a script runs; every setter returns this, so calls chain.
 */
public interface ConfigurableSystemVariables
{
	ConfigurableSystemVariables setFiscalYear(int fiscalYear);


	ConfigurableSystemVariables setPeriodFrom(int periodFrom);


	ConfigurableSystemVariables setPeriodTo(int periodTo);


	/** @param dateFrom the first day, as the script reads dates (yyyy-MM-dd) */
	ConfigurableSystemVariables setDateFrom(String dateFrom);


	ConfigurableSystemVariables setDateTo(String dateTo);


	ConfigurableSystemVariables setImportType(String importType);


	/** @param financialArea the id of the one financial area (legal entity) the script runs for */
	ConfigurableSystemVariables setFinancialArea(String financialArea);


	/** @param dmsCode the document management code a drill-down into documents runs for */
	ConfigurableSystemVariables setDMSCode(String dmsCode);


	/** Sets the first date to the first day of the first period of the fiscal year (both set before). */
	ConfigurableSystemVariables calculateDateFrom();


	/** Sets the last date to the last day of the last period of the fiscal year (both set before). */
	ConfigurableSystemVariables calculateDateTo();


	ConfigurableSystemVariables setFinancialAreaTable(ScriptTable table);


	ConfigurableSystemVariables setTimeLevelTable(ScriptTable table);


	ConfigurableSystemVariables setValuationLevelTable(ScriptTable table);


	/** @param table the combinations (e.g. of a drill-down) the script runs for */
	ConfigurableSystemVariables setCombinationTable(ScriptTable table);


	/** @param config the connection to the temporary database of the financial warehouse (the staging area) */
	ConfigurableSystemVariables setTemporaryFWHConnectionConfig(ln.base_data.connection.JDBCConnectionConfig config);


	/** @param config the connection to the database of the financial warehouse */
	ConfigurableSystemVariables setPersistentFWHConnectionConfig(ln.base_data.connection.JDBCConnectionConfig config);
}
