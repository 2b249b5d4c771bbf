/*
 * Keeps a currency table (UID, name, format ID) in step with the display currencies, in three
 * steps. getOrCreateCurrencyDimension creates the table if needed, prepares the insert and update
 * statements, and returns the stored rows as a UID-to-name map. updateCurrency and insertCurrency
 * then handle each currency. deleteRemainingCurrencies deletes the rows whose UIDs remain in the
 * map, clears the map, closes the statements and commits. Unlike the other dimensions in this
 * package, no set of exported UIDs is kept.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.report.export.database.dimension.CurrencyDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RDBMSCurrencyDimension extends RDBMSDimension implements CurrencyDimension {

    //table name
    private final String tableName;


    //Prepared statements for inserting new and updating existing entries
    private JDBCPreparedStatement insertStatement;
    private JDBCPreparedStatement updateStatement;

    public RDBMSCurrencyDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
        super(config, builder);
        this.tableName = builder.getTableSQLString("LN_Dim_Currency");
    }

    public Map<String, String> getOrCreateCurrencyDimension() throws DBExportException {
        try {
            //create the table if it doesn't exist
            if(!getBuilder().tableExists(tableName)) {
                final String varcharType = getBuilder().getVarcharType();
                // UID varchar(40) is the primary key; name is varchar(255) and format ID
                // varchar(20). The commit lands before the statements are prepared.
                String sqlCreate = "CREATE TABLE " + tableName +" ("
                        + UID + " " + varcharType + "(40), "
                        + name + " " + varcharType + "(255), "
                        + formatID + " " + varcharType + "(20), "
                        + "PRIMARY KEY (" + UID + "))";

                getConnection().executeUpdate(null, sqlCreate);
                getConnection().commit();
            }

            //prepare insert/update statements
            insertStatement = getConnection().prepareStatement("INSERT INTO " + tableName +" ("
                    + UID + ", " + name + ", " + formatID +") VALUES (?,?,?)");
            updateStatement = getConnection().prepareStatement("UPDATE " + tableName
                    + " SET " + name + " = ? " + "WHERE " + UID +" = ?");

            //get UID and name from existing entries to check changes
            String sql = "SELECT " + UID + ", " + name + " FROM " + tableName;
            // getString is called with 0 for UID and 1 for name, in the order they are selected.
            JDBCResultSet dbResult = getConnection().executeQuery( null, sql);

           //store actual rows to detect changes
           Map<String, String> rowMap = new HashMap<>();
            try {
                while (dbResult.next()) {
                    String UID = dbResult.getString(0);
                    String name = dbResult.getString(1);
                    rowMap.put(UID,name);
                }
            }
            catch (SQLException e) {
                throw toSqlException(e);
            }
            // The statement is closed before the result set; a failure here is rethrown and
            // wrapped, while a failure closing the result set is ignored.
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
     * runs only when the names differ, and the language mapping is refreshed regardless. The map
     * is left unchanged, so the caller must remove the UID or deleteRemainingCurrencies will
     * delete the row.
     */
    public void updateCurrency(Map<String, String> actualRowMap, String UID, DisplayCurrency currency ) throws DBExportException {

        // Get name
        final String name = currency.getNameAsString();

        try {
            try {
                // Compare name with actual entry and execute update if they differ
                if(!actualRowMap.get(UID).equals(name)) {
                    updateStatement.setString(1, name);
                    updateStatement.setString(2, UID);
                    updateStatement.executeUpdate();
                }
            }
            catch (SQLException e) {
                throw toSqlException(e);
            }
            // update language mapping if it differs
            getBuilder().updateLanguageMapping(UID, currency);

        }
        catch(SQLException e) {
            throw new DBExportException(e);
        }

    }


    /**
     * The row is executed at once with the blue content format as a decimal string, while its
     * translations are only queued in the builder's batch.
     */
    public void insertCurrency(DisplayCurrency currency) throws DBExportException{

        // Get UID and name
        String id =UIDManager.getUID(currency);
        String name = currency.getNameAsString();
        try {
            // insert new dimension
            insertStatement.setString(1, id);
            insertStatement.setString(2, name);
            insertStatement.setString(3, Integer.toString(Resources.FORMAT_CONTENT_BLUE));
            insertStatement.executeUpdate();
            //store translations
            getBuilder().addLanguageMappingStatementsToBatch(id, currency);
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    /**
     * Each UID left in the map loses its row and language mapping. The delete statement is closed
     * in finally even on failure, and the map is emptied afterwards.
     */
    public void deleteRemainingCurrencies(Map<String, String> currencyMap) throws DBExportException {
        try {
            Iterator<String> iterator = currencyMap.keySet().iterator();
            JDBCPreparedStatement deleteStatement = getConnection().prepareStatement("DELETE FROM " + tableName + " WHERE " + UID + " = ?");
            try {
                while(iterator.hasNext()) {
                    String uid = iterator.next();
                    //delete dimension
                    deleteStatement.setString(1, uid);
                    deleteStatement.executeUpdate();
                    //delete language mapping
                    getBuilder().deleteLanguageMapping(uid);
                }
            }
            finally {
                deleteStatement.close();
            }
            currencyMap.clear();
            closeStatements();
        }
        catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    /**
     * After this, insertCurrency and updateCurrency cannot be used until
     * getOrCreateCurrencyDimension prepares new statements; the commit also covers the deletes.
     */
    private void closeStatements() throws SQLException {
//close all prepared statements
        insertStatement.close();
        updateStatement.close();
        getConnection().commit();
    }

    /**
     * Returns its argument unchanged, so each throw toSqlException(e) rethrows the same exception.
     */
    private static SQLException toSqlException(SQLException e) {
        return e;
    }

}
