package com.calnolio.summa.database.model.report.export.database.rdbms.mapping;

import com.calnolio.lisa.jdbc.JDBCConnection;
import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.OracleJDBCConnection;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.report.export.database.mapping.ConsolidationUnitCurrencyMapping;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Creates a consolidation unit UID to currency UID mapping table
 * 
 */
public class RDBMSConsolidationUnitCurrencyMapping implements ConsolidationUnitCurrencyMapping {
	/**
	 * Rows go through one prepared statement opened on first use; finalizeMapping closes it and
	 * commits the inserts.
	 */
	private final RDBMSExportBuilder exportBuilder;
	private final String tableName;
	private boolean initialized;
	@Nullable
	private JDBCPreparedStatement insertStatement;

	/**
	 * Creates a new consolidation unit currency mapping to be used with
	 * the given export builder.
	 * 
	 * @param exportBuilder the export builder to use
	 */
	public RDBMSConsolidationUnitCurrencyMapping(RDBMSExportBuilder exportBuilder) {
		// Must stay before the table name choice, which reads the connection through
		// exportBuilder.
		this.exportBuilder = exportBuilder;

        // Oracle connections get the shorter table name, so the table's name depends on the
        // backend.
        if (getConnection() instanceof OracleJDBCConnection)
            tableName = exportBuilder.getTableSQLString("LN_Mapping_ConsUnit_Currency");
        else
            tableName = exportBuilder.getTableSQLString("LN_Mapping_ConsolidationUnit_Currency");
		this.initialized = false;
	}

	@Override
	public void addMapping(OrganisationElement consolidationUnit, DisplayCurrency currency) throws SQLException {
		// Only the first call clears or creates the table and prepares the insert.
		if (!initialized) {
			initializeTable();
		}

		String consUid = UIDManager.getUID(consolidationUnit);
		String currUid = UIDManager.getUID(currency);
        // Throws NullPointerException if initialization did not set the statement.
        Objects.requireNonNull(insertStatement);
		insertStatement.setString(1, consUid);
		insertStatement.setString(2, currUid);
		// A pair already inserted violates the primary key, and the SQLException reaches the
		// caller.
		insertStatement.executeUpdate();
	}

	/** {@inheritDoc} */
	@Override
	public void finalizeMapping() throws Exception {
		// The statement is null when no mapping was added; the commit still runs.
		if (insertStatement != null)
			insertStatement.close();

		exportBuilder.getConnection().commit();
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
	 * Initializes the table during the first call of {@link #addMapping(OrganisationElement, DisplayCurrency)}.
	 * 
	 * @throws SQLException
	 */
	private void initializeTable() throws SQLException {
		String consUcid = exportBuilder.getSQLString("ConsolidationUnitUID");
		String currUcid = exportBuilder.getSQLString("CurrencyUID");

        String sql;

        if (exportBuilder.tableExists(tableName)) {
			// just clear the table
			sql = "DELETE FROM "+tableName;
			getConnection().executeUpdate(null, sql);
			getConnection().commit();
		}
		else {
			// create table
			String varcharType = exportBuilder.getVarcharType();

			sql = "CREATE TABLE "+tableName+" ("+
					consUcid+" "+varcharType+"(40), "+
					currUcid+" "+varcharType+"(40), "+
					"PRIMARY KEY ("+consUcid+", "+currUcid+")"+
					")";
			getConnection().executeUpdate(null, sql);
		}

		// set up insertion statement
		sql = "INSERT INTO "+tableName+" ("+
				consUcid+", "+
				currUcid+
				") VALUES (?,?)";
		insertStatement = getConnection().prepareStatement(sql);

		getConnection().commit();
		// Set last, so a failure above leaves the next addMapping to initialize again.
		initialized = true;
	}
}
