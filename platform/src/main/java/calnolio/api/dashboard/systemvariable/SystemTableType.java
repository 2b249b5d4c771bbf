package calnolio.api.dashboard.systemvariable;

import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;

import ln.base_data.num.Int32;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;

/**
 * The tables a running script finds among its system variables, with their columns.
 */
public enum SystemTableType
{
	/** the financial areas (legal entities) to import for: their codes */
	FINANCIAL_AREAS("LegalEntityCode"),
	/** the time levels (data levels) to import for: their codes */
	TIME_LEVELS("DataLevelCode"),
	/** the valuation levels (adjustment levels) to import for: their codes */
	VALUATION_LEVELS("AdjustmentLevelCode"),
	/** the dimension combinations of a drill-down: number, dimension code and value in the data source */
	COMBINATIONS("CombinationNumber", "DimensionCode", "DataSourceValue");

	private final String[] columnNames;


	SystemTableType(String... columnNames)
	{
		this.columnNames = columnNames;
	}


	/** New metadata on every call, so callers may not change the shared one. */
	public DataRowMetaData getMetaData()
	{
		DataRowMetaData metaData = new DataRowMetaData();
		for (int i = 0; i < columnNames.length; i++)
		{
			// only the combination number is a number; every other column is text
			boolean number = this == COMBINATIONS && i == 0;
			metaData.addDataColumn(new DataColumn(columnNames[i], number ? UserDefinedDataType.valueOf(Int32.TYPE) : UserDefinedDataType.valueOf(VarChar.TYPE)));
		}
		return metaData;
	}
}
