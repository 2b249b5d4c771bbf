package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.AttributeRecord;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.ElementAttributeKey;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.YearPeriod;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ln.base_util.Util;

/**
 * Reads ElementAttribute rows one element at a time from a single open result set, which relies on
 * the query's ORDER BY ElementCode.
 */
class ElementAttributeReader {
	private final JDBCResultSet resultSet;
	
	private AttributeRecord lastRow;
	
	private Map<ElementAttributeKey, Map<YearPeriod, AttributeRecord>>  elementMap =
		new HashMap<ElementAttributeKey, Map<YearPeriod, AttributeRecord>>();
	
	/**
	 * creates a reader which will return all records with a given legal entity,
	 * dimension and attribute code and order them by element code, fiscal year and
	 * from period
	 * @param processLogger the Process Logger
	 * @param connection java database connection
	 * @param legalEntityCode the code of the legal entity
	 * @param dimensionCode the code of the dimension
	 * @param attributeCode the code of the attribute
	 * @throws SQLException if a SQL error occurs
	 * @throws FinancialWarehouseVerificationException if a read record cannot be verified
	 * @throws UserAbortedException if the user aborts the process
	 */
	ElementAttributeReader(final ProcessLogger processLogger,
			final JDBCConnection connection,
			String legalEntityCode, String dimensionCode, String attributeCode) throws SQLException, FinancialWarehouseVerificationException, UserAbortedException {
		final QueryContext queryContext = QueryContext.create("SELECT "
				+ JDBCConstants.quoteIdentifier("DimensionCode")
				+ ", " + JDBCConstants.quoteIdentifier("LegalEntityCode") + ", "
				+ JDBCConstants.quoteIdentifier("ElementCode") + ", "
				+ JDBCConstants.quoteIdentifier("AttributeCode") + ", "
				+ JDBCConstants.quoteIdentifier("FiscalYear") + ", "
				+ JDBCConstants.quoteIdentifier("PeriodFrom") + ", "
				+ JDBCConstants.quoteIdentifier("PeriodTo") + ", "
				+ JDBCConstants.quoteIdentifier("StringValue") + ", "
				+ JDBCConstants.quoteIdentifier("DoubleValue") + ", "
				+ JDBCConstants.quoteIdentifier("BooleanValue") + ", "
				+ JDBCConstants.quoteIdentifier("DateValue")
				+ " FROM " + connection.enhanceTableName(JDBCConstants.quoteIdentifier("ElementAttribute"))
				+ " WHERE " + JDBCConstants.quoteIdentifier("LegalEntityCode") + connection.getStringEqualityOperator() + JDBCConstants.quoteLiteral(legalEntityCode)
				+ " AND " + JDBCConstants.quoteIdentifier("DimensionCode") + connection.getStringEqualityOperator() + JDBCConstants.quoteLiteral(dimensionCode)
				+ " AND " + JDBCConstants.quoteIdentifier("AttributeCode") + connection.getStringEqualityOperator() + JDBCConstants.quoteLiteral(attributeCode)
				+ " ORDER BY " + JDBCConstants.quoteIdentifier("ElementCode") + ", " + JDBCConstants.quoteIdentifier("FiscalYear") + ", " + JDBCConstants.quoteIdentifier("PeriodFrom"));
		// The result set stays open across batches until close() is called.
		resultSet = connection.executeQuery (processLogger, queryContext);
		boolean loaded = false;
		try {
			loadRows ();
			loaded = true;
		} finally {
			if (!loaded) resultSet.close ();
		}
	}
	
	String firstElementCode ()
	{
		// Returns null once the result set is exhausted. Otherwise it returns the code of an
		// arbitrary key, since all keys in one batch share the same element.
		if (elementMap.isEmpty ()) return null;
		return elementMap.keySet ().iterator ().next ().getElementCode ();
	}
	
	/**
	 * Callers must ask for element codes in ascending order. Batches only move forward, and a
	 * skipped element cannot be read again.
	 */
	void advanceTo (String elementCode) throws FinancialWarehouseVerificationException, SQLException, UserAbortedException
	{
		if (elementCode == null) return;
		if (elementMap.isEmpty ()) return;
		int elementComparison = firstElementCode ().compareTo (elementCode);
		// Recurses once per element batch that sorts before elementCode. It stops when the current
		// batch reaches or passes it, or when the map comes back empty.
		if (elementComparison < 0) {
			// current contents are obsolete
			loadRows ();
			advanceTo (elementCode);
		}
	}
	
	/**
	 * Returns the live map, which the next loadRows() clears and refills.
	 */
	Map<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> getElementMap() {
		return elementMap;
	}

	void loadRows () throws SQLException, FinancialWarehouseVerificationException, UserAbortedException
	{  
		elementMap.clear ();
		// The row that ended the previous batch already belongs to the current element, so it
		// seeds the map.
		if (lastRow != null) {
			// last element in previous batch of rows
			Map<YearPeriod, AttributeRecord> records = new TreeMap<YearPeriod, AttributeRecord> ();
			records.put (lastRow.toYearPeriod (), lastRow);
			elementMap.put (lastRow.toElementAttributeKey (), records);
		}
		MutableInputDataRow dataRow = new MutableInputDataRow (resultSet.getDataRowMetaData ());
		while (resultSet.next ()) {
			resultSet.fillDataRow (dataRow);
			AttributeRecord attributeRecord = new AttributeRecord (dataRow);
			try {
				if (lastRow != null) {
					// check whether we've advanced to the next element; the new row is kept for the next batch
					if (!Util.equals (attributeRecord.getElementCode2 (), lastRow.getElementCode2 ()))
						return;
				}
				ElementAttributeKey elementAttributeKey = attributeRecord.toElementAttributeKey ();
				Map<YearPeriod, AttributeRecord> records = elementMap.get (elementAttributeKey);
				if (records == null) {
					records = new TreeMap<YearPeriod, AttributeRecord> ();
					elementMap.put (elementAttributeKey, records);
				}
				// Records are ordered by YearPeriod within a key. A second row with the same
				// YearPeriod replaces the first.
				records.put (attributeRecord.toYearPeriod (), attributeRecord);
			} finally {
				// Runs even on the early return, so the row that starts the next element is
				// carried into the next call.
				lastRow = attributeRecord;
			}
		}
		// Reached only at the end of the results. The next call then yields an empty map.
		lastRow = null;
	}
	
	void close () throws SQLException
	{
		resultSet.close ();
	}
}
