package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.report.export.database.dimension.DataLevelDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Exports data levels into the data level dimension table. getOrCreateDataLevelDimension must run
 * first because it prepares the statements that insertDataLevel and updateDataLevel use.
 * deleteRemainingTimeLevel closes those statements, so it must run last.
 */
public class RDBMSDataLevelDimension extends RDBMSDimension implements DataLevelDimension {
	    
	private final String dataLevelTable;
	
	/**
	 * Both statements are null until getOrCreateDataLevelDimension runs, and
	 * deleteRemainingTimeLevel closes them.
	 */
	private JDBCPreparedStatement insertStatement;
    private JDBCPreparedStatement updateStatement;

	public RDBMSDataLevelDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
		super(config, builder);
		this.dataLevelTable = builder.getTableSQLString("LN_Dim_DataLevel");
	}
	
    /**
     * Creates the Data Level dimension table if it does not yet exist and prepares the insert and update statements.
     * Returns the existing data levels, mapping UIDs to names.
     */
    @Override
    public Map<String, String> getOrCreateDataLevelDimension() throws DBExportException {

    	try {
			if (!getBuilder().tableExists(dataLevelTable)) {
				String varchar = getBuilder().getVarcharType();

				// Column widths: UID 40, name 255, type 20 (holds "Actual" or "Plan"), format ID
				// 20.
				String createDataLevel = "CREATE TABLE " + dataLevelTable + " (" + UID + " " + varchar + "(" + 40 + "), " + 
						name + " " + varchar + "(" + 255 + "), " +
						type + " " + varchar + "(" + 20 + "), " +
						formatID + " " + varchar + "(" + 20 + "), PRIMARY KEY (" + UID + "))";

				getConnection().executeUpdate(null, createDataLevel);
				// The new table is committed on its own, before any statement is prepared against
				// it.
				getConnection().commit();
			}
			
			// prepared statements used by insertDataLevel and updateDataLevel
			insertStatement = getConnection().prepareStatement("INSERT INTO " + dataLevelTable + " (" + UID + ", " + name + ", " + type + ", " + formatID + ") VALUES (?,?,?,?)");
			updateStatement = getConnection().prepareStatement("UPDATE " + dataLevelTable + " SET " + name + " = ? WHERE " + UID + " = ?");
			
			// fetch existing rows into map
			String selectStr = "SELECT " + UID + ", " + name + " FROM " + dataLevelTable;
			JDBCResultSet result = getConnection().executeQuery(null, selectStr);
			
			Map<String, String> existingDataLevels = new HashMap<String, String>();
			
			try {
		    	while (result.next()) {
		    		// Index 0 is the UID and 1 the name, following the order of the SELECT list.
		    		existingDataLevels.put(result.getString(0), result.getString(1));
		    	}
			} catch (SQLException e) {
				throw checkedException(e);
			}
				
		    // The result's statement is closed first. A failure there propagates, while a failure
		    // closing the result set itself is ignored.
		    Statement statement = result.getStatement();
		    if (statement != null) {
		    	try {
		    		statement.close();
		    	}
		    	catch(SQLException e) {
		    		throw checkedException(e);
		    	}
		    }
		    try {
		    	result.close();
		    }
		    catch(SQLException e) {}
		    
		    return existingDataLevels;

		} catch (SQLException e) {
			throw new DBExportException(e);
		}
    }
    
	/**
	 * Renames the entry of the passed TimeLevel in the Data Level dimension table if its name has changed.
	 * UID needs to be passed to be able to check the results map and to update the language mapping.
	 */
    @Override
    public void updateDataLevel(Map<String, String> existingDataLevels, String uid, TimeLevel timeLevel) throws DBExportException {
		
    	String name = timeLevel.getNameAsString();
    	
		try {
			
			// The uid must be a key of existingDataLevels. The row is rewritten only when its
			// stored name differs from the current one.
			try {
				// data level exists, update name if it changed
				if (!existingDataLevels.get(uid).equals(name)) {
					updateStatement.setString(1, name);
					updateStatement.setString(2, uid);
					updateStatement.executeUpdate();
				}
			} catch (SQLException e) {
				throw checkedException(e);	
			}
			// The language mapping is refreshed even when the name is unchanged.
			getBuilder().updateLanguageMapping(uid, timeLevel);
			
		} catch (SQLException e) {
			throw new DBExportException(e);
		}
    } 
    
    /**
     * Inserts a new entry in the Data Level dimension table.
     */
    @Override
    public void insertDataLevel(TimeLevel timeLevel) throws DBExportException {
		String uid = UIDManager.getUID(timeLevel);
		String name = timeLevel.getNameAsString();
		String type, formatID;
		// ActualTimeLevel rows get type "Actual" and the black bold format. Every other TimeLevel
		// is stored as "Plan" with the blue format.
		if (timeLevel instanceof ActualTimeLevel) {
			type = "Actual";
			formatID = Integer.toString(Resources.FORMAT_CONTENT_BLACK_BOLD);
		} else {
			type = "Plan";
			formatID = Integer.toString(Resources.FORMAT_CONTENT_BLUE);
		}
		
		try {
			insertStatement.setString(1, uid);
			insertStatement.setString(2, name);
			insertStatement.setString(3, type);
			insertStatement.setString(4, formatID);
			
			insertStatement.executeUpdate();
			// The row is written at once, but its language mapping is only queued in the builder's
			// batch.
			getBuilder().addLanguageMappingStatementsToBatch(uid, timeLevel);
			
		} catch (SQLException e) {
			throw new DBExportException(e);
		}
    }

    /**
     * All data levels remaining in the passed map are deleted from the Data Level dimension.
     * After this, both prepared statements get closed.
     */
    @Override
    public void deleteRemainingTimeLevel(Map<String, String> existingDataLevels) throws DBExportException {
		// delete every element that existed in the dimension but for which no matching TimeLevel was found in the fiscal year.
		Iterator<String> uidIter = existingDataLevels.keySet().iterator();
		try {
			while (uidIter.hasNext()) {
				// Each remaining UID loses both its dimension row and its language mapping.
				String remainingUid = uidIter.next();
				String deleteCmd = "DELETE FROM " + dataLevelTable + " WHERE " + UID + " = '" + remainingUid + "'"; 
				getConnection().executeUpdate(null, deleteCmd);
				
				getBuilder().deleteLanguageMapping(remainingUid);
			}
			
			// The map is emptied, because every entry in it has now been deleted.
			existingDataLevels.clear();
			// After this, insertDataLevel and updateDataLevel cannot be used until
			// getOrCreateDataLevelDimension prepares new statements.
			closeStatements();
			
		} catch (SQLException e) {
			throw new DBExportException(e);
		}
    }   
    
    private void closeStatements() throws SQLException {
    	insertStatement.close();
    	updateStatement.close();
        // This commit covers all inserts, updates and deletes made since the last commit.
        getConnection().commit();
    }

    /**
     * Returns the exception unchanged; callers throw it, and the outer catch wraps it in a
     * DBExportException.
     */
    private static SQLException checkedException(SQLException e) {
        return e;
    }

}
