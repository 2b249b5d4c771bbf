/*
 * Keeps the section dimension table of an RDBMS export in step with the position models: it
 * creates the table when absent, preloads the rows already there, inserts or renames rows per
 * section, and finally deletes stale sections together with the account rows that point at them.
 * getOrCreateSectionDimension has to run first, because it prepares the insert and update
 * statements that insertSection and updateSection use. deleteRemainingSections closes those
 * statements, so it belongs at the end. sectionUIDList is shared by all these steps and is handed
 * out by getSectionUIDs. Each row change is mirrored in the builder's language mappings.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.report.export.database.dimension.SectionDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.database.modelutil.UIDManager;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;

/**
 * Implements the section dimension for RDBMS databases.
 *
 */
public class RDBMSSectionDimension extends RDBMSDimension implements SectionDimension {
    /**
     * Resolved through the builder from "LN_Dim_Section" and used in every SQL string of this
     * class.
     */
    private final String tableName;  // Dimension table.

    /**
     * Null until getOrCreateSectionDimension prepares it, and closed by closeStatements, so
     * insertSection only works between those two calls.
     */
    private JDBCPreparedStatement insertStatement; // Insert statement for new entries.

    /**
     * Same lifetime as insertStatement and used by updateSection; it only changes the name and ID
     * columns, so type, rootUID and formatID keep the values written at insert time.
     */
    private JDBCPreparedStatement updateStatement; // Update statement for existing entries.
    /**
     * Starts with every UID read at preload; updateSection and deleteRemainingSections remove
     * entries, and insertSection adds one when isFoundInDb is true. ArrayList keeps duplicates and
     * remove drops only the first match.
     */
    private List<String> sectionUIDList;

    public RDBMSSectionDimension(RDBMSExportConfig config, RDBMSExportBuilder builder) {
        super(config, builder);
        tableName = builder.getTableSQLString("LN_Dim_Section");
        sectionUIDList = new ArrayList<String>();
    }

