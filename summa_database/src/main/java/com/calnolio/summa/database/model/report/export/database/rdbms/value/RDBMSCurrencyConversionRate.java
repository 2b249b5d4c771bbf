/*
 * Stores currency conversion rates in a relational table of the export database, one row per
 * source currency, target currency, data level and period, each carrying an instant and a duration
 * rate. The table is prepared lazily: the first insertRate call either clears an existing table or
 * creates it, then prepares a single parameterised INSERT that every later call reuses. Table and
 * column names come from the export builder, so the SQL follows its quoting and type conventions.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.value;

import com.calnolio.lisa.jdbc.JDBCConnection;
import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.OracleJDBCConnection;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.value.CurrencyConversionRate;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;

public class RDBMSCurrencyConversionRate implements CurrencyConversionRate {

	private final String tableName;

	private RDBMSExportBuilder exportBuilder;

	private boolean initialized;

	/**
	 * Null until initializeTable has run; insertRate relies on the initialized flag to make sure
	 * it is prepared before use.
	 */
	private JDBCPreparedStatement insertStatement;

	public RDBMSCurrencyConversionRate(RDBMSExportBuilder exportBuilder) {
		this.exportBuilder = exportBuilder;

        // Oracle connections get the shorter table name, so the same export writes to a
        // differently named table there.
        if (getConnection() instanceof OracleJDBCConnection)
            tableName = exportBuilder.getTableSQLString("LN_Value_CurrencyConversion");
        else
		    tableName = exportBuilder.getTableSQLString("LN_Value_CurrencyConversionRate");
		this.initialized = false;
	}

	@Override
	public void insertRate(TransactionCurrency transactionCurrency, DisplayCurrency displayCurrency, TimeLevel
			timeLevel, Month period, double rateInstant, double rateDuration) throws DBExportException {
        try {
            if (!initialized) {
                initializeTable();
            }

            // Splits the month into a periodicity and a period UID, which fill parameters 4 and 5.
            final UIDManager.PeriodContainer uid = UIDManager.getUID(period);

            // currency from and to
            insertStatement.setString(1, UIDManager.getUID(transactionCurrency.getDisplayCurrency()));
            insertStatement.setString(2, UIDManager.getUID(displayCurrency));
            // data level uid
            insertStatement.setString(3, UIDManager.getUID(timeLevel));
            // period
            insertStatement.setString(4, "" + uid.getPeriodicity());
            insertStatement.setString(5, uid.getUID());
            // rates
            insertStatement.setDouble(6, rateInstant);
            insertStatement.setDouble(7, rateDuration);

            insertStatement.executeUpdate();
        } catch (SQLException e) {
            // SQL failures, including a primary-key violation from inserting the same currency
            // pair, level and period twice, surface as DBExportException.
            throw new DBExportException(e);
        }
	}

	private void initializeTable() throws SQLException {
		String currFromCol = exportBuilder.getSQLString("CurrencyFromUID");
		String currToCol = exportBuilder.getSQLString("CurrencyToUID");
		String levelUcidCol = exportBuilder.getSQLString("DataLevelUID");
		String periodTypeCol = exportBuilder.getSQLString("PeriodType");
		String periodCol = exportBuilder.getSQLString("PeriodID");
		String rateInstantCol = exportBuilder.getSQLString("RateInstant");
		String rateDurationCol = exportBuilder.getSQLString("RateDuration");

		String sql;
		// An existing table is emptied and committed rather than dropped, so rows from a previous
		// export do not remain.
		if (exportBuilder.tableExists(tableName)) {
			// just clear the table
			sql = "DELETE FROM "+tableName;
			getConnection().executeUpdate(null, sql);
			getConnection().commit();
		}
		else {
			// create table
			String varcharType = exportBuilder.getVarcharType();
			String doubleType = exportBuilder.getDoubleType();

			sql = "CREATE TABLE "+tableName+" ("+
					currFromCol+" "+varcharType+"(40), "+
					currToCol+" "+varcharType+"(40), "+
					levelUcidCol+" "+varcharType+"(40), "+
					periodTypeCol+" "+varcharType+"(1), "+
					periodCol+" "+varcharType+"(40), "+
					rateInstantCol+" "+doubleType+", "+
					rateDurationCol+" "+doubleType+", "+
					"PRIMARY KEY ("+currFromCol+", "+currToCol+", "+levelUcidCol+", "+periodTypeCol+", "+periodCol+")"+
					")";
			getConnection().executeUpdate(null, sql);
		}

		// set up insertion statement
		sql = "INSERT INTO "+tableName+" ("+
				currFromCol+", "+
				currToCol+", "+
				levelUcidCol+", "+
				periodTypeCol+", "+
				periodCol+", "+
				rateInstantCol+", "+
				rateDurationCol+") VALUES (?,?,?,?,?,?,?)";
		insertStatement = getConnection().prepareStatement(sql);

		getConnection().commit();
		// Set only after every step succeeded; if any statement throws, the next insertRate call
		// runs the whole initialization again.
		initialized = true;
	}

	/**
	 * Returns the DB connection used by the export.
	 *
	 * @return DB connection
	 */
	private JDBCConnection getConnection() {
		return exportBuilder.getConnection();
	}
}
