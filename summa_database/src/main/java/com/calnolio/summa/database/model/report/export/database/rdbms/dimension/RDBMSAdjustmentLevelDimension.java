/*
 * Keeps a table of adjustment levels in step with the current valuation levels.
 * getOrCreateAdjustmentLevelDimension must run first: it creates the table if needed, prepares the
 * insert and update statements the other methods use, and returns the stored rows as a UID-to-name
 * map. The caller then calls updateAdjustmentLevel for UIDs found in that map and
 * insertAdjustmentLevel for new levels. deleteRemainingAdjustmentLevel ends the cycle: it deletes
 * every UID still keyed in the map, closes the statements and commits. A set of UIDs touched along
 * the way is kept for getAdjustmentLevelUIDs.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.report.export.database.dimension.AdjustmentLevelDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RDBMSAdjustmentLevelDimension extends RDBMSDimension implements AdjustmentLevelDimension {

    //table name
    private final String tableName;


    //Prepared statements for inserting new and updating existing entries
    private JDBCPreparedStatement insertStatement;
    private JDBCPreparedStatement updateStatement;

    /**
     * UIDs read from the table, plus those updated or inserted in this run; UIDs deleted by
     * deleteRemainingAdjustmentLevel are removed again.
     */
    private Set<String> adjustmentLevelUIDs;

    public RDBMSAdjustmentLevelDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
        super(config, builder);
        this.tableName = builder.getTableSQLString("LN_Dim_AdjustmentLevel");
        this.adjustmentLevelUIDs = new HashSet<>();
    }


    public Map<String, String> getOrCreateAdjustmentLevelDimension() throws DBExportException {
        try {
            //create the table if it doesn't exist
            if(!getBuilder().tableExists(tableName)) {
                final String varcharType = getBuilder().getVarcharType();
                // Columns are UID varchar(40) as primary key, name varchar(255), type varchar(20)
                // and format ID varchar(20); the commit makes the table exist before the
                // statements below are prepared against it.
                String sqlCreate = "CREATE TABLE " + tableName +" ("
                        + UID + " " + varcharType + "(40), "
                        + name + " " + varcharType + "(255), "
                        + type + " " + varcharType + "(20), "
                        + formatID + " " + varcharType + "(20), "
                        + "PRIMARY KEY (" + UID + "))";

                getConnection().executeUpdate(null, sqlCreate);
                getConnection().commit();
            }

            //prepare insert/update statement
            insertStatement = getConnection().prepareStatement("INSERT INTO " + tableName +" ("
                    + UID + ", " + name + ", " + type + ", " + formatID +") VALUES (?,?,?,?)");
            updateStatement = getConnection().prepareStatement("UPDATE " + tableName
                    + " SET " + name + " = ? " + "WHERE " + UID +" = ?");

            //get UID and name from existing entries to check changes
            String sql = "SELECT " + UID + ", " + name + " FROM " + tableName;
            // getString is called with 0 for the first selected column (UID) and 1 for the second
            // (name).
            JDBCResultSet dbResult = getConnection().executeQuery(null, sql );

            //store actual rows to detect changes
           Map<String, String> rowMap = new HashMap<>();

            try {
                while (dbResult.next()) {
                    String UID = dbResult.getString(0);
                    String name = dbResult.getString(1);
                    rowMap.put(UID,name);
                    // Every stored UID enters the set here, before any update or insert, so the
                    // set covers rows that are never touched afterwards.
                    adjustmentLevelUIDs.add(UID);
                }
            }
            catch (SQLException e) {
                // On a read failure the statement and result set are closed with errors swallowed,
                // so the original exception is the one that reaches the outer catch and becomes a
                // DBExportException.
                closeQuietly(dbResult);
                throw toSqlException(e);
            }
            // The statement is closed before the result set; a failure here is rethrown and
            // wrapped, while a failure closing the result set below is ignored.
            Statement statement = dbResult.getStatement();
            try {
                if(statement != null) {
                    statement.close();
                }
            }
            catch(SQLException e) {
                throw toSqlException(e);
            }
            try {
                dbResult.close();
            }
            catch(SQLException e) {
                //nothing
            }

            return rowMap;
        }
        catch (SQLException e) {
            throw new DBExportException(e);
        }
    }



    /**
     * UID must be a key of the map, because its stored name is read without a check. An UPDATE
     * runs only when the names differ, e.g. stored "Level A" and current "Level B" writes "Level
     * B". The language mapping is refreshed either way. The entry is not removed from the map
     * here, so the caller must drop it or deleteRemainingAdjustmentLevel will delete the row.
     */
    public void updateAdjustmentLevel(Map<String, String> actualAdjustmentLevel, String UID, ValuationLevel level) throws DBExportException {
        //compare name with actual row and execute update if it differs
        final String name = level.getNameAsString();
        try {
            try {
                if(!actualAdjustmentLevel.get(UID).equals(name)) {
                    updateStatement.setString(1, name);
                    updateStatement.setString(2,UID);

                    updateStatement.executeUpdate();
                }
            }
            catch (SQLException e) {
                throw toSqlException(e);
            }

            //update language mapping if it differs
            getBuilder().updateLanguageMapping(UID, level);

            //add UID to set of adjustment levels
            adjustmentLevelUIDs.add(UID);
        }
        catch (SQLException e) {
            throw new DBExportException(e);
        }
    }


    /**
     * Type is "Delta" for a ValuationLevelDelta and "Group" for any other level. The row is
     * executed at once with the blue content format as a decimal string, while the translations
     * are only added to the builder's batch.
     */
    public void insertAdjustmentLevel(ValuationLevel level) throws DBExportException {
        String UID = UIDManager.getUID(level);
        String name = level.getNameAsString();

        String typeValue;
        if (level instanceof ValuationLevelDelta)
            typeValue = "Delta";
        else
            typeValue = "Group";

        try {
            //insert new adjustment level
            insertRow(UID, name, typeValue, Integer.toString(Resources.FORMAT_CONTENT_BLUE));

            //add language mapping for new dimension
            getBuilder().addLanguageMappingStatementsToBatch(UID, level);
        }
        catch (SQLException e) {
            throw new DBExportException(e);
        }

        //store UID for adjustment levels
        adjustmentLevelUIDs.add(UID);
    }

    /**
     * For each UID left in the map, the row and its language mapping are deleted and the UID
     * leaves the set. The delete statement is closed in finally even if a delete fails. Afterwards
     * the map is emptied, and the insert and update statements are closed and committed, so no
     * insert or update can follow this call.
     */
    public void deleteRemainingAdjustmentLevel(Map<String, String> adjustmentLevelMap) throws DBExportException {
        try {
            Iterator<String> it = adjustmentLevelMap.keySet().iterator();

            JDBCPreparedStatement deleteStatement = getConnection().prepareStatement("DELETE FROM " + tableName + " WHERE " + UID + " = ?");
            try {
                while(it.hasNext()) {
                    String uid = it.next();
                    //delete dimension
                    deleteStatement.setString(1, uid);
                    deleteStatement.executeUpdate();

                    //remove UID from adjustment levels
                    adjustmentLevelUIDs.remove(uid);

                    //delete language mapping
                    getBuilder().deleteLanguageMapping(uid);
                }
            }
            finally {
                deleteStatement.close();
            }
            adjustmentLevelMap.clear();
            closeStatements();
        }
        catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    /**
     * Returns the field itself, so changes made by a caller change this dimension's set.
     */
    public Set<String> getAdjustmentLevelUIDs() {
        return adjustmentLevelUIDs;
    }

    /**
     * The commit here covers the deletes as well as any earlier uncommitted updates and inserts.
     */
    private void closeStatements() throws SQLException {
        //close all prepared statements
        insertStatement.close();
        updateStatement.close();
        getConnection().commit();
    }

    /**
     * Parameters are bound in the column order of the INSERT: UID, name, type, format ID.
     */
    private void insertRow(String uid, String name, String type, String formatID) throws SQLException {
        insertStatement.setString(1, uid);
        insertStatement.setString(2, name);
        insertStatement.setString(3, type);
        insertStatement.setString(4, formatID);

        insertStatement.executeUpdate();
    }

    /**
     * Returns its argument unchanged, so each throw toSqlException(e) rethrows the same exception.
     */
    private static SQLException toSqlException(SQLException e) {
        return e;
    }

    /**
     * Closes the statement first and then the result set, swallowing each close error so the
     * exception already being thrown is the one that propagates.
     */
    private static void closeQuietly(JDBCResultSet dbResult) {
        try {
            Statement statement = dbResult.getStatement();
            if(statement != null) {
                statement.close();
            }
        }
        catch(SQLException e) {
            //nothing
        }
        try {
            dbResult.close();
        }
        catch(SQLException e) {
            //nothing
        }
    }
}
