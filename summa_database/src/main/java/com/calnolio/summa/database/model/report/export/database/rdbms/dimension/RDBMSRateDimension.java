/*
 * Resets the rate-type table to exactly two rows, the average and spot rate types. Their UIDs come
 * from UIDManager.getUID for byte values 1 and 0, and their names from averageRateName and
 * spotRateName. If the table exists, its rows and the builder's language mappings for both UIDs
 * are deleted; otherwise it is created with a 40-character UID key and a 20-character name. Both
 * rows are then inserted and committed.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.report.export.database.dimension.RateDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;

public class RDBMSRateDimension extends RDBMSDimension implements RateDimension {

	/**
	 * The name column holds 20 characters, so both names must fit within that length.
	 */
	private static final String spotRateName = "Stichtagskurs";
	private static final String averageRateName = "Durchschnittskurs";

	private final String rateTypeTable;
	
	public RDBMSRateDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
		super(config, builder);
		this.rateTypeTable = builder.getTableSQLString("LN_Dim_RateType");
	}
	
    /**
     * Creates or clears the Rate Type dimension table and inserts the spot and average rate types.
     * @throws DBExportException 
     */
    @Override
    public void createRateDimension() throws DBExportException {
    	// Both UIDs are computed once, so the language mappings that are deleted and the rows that
    	// are inserted use the same keys.
    	String spotRateID = UIDManager.getUID((byte) 0);
    	String averageRateID = UIDManager.getUID((byte) 1);
    	
    	try {
			if (getBuilder().tableExists(rateTypeTable)) {
				// delete all data
				String deleteRateTypeTable = "DELETE FROM " + rateTypeTable;
				getConnection().executeUpdate(null, deleteRateTypeTable);
				
				// delete the language mappings of both rate types
				getBuilder().deleteLanguageMapping(spotRateID);
				getBuilder().deleteLanguageMapping(averageRateID);
			
				// The cleared rows and the removed mappings are committed before the new rows are
				// inserted.
				getConnection().commit();
			} else {
				String varchar = getBuilder().getVarcharType();
			
				// A newly created table has no rows, so no language mappings are deleted on this
				// path.
				String createRateTypeTable = "CREATE TABLE " + rateTypeTable + " (" + UID + " " + varchar + "(" + 40 + "), " + name + " " + varchar + "(" + 20 + "), PRIMARY KEY (" + UID + "))";

				getConnection().executeUpdate(null, createRateTypeTable);
				getConnection().commit();
			}
			
			String insertRateTypeTable = "INSERT INTO " + rateTypeTable + 
					" (" + UID + ", " + name + ")  VALUES ('" + averageRateID + "', '" + averageRateName + "')";
			getConnection().executeUpdate(null, insertRateTypeTable);
			String insertRateTypeTable2 = "INSERT INTO " + rateTypeTable + 
					" (" + UID + ", " + name + ")  VALUES ('" + spotRateID + "', '" + spotRateName + "')";
			getConnection().executeUpdate(null, insertRateTypeTable2);
			
			// Both inserted rows are committed together.
			getConnection().commit();
			
		} catch (SQLException e) {
			throw new DBExportException(e);
		}
    }

}
