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


	ConfigurableSystemVariables setFinancialAreaTable(ScriptTable table);


	ConfigurableSystemVariables setTimeLevelTable(ScriptTable table);


	ConfigurableSystemVariables setValuationLevelTable(ScriptTable table);
}
