package com.calnolio.summa.database.model.report.export.database.rdbms.mapping;

import com.calnolio.lisa.jdbc.JDBCConnection;
import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.report.export.database.mapping.DataLevelPeriodMapping;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;

/**
 * Creates a data level UID to (periodicity,period ID) mapping table
 * 
 */
public class RDBMSDataLevelPeriodMapping implements DataLevelPeriodMapping {
	/**
	 * Stores one row per level and period; the table is cleared or created on the first
	 * addMapping.
	 */
	private final String tableName;
	private RDBMSExportBuilder exportBuilder;

	private boolean initialized;

	private JDBCPreparedStatement insertStatement;

	/**
	 * Creates a new data level period mapping to be used with
	 * the given export builder.
	 * 
	 * @param exportBuilder the export builder to use
	 */
	public RDBMSDataLevelPeriodMapping(RDBMSExportBuilder exportBuilder) {
		this.exportBuilder = exportBuilder;

		this.tableName = exportBuilder.getTableSQLString("LN_Mapping_DataLevel_Period");
		this.initialized = false;
	}

	@Override
	public void addMapping(TimeLevel level, Period period) throws DBExportException {
		try {
			// Only the first call runs setup: an existing table loses all its rows, otherwise it
			// is created; then the insert is prepared.
			if (!initialized) {
				initializeTable();
			}

			final UIDManager.PeriodContainer uid = UIDManager.getUID(period);
			insertStatement.setString(1, UIDManager.getUID(level));
			// Periodicity is stored as its string form in a varchar(40) column.
			insertStatement.setString(2, ""+uid.getPeriodicity());
			insertStatement.setString(3, uid.getUID());

			// A repeated level, periodicity and period triple violates the primary key and ends as
			// DBExportException.
			insertStatement.executeUpdate();
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
	}

	/** {@inheritDoc} */
	@Override
	public void finalizeMapping() throws DBExportException {
        try {
            // Closes the prepared statement only; no commit is issued here.
            if (insertStatement != null) {
                insertStatement.close();
            }
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
	}

	/**
	 * Returns the DB connection used by the export.
	 * 
	 * @return DB connection
	 */
	private JDBCConnection getConnection() {
		return exportBuilder.getConnection();
	}

	/**
	 * Initializes the table during the first call of {@link #addMapping(TimeLevel, Period)}.
	 * 
	 * @throws SQLException
	 */
	private void initializeTable() throws SQLException {
		String levelUcidCol = exportBuilder.getSQLString("DataLevelUID");
		String periodTypeCol = exportBuilder.getSQLString("PeriodType");
		String periodCol = exportBuilder.getSQLString("PeriodID");

		String sql;
		if (exportBuilder.tableExists(tableName)) {
			// just clear the table
			sql = "DELETE FROM "+tableName;
			getConnection().executeUpdate(null, sql);
			// The delete is committed at once, before any insert.
			getConnection().commit();
		}
		else {
			// create table
			String varcharType = exportBuilder.getVarcharType();
			sql = "CREATE TABLE "+tableName+" ("+
					levelUcidCol+" "+varcharType+"(40), "+
					periodTypeCol+" "+varcharType+"(40), "+			
					periodCol+" "+varcharType+"(40), "+
					"PRIMARY KEY ("+levelUcidCol+", "+periodTypeCol+", "+periodCol+")"+
					")";
			getConnection().executeUpdate(null, sql);
		}

		// set up insertion statement
		sql = "INSERT INTO "+tableName+" ("+
				levelUcidCol+", "+
				periodTypeCol+", "+
				periodCol+
				") VALUES (?,?,?)";
		insertStatement = getConnection().prepareStatement(sql);

		getConnection().commit();
		// Set only after the insert is prepared, so a failed setup is retried on the next call.
		initialized = true;
	}
}