    /**
     * Returns a map from UID to the stored display name for every row found, which callers use to
     * tell new sections from known ones.
     */
    @Override
    public Map<String, String> getOrCreateSectionDimension() throws DBExportException {
        String localVarcharSQL;
        try {
            if (!getBuilder().tableExists(tableName)) {
                // The varchar type comes from the builder so the DDL fits the target database; UID
                // and ID get 40 characters, name 255, type and formatID 20, with UID as primary
                // key.
                localVarcharSQL = getBuilder().getVarcharType();

                String createSectionDimensionString = "CREATE TABLE " + tableName + " (" + UID + " "
                        + localVarcharSQL + "(40), " + name + " " + localVarcharSQL + "(255), "
                        + ID + " " + localVarcharSQL + "(40), "
                        + type + " " + localVarcharSQL + "(20), "
                        + rootUID + " " + localVarcharSQL + "(40), "
                        + formatID + " " + localVarcharSQL + "(20), PRIMARY KEY (" + UID + "))";
                getConnection().executeUpdate(null, createSectionDimensionString);
                // Committing here makes the new table exist before the SELECT below reads from it.
                getConnection().commit();
                // the table was just created, so there is nothing to check
            }

            // Preload all existing section IDs.
            String getSectionIDsString = "SELECT " + UID + ", " + name + " FROM " + tableName;
            // Index 0 is the UID and index 1 is the name, following the column order of this
            // SELECT.
            JDBCResultSet resultSet = getConnection().executeQuery(null, getSectionIDsString);
            Map<String, String> sectionIDs = new HashMap<String, String>();

            while (resultSet.next()) {
                String uid = resultSet.getString(0);
                sectionIDs.put(uid, resultSet.getString(1));
                sectionUIDList.add(uid);
            }
            // A failure to close the result set is ignored, so data already read is still
            // returned.
            try {
                resultSet.close();
            } catch (SQLException ex) {
                // ignore
            }

            insertStatement = getConnection().prepareStatement("INSERT INTO " + tableName + " (" +
                    UID + ", " + name + ", " + ID + ", " + type + ", " +
                    rootUID + ", " + formatID + ") " +
                    "VALUES (?,?,?,?,?,?)");
            updateStatement = getConnection().prepareStatement("UPDATE " + tableName + " SET " +
                    name + " = ?," + ID + " = ?" +
                    " WHERE " + UID + " = ?");
            // Commits the work of this call once the read and the statement preparation have run.
            getConnection().commit();
            return sectionIDs;
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    /**
     * Rewrites the name and mnemonic of an existing row by UID and refreshes its language mapping;
     * parameters 1 to 3 follow the order of the placeholders in updateStatement. When stale is
     * false the UID leaves sectionUIDList, and when true it stays. No commit is issued here, so
     * the change waits for the next commit on the connection.
     */
    @Override
    public void updateSection(String sectionUID, NameData name, String mnemonic, boolean stale) throws DBExportException {
        if (!stale) {
            sectionUIDList.remove(sectionUID);
        }
        try {
            updateStatement.setString(1, DisplayDataFormatContextManager.toDisplayString(name));
            updateStatement.setString(2, mnemonic);
            updateStatement.setString(3, sectionUID);
            updateStatement.executeUpdate();
            getBuilder().updateLanguageMapping(sectionUID, name);
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    /**
     * Writes one new row; the type column is derived from the model before any SQL runs. For a
     * StatisticModel with config type Sub_Ledger the type is "Statistic", and with
     * TransactionCategory it is "TransactionCategory". Any other config type throws
     * IllegalStateException.
     */
    @Override
    public void insertSection(FinancialPositionModel sectionPositionModel, boolean isFoundInDb) throws DBExportException {
        String uid = UIDManager.getUID(sectionPositionModel);
        // Only when isFoundInDb is true does the UID join sectionUIDList here; preloaded rows were
        // already added by getOrCreateSectionDimension.
        if (isFoundInDb) {
            sectionUIDList.add(uid);
        }
        NameData sectionName = sectionPositionModel.getNameData();

        // The UID of getRoot_2 is stored in the rootUID column.
        String parentUID = UIDManager.getUID(sectionPositionModel.getRoot_2());

        String sectionType = "";
        if (sectionPositionModel instanceof StatisticModel) {
            StatisticModel statisticModel = (StatisticModel) sectionPositionModel;
            switch (statisticModel.getPersistentAssignmentStateConfig().getType()) {
                case General_Ledger:
                case Sub_Ledger:
                    sectionType = "Statistic";
                    break;
                case TransactionCategory:
                    sectionType = "TransactionCategory";
                    break;
                default:
                    throw new IllegalStateException("snh: unknown statisticmodelconfig type");
            }

        } else {
            // Class and config type must agree: a GeneralLedger whose config says Sub_Ledger is
            // not matched here or below and ends in IllegalArgumentException.
            if (sectionPositionModel instanceof GeneralLedger && ((AbstractLedger) sectionPositionModel).getPersistentAssignmentStateConfig().getType() == PositionModelType.General_Ledger) {
                sectionType = "GeneralLedger";
            } else if (sectionPositionModel instanceof SubLedger && ((AbstractLedger) sectionPositionModel).getPersistentAssignmentStateConfig().getType() == PositionModelType.Sub_Ledger) {
                sectionType = "SubLedger";
            } else {
                throw new IllegalArgumentException("unexpected financialPositionModel " + sectionPositionModel.getClass().getName());
            }
        }

        try {
            insertStatement.setString(1, uid);
            insertStatement.setString(2, DisplayDataFormatContextManager.toDisplayString(sectionName));
            insertStatement.setString(3, sectionPositionModel.getMnemonic());
            insertStatement.setString(4, sectionType);
            insertStatement.setString(5, parentUID);
            // formatID is stored as the decimal string of Resources.FORMAT_CONTENT_BLUE.
            insertStatement.setString(6, Integer.toString(Resources.FORMAT_CONTENT_BLUE));

            insertStatement.executeUpdate();
            // Each insert is committed on its own before its language mapping statements are added
            // to the builder's batch.
            getConnection().commit();
            getBuilder().addLanguageMappingStatementsToBatch(uid, sectionName);
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    /**
     * Treats every key of the map as a stale section UID. For each one it deletes the row and its
     * language mapping, and, when the account table exists, the mappings of that section's
     * accounts and then the account rows. It then clears the caller's map and closes both prepared
     * statements, so insertSection and updateSection cannot run again without a new
     * getOrCreateSectionDimension.
     */
    @Override
    public void deleteRemainingSections(Map<String, String> partiallyKnownSections) throws DBExportException {
        // The account table name comes from getSQLString, and its existence is checked once before
        // the loop rather than per section.
        String accountDimensionTableName = getBuilder().getSQLString("LN_Dim_Account");
        Iterator i = partiallyKnownSections.keySet().iterator();
        boolean accountTableExists = getBuilder().tableExists(accountDimensionTableName);
        try {
            while (i.hasNext()) {
                String staleSectionUID = (String) i.next();
                sectionUIDList.remove(staleSectionUID);
                // Escape quotes so the UID cannot break out of the SQL literal.
                String quotedSectionUID = staleSectionUID.replace("'", "''");
                // We only remove the concrete section but not any subsections which
                // still have links below this position model.
                String deleteSectionString = new StringBuilder("DELETE FROM ").
                        append(tableName).append(" WHERE ").append(UID).append(" = '").append(quotedSectionUID).append(
                                "'").toString();
                getConnection().executeUpdate(null, deleteSectionString);
                getBuilder().deleteLanguageMapping(staleSectionUID);
                // Delete stale accounts belonging to this section as well.
                if (accountTableExists) {
                    // delete account language mappings, move this to the RDBMSAccountDimension...
                    String getAccountUidsBelongingToTheStaleSection = "SELECT " + UID + " FROM " +
                            accountDimensionTableName + " WHERE " + sectionUID + " = '" +
                            quotedSectionUID + "'";
                    // The account UIDs are read before the account rows are deleted, since their
                    // language mappings can only be found while the rows still exist.
                    JDBCResultSet resultSet = getConnection().executeQuery(null, getAccountUidsBelongingToTheStaleSection);
                    try {
                        while (resultSet.next()) {
                            getBuilder().deleteLanguageMapping(resultSet.getString(0));
                        }
                    } catch (SQLException ex) {
                        throw ex;
                    } finally {
                        // Closes the statement behind the result set and then the result set
                        // itself, even when reading failed.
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

                    String deleteAccountString = new StringBuilder("DELETE FROM ").
                            append(accountDimensionTableName).append(" WHERE ").append(sectionUID).
                            append(" = '").append(quotedSectionUID).append("'").toString();
                    getConnection().executeUpdate(null, deleteAccountString);
                }
            }
            // Clearing the map empties the caller's own object, not a copy.
            partiallyKnownSections.clear(); // remove references

            // The deletes in this loop are committed by the commit inside closeStatements.
            closeStatements();
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    /**
     * Both statements must have been prepared by getOrCreateSectionDimension; after closing them,
     * it commits every pending change on the connection.
     */
    private void closeStatements() throws SQLException {
        insertStatement.close();
        updateStatement.close();
        getConnection().commit();
    }

    /**
     * Returns the live list, so later calls to this class change what the caller sees.
     */
    @Override
    public List<String> getSectionUIDs() {
        return sectionUIDList;
    }
}
