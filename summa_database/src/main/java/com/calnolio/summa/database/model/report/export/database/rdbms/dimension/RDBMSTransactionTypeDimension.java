/*
 * Keeps the transaction type dimension table in step with the transaction categories of an export.
 * handleTransactionCategories creates the table if missing, prepares the statements, loads the
 * existing UID and name rows, and inserts or renames each distinct type found in the categories.
 * It remembers the rows that matched no type, and finalizeExport deletes those rows and their
 * language mappings, closes the statements and commits. Apart from the table,
 * handleSectionToTransactionTypeMapping records type object IDs per section UID, which
 * getTransactionTypes resolves back into objects. staleTypeNames and sectionTransactionTypeIds are
 * shared across calls.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.report.export.database.dimension.TransactionTypeDimension;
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

public class RDBMSTransactionTypeDimension extends RDBMSDimension implements TransactionTypeDimension {
    private final String tableName;

    private JDBCPreparedStatement insertStatement;
    private JDBCPreparedStatement updateStatement;
    /**
     * Maps a section UID to the object IDs of its category's types; a later mapping for the same
     * UID replaces the earlier set.
     */
    private Map<String, Set<Long>> sectionTransactionTypeIds;
    /**
     * Holds the UID and stored name of rows no processed type matched; putAll makes repeated
     * handleTransactionCategories calls accumulate here.
     */
    private Map<String, String> staleTypeNames = new HashMap<String, String>();

    public RDBMSTransactionTypeDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
        super(config, builder);
        this.tableName = builder.getTableSQLString("LN_Dim_TransactionType");
        this.sectionTransactionTypeIds = new HashMap<String, Set<Long>>();
    }

    /**
     * Duplicate object IDs collapse in the set. A category with no types still stores an empty
     * set, so getTransactionTypes returns an empty set for that section instead of null.
     */
    @Override
    public void handleSectionToTransactionTypeMapping(String sectionUid,
                                                      TransactionCategory transactionCategory) {
        Set<Long> typeIds = new HashSet<Long>();
        Iterator<TransactionType> types = transactionCategory.getTransactionTypesAsIterator();
        while (types.hasNext()) {
            TransactionType t = types.next();
            typeIds.add(t.getObjectID());
        }
        sectionTransactionTypeIds.put(sectionUid, typeIds);
    }

    /**
     * The table has only the UID, name and formatID columns, with UID as primary key and 40, 255
     * and 20 characters wide.
     */
    @Override
    public void handleTransactionCategories(Set<TransactionCategory> txCategories) throws DBExportException {
        try {
            if (!getBuilder().tableExists(tableName)) {

                final String varcharSQL = getBuilder().getVarcharType();

                String createTransactionTypeDimensionTable = "CREATE TABLE " + tableName + " (" +
                        UID + " " + varcharSQL + "(40), " +
                        name + " " + varcharSQL + "(255), " +
                        formatID + " " + varcharSQL + "(20), PRIMARY KEY (" + UID + "))";
                getConnection().executeUpdate(null, createTransactionTypeDimensionTable);
                getConnection().commit();
                // the table was just created, so there is nothing to check
            }

            // Both statements are prepared on every call, and finalizeExport closes them later.
            insertStatement = getConnection().prepareStatement("INSERT INTO " + tableName + "( " + UID +
                    ", " + name + ", " + formatID + ") " +
                    "VALUES (?,?,?)");

            updateStatement = getConnection().prepareStatement("UPDATE " + tableName + " SET " +
                    name + " = ?" +
                    " WHERE " + UID + " = ?");

            // Load the existing entries to decide between insert and update.
            String getTransactionTypesString = "SELECT " + UID + ", " + name + " FROM " +
                    tableName;
            JDBCResultSet resultSet = getConnection().executeQuery(null, getTransactionTypesString);
            Map<String, String> existingTypeIDs = new HashMap<String, String>();
            try {
                while (resultSet.next()) {
                    // Index 0 is the UID and index 1 is the stored name, in the column order of
                    // the SELECT.
                    existingTypeIDs.put(resultSet.getString(0), resultSet.getString(1));
                }
            } finally {
                // The finally closes the statement behind the result set and then the result set,
                // even when reading fails.
                Statement st = resultSet.getStatement();
                try {
                    if (st != null) {
                        st.close();
                    }
                } catch (SQLException ex) {
                    throw ex;
                }
                resultSet.close();
            }
            // Insert or update each transaction type once.

            Set<Long> alreadyHandledTransactionTypes = new HashSet<Long>();

            // A type shared by several categories is written only once: for categories holding
            // object IDs {7, 8} and {8, 9}, types 7, 8 and 9 are each handled a single time.
            for (TransactionCategory transactionCategory : txCategories) {

                Iterator<TransactionType> types = transactionCategory.getTransactionTypesAsIterator();
                while (types.hasNext()) {
                    TransactionType transactionType = types.next();
                    long oid = transactionType.getObjectID();

                    if (alreadyHandledTransactionTypes.contains(oid)) {
                        continue;
                    }
                    alreadyHandledTransactionTypes.add(oid);
                    String typeUID = UIDManager.getUID(transactionType);
                    String typeName = transactionType.getNameAsString();
                    // Insert or update is chosen by whether the type's UID was among the preloaded
                    // rows.
                    boolean update = existingTypeIDs.containsKey(typeUID);
                    try {
                        if (update) {
                            // An UPDATE runs only when the stored name differs, but the language
                            // mapping below is refreshed either way.
                            if (!existingTypeIDs.get(typeUID).equals(typeName)) {
                                // the name has changed, so update it
                                updateStatement.setString(1, typeName);
                                updateStatement.setString(2, typeUID);
                                updateStatement.executeUpdate();
                            }
                            // After the mapping, the UID is removed from existingTypeIDs, so the
                            // rows left at the end are the ones no type matched.
                            getBuilder().updateLanguageMapping(typeUID, transactionType);
                            // still in use, so it is not stale
                            existingTypeIDs.remove(typeUID);
                        } else {
                            insertStatement.setString(1, typeUID);
                            insertStatement.setString(2, typeName);
                            // formatID is stored as the decimal string of
                            // Resources.FORMAT_CONTENT_BLUE.
                            insertStatement.setString(3,
                                    Integer.toString(Resources.FORMAT_CONTENT_BLUE));
                            insertStatement.executeUpdate();
                            getBuilder().addLanguageMappingStatementsToBatch(typeUID, transactionType);
                        }
                    } catch (SQLException ex) {
                        throw ex;
                    }

                }
            }

            // One commit covers every insert and update of this call.
            getConnection().commit();

            // remember the entries not found; they are deleted in finalizeExport
            staleTypeNames.putAll(existingTypeIDs);
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    /**
     * Returns null when no mapping was recorded for the section. Otherwise it resolves each stored
     * object ID through IdentifiableManager.current() and casts the result to TransactionType.
     */
    public Set<TransactionType> getTransactionTypes(String sectionUID) {
        Set<TransactionType> resultSet = new HashSet<TransactionType>();
        Set<Long> oids = sectionTransactionTypeIds.get(sectionUID);
        if (oids == null) {
            // no transaction types are mapped to this section
            return null;
        }
        for (Long oid : oids) {
            resultSet.add(
                    (TransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                            oid));
        }
        return resultSet;
    }

    /**
     * Deletes each remembered stale UID, with single quotes doubled inside the SQL literal, and
     * its language mapping. It then closes the statements if they were prepared and commits once;
     * staleTypeNames is not cleared.
     */
    @Override
    public void finalizeExport() throws DBExportException {
        Iterator i = staleTypeNames.keySet().iterator();
        try {
            while (i.hasNext()) {
                String typeID = (String) i.next();
                // Escape quotes so the UID cannot break out of the SQL literal.
                String deleteString = new StringBuilder("DELETE FROM ").
                        append(tableName).append(" WHERE ").append(UID).append(" = '").append(
                                typeID.replace("'", "''")).append("'").toString();
                getConnection().executeUpdate(null, deleteString);
                getBuilder().deleteLanguageMapping(typeID);
            }

            // The statements are null when handleTransactionCategories never ran, so each close is
            // guarded.
            if (insertStatement != null) {
                try {
                    insertStatement.close();
                } catch (SQLException ex) {
                    throw ex;
                }
            }

            if (updateStatement != null) {
                try {
                    updateStatement.close();
                } catch (SQLException ex) {
                    throw ex;
                }
            }
            // The deletes above become durable only with this commit.
            getConnection().commit();
        } catch (SQLException e) {
            throw new DBExportException(e);
        }


    }

}
