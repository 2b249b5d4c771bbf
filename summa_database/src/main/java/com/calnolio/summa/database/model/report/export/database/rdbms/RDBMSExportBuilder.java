package com.calnolio.summa.database.model.report.export.database.rdbms;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.jdbc.JDBCConnection;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.OracleJDBCConnection;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributeModel;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.etl.fsa.ImportExportLockingManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.PositionAccount;
import com.calnolio.summa.database.model.account.TechnicalAccountNameConfig;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.report.export.database.AbstractDBExportBuilder;
import com.calnolio.summa.database.model.report.export.database.dimension.AccountDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.AdjustmentLevelDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.ConsolidationUnitDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.CurrencyDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.DataLevelDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.FormatDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.LanguageDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.PeriodDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.RateDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.SectionDimension;
import com.calnolio.summa.database.model.report.export.database.dimension.TransactionTypeDimension;
import com.calnolio.summa.database.model.report.export.database.mapping.ConsolidationUnitCurrencyMapping;
import com.calnolio.summa.database.model.report.export.database.mapping.DataLevelPeriodMapping;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSAccountDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSAdjustmentLevelDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSConsolidationUnitDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSCurrencyDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSDataLevelDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSFormatDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSLanguageDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSPeriodDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSRateDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSSectionDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.dimension.RDBMSTransactionTypeDimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.mapping.RDBMSConsolidationUnitCurrencyMapping;
import com.calnolio.summa.database.model.report.export.database.rdbms.mapping.RDBMSDataLevelPeriodMapping;
import com.calnolio.summa.database.model.report.export.database.rdbms.value.RDBMSAccountValue;
import com.calnolio.summa.database.model.report.export.database.rdbms.value.RDBMSCurrencyConversionRate;
import com.calnolio.summa.database.model.report.export.database.value.AccountValue;
import com.calnolio.summa.database.model.report.export.database.value.CurrencyConversionRate;
import com.calnolio.summa.database.modelutil.UIDManager;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.UUID;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.point.DateTime;
import ln.base_locale.BaseLocaleManager;
import ln.base_log.Logger;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Export builder that writes the report dimensions, mappings and values into a relational database
 * over JDBC. An import/export lock on the connection URL is held from openConnection until
 * closeConnection. Language dependent names go into a mapping table keyed by (UID, LanguageUID). A
 * meta info table stores the model key, so one target database only ever receives one model.
 */
public class RDBMSExportBuilder extends AbstractDBExportBuilder<String, String> {

    /**
     * The name of the table that contains the mapping between Technical IDs and the corresponding language dependent names.
     */
    private static final String mappingTableName = "LN_Mapping_UID_Language_Name";
    /**
     * The name of the table that contains meta information about the database
     */
    private static final String metaInfoTableName = "LN_MetaInfo";

    /**
     * The maximum number of lines in one JDBC statement.
     */
    public static final int BATCH_SIZE = 3000;

    /**
     * The connection to the RDBMS.
     */
    private JDBCConnection connection;

    /**
     * The URL of the connection.
     */
    private String url;

    /**
     * The ID of the current user session.
     */
    private String sessionId;

    /**
     * The ID of the locking.
     */
    private UUID lockId;

    /**
     * Prepared statement to add new language mappings.
     */
    private JDBCPreparedStatement insertStatement;

    /**
     * Prepared statement to update new language mappings.
     */
    private JDBCPreparedStatement updateStatement;

    /**
     * Prepared statement to delete language mappings.
     */
    private JDBCPreparedStatement deleteStatement;

    /**
     * The current number of entries in the batch for the prepared statement to add mappings.
     */
    private int insertBatchCount = 0;
    /**
     * The current number of entries in the batch for the prepared statement to update mappings.
     */
    private int updateBatchCount = 0;

    /**
     * A flag to indicate whether the tool is performing a database clean-up.
     */
    private boolean cleaning;

    /**
     * The corresponding data type of BOOLEAN values in the RDBMS.
     */
    private String booleanType = "BIT";

    /**
     * The corresponding data type of STRING values in the RDBMS.
     */
    private String varcharType = "VARCHAR";

    /**
     * The corresponding data type of NUMBER values in the RDBMS.
     */
    private String doubleType = "FLOAT";

    /**
     * The corresponding data type of INTEGER values in the RDBMS.
     */
    private String integerType = "INTEGER";

    /**
     * Flag to determine if the connections supports batch updates.
     */
    private boolean batchSupported = true;

    /**
     * Constructor.
     *
     * @param id       The ID of the export configuration.
     * @param reporter The report executor that performs the export.
     */
    public RDBMSExportBuilder(long id, ReportExecutor reporter) {
        super(id, reporter);
    }

    /**
     * Gets the connection.
     *
     * @return The connection.
     */
    public JDBCConnection getConnection() {
        return this.connection;
    }

    /**
     * Gets the export config.
     *
     * @return The export config.
     */
    public RDBMSExportConfig getConfig() {
        // Assumes the builder was configured with an RDBMSExportConfig, so any other config type
        // fails with a ClassCastException here.
        return (RDBMSExportConfig) config;
    }

    /**
     * Adds language mapping statements for every attribute assigned to the dimension of the specified attributable to the batch
     *
     * @param uid         The UID of the object, the mapping is created for.
     * @param attributable The attributable.
     * @throws SQLException if the mapping cannot be added to the table.
     */
    public void addLanguageMappingStatementsToBatch(String uid, Attributable attributable) throws SQLException {
        // Unchecked cast: every attribute of the dimension is treated as a PersistentAttribute. An
        // element of another type fails inside the loop.
        for (PersistentAttribute attribute : (List<PersistentAttribute>) (List) ModelRoot.current().getAttributeModel()
                .getAllAttributesAssignedToAttributableDimension(attributable.getAttributableDimensionType())) {
            addLanguageMappingStatementsToBatch(uid, attribute, attributable);
        }
    }

    /**
     * Adds a language mapping statement for the specified attributable and the specified attribute to the batch
     *
     * @param uid         The UID of the object, the mapping is created for.
     * @param attribute    The attribute.
     * @param attributable The attributable.
     * @throws SQLException if the mapping cannot be added to the table.
     */
    public void addLanguageMappingStatementsToBatch(String uid, PersistentAttribute attribute, Attributable attributable)
            throws SQLException {

        // Get the current attribute value model.
        AttributeValueModel attributeValueModel = ModelRoot.current().getAttributeValueModel();

        // Only model-locale attributes produce a mapping row. Any other attribute is skipped
        // without effect.
        if (attribute.isModelLocale()) {
            String languageUid = UIDManager.getUID(attribute);
            String name = resolveAttributeName(attributable, attribute, attributeValueModel);
            addMappingToBatch(uid, languageUid, name);
        }
    }

    public void addLanguageMappingStatementsToBatch(String uid, @NotNull NameData nameData) throws SQLException {

        // Adds one row per choosable UI locale, each named by translating the name data for that
        // locale.
        for (UILocale locale : UILocale.getChoosableUILocales()) {
            String languageUid = UIDManager.getUID(locale);
            String name = ModelLocaleManager.getInstance().translateToString(UIDManager.getIdentifiableThrowRuntimeException(uid).getObjectID(), nameData, locale);

            addMappingToBatch(uid, languageUid, name);
        }
    }

    /**
     * Adds a language mapping statement for the specified locale and name data to the batch
     *
     * @param uid         The UID of the object, the mapping is created for.
     * @param languageUid The UID of the language.
     * @param locale      The locale to translate the name into.
     * @param nameData    The name data.
     * @throws SQLException if the mapping cannot be added to the table.
     */
    public void addLanguageMappingStatementsToBatch(String uid, String languageUid, UILocale locale, NameData nameData)
            throws SQLException {
        String name = ModelLocaleManager.getInstance().translateToString(UIDManager.getIdentifiableThrowRuntimeException(uid).getObjectID(), nameData, locale);

        addMappingToBatch(uid, languageUid, name);
    }

    /**
     * Updates the mapping for modelLocales of the specified attributable
     *
     * @param uid         The UID of the object the updated mapping is used for
     * @param attributable The attributable.
     * @throws SQLException if the mapping cannot be added to the table
     */
    public void updateLanguageMapping(String uid, Attributable attributable) throws SQLException {
        // Does nothing if the mapping table does not exist.
        if (!tableExists(getTableSQLString(mappingTableName))) {
            return;
        }

        // Get the models.
        AttributeModel attributeModel = ModelRoot.current().getAttributeModel();
        AttributeValueModel attributeValueModel = ModelRoot.current().getAttributeValueModel();
        // Same unchecked cast as in addLanguageMappingStatementsToBatch. Non-model-locale
        // attributes are skipped below.
        List<PersistentAttribute> modelLocales = (List<PersistentAttribute>) (List) attributeModel.getAllAttributesAssignedToAttributableDimension(attributable.getAttributableDimensionType());
        for (PersistentAttribute persistentAttribute : modelLocales) {
            if (!persistentAttribute.isModelLocale()) {
                continue;
            }
            String languageUid = UIDManager.getUID(persistentAttribute);
            String query = "SELECT %NAME% " +
                    "FROM %TABLE% WHERE %UID% = '%UID_VALUE%' AND %LANGUAGEUID% = '%LANGUAGEUID_VALUE%'";

            query = query.replace("%TABLE%", getTableSQLString(mappingTableName));
            query = query.replace("%NAME%", getSQLString("Name"));
            query = query.replace("%UID%", getSQLString("UID"));
            query = query.replace("%UID_VALUE%", escapeLiteral(uid));
            query = query.replace("%LANGUAGEUID%", getSQLString("LanguageUID"));
            query = query.replace("%LANGUAGEUID_VALUE%", escapeLiteral(languageUid));

            // Identifiers come from getSQLString and the values are single-quote escaped, because
            // this lookup is built as text rather than as a prepared statement.
            JDBCResultSet result = this.connection.executeQuery(null, query);

            // No stored row for this UID and language means the name is queued for insert.
            // Otherwise it is queued for update only if the stored name differs.
            try {
                if (!result.next()) {
                    addLanguageMappingStatementsToBatch(uid, persistentAttribute, attributable);
                } else {
                    String name = resolveAttributeName(attributable, persistentAttribute, attributeValueModel);
                    updateMappingInBatch(uid, languageUid, result, name);
                }
            } finally {
                result.close();
            }
        }
    }

    /**
     * Updates the mapping for all choosable UI locales of the specified name data
     *
     * @param uid         The UID of the object the updated mapping is used for
     * @param nameData The nameData objekt.
     * @throws SQLException if the mapping cannot be added to the table
     */
    public void updateLanguageMapping(String uid, NameData nameData) throws SQLException {
        // Does nothing if the mapping table does not exist.
        if (!tableExists(getTableSQLString(mappingTableName))) {
            return;
        }

        for (UILocale locale : UILocale.getChoosableUILocales()) {
            String languageUid = UIDManager.getUID(locale);
            String query = "SELECT %NAME% " +
                    "FROM %TABLE% WHERE %UID% = '%UID_VALUE%' AND %LANGUAGEUID% = '%LANGUAGEUID_VALUE%'";

            query = query.replace("%TABLE%", getTableSQLString(mappingTableName));
            query = query.replace("%NAME%", getSQLString("Name"));
            query = query.replace("%UID%", getSQLString("UID"));
            query = query.replace("%UID_VALUE%", escapeLiteral(uid));
            query = query.replace("%LANGUAGEUID%", getSQLString("LanguageUID"));
            query = query.replace("%LANGUAGEUID_VALUE%", escapeLiteral(languageUid));

            JDBCResultSet result = this.connection.executeQuery(null, query);

            // Same insert-or-update choice as the attributable variant, repeated once per
            // choosable UI locale.
            if (!result.next()) {
                addLanguageMappingStatementsToBatch(uid, languageUid, locale, nameData);
            } else {
                String name = ModelLocaleManager.getInstance().translateToString(UIDManager.getIdentifiableThrowRuntimeException(uid).getObjectID(), nameData, locale);
                updateMappingInBatch(uid, languageUid, result, name);
            }
            result.close();
        }
    }

    /**
     * Deletes the mapping with the specified uid
     *
     * @param uid The UID whos mapping should be deleted.
     * @throws SQLException if the mapping could not be delted
     */
    public void deleteLanguageMapping(String uid) throws SQLException {
        // Executed immediately rather than batched. With auto-commit off, the delete only becomes
        // durable at the next commit.
        this.deleteStatement.setString(1, uid);
        this.deleteStatement.executeUpdate();
    }

    /**
     * Checks if a table with a given name exists in the current database.
     *
     * @param name The table name to check.
     * @return True, if the table exists, otherwise false.
     */
    public boolean tableExists(String name) {
        // Unless cleaning, try to drop the table; if this succeeds, the table no longer exists.
        if (!cleaning) {
            try {
                connection.executeUpdate(null, "DROP TABLE " + name);
                connection.commit();
                return false;
            } catch (SQLException e) {
                // If the table does not exist, drop table will expectedly fail.
            }
        }

        // If the table is not removed (i.e., we ommited the DROP statement) yet, check if the table exists.
        try {
            // WHERE 1=0 returns no rows but still fails when the table is missing, so success
            // alone proves the table exists.
            JDBCResultSet resultSet = connection.executeQuery(null, "SELECT * FROM " + name + " WHERE 1=0");
            resultSet.close();
            // Ends the transaction opened by the probe, since auto-commit is off.
            connection.commit();

            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Gets the corresponding SQL table name string.
     *
     * @param name The table name to modify.
     * @return The corresponding SQL table name string.
     */
    public String getTableSQLString(String name) {
        // For Oracle the table name is converted to uppercase.
        if (connection instanceof OracleJDBCConnection) {
            // Only the table name is uppercased for Oracle, for example LN_MetaInfo becomes
            // LN_METAINFO. Column names pass through getSQLString unchanged.
            return getSQLString(name.toUpperCase());
        }

        return getSQLString(name);
    }

    /**
     * Gets the corresponding SQL string.
     *
     * @param name The string to modify.
     * @return The corresponding SQL string.
     */
    public String getSQLString(String name) {
        return connection.getSQLString(name);
    }

    /**
     * Get the corresponding column data type of BOOLEAN values in the RDBMS.
     *
     * @return The corresponding column data type of BOOLEAN values in the RDBMS.
     */
    public String getBooleanType() {
        return booleanType;
    }

    /**
     * Get the corresponding column data type of STRING values in the RDBMS.
     *
     * @return The corresponding column data type of STRING values in the RDBMS.
     */
    public String getVarcharType() {
        return varcharType;
    }

    /**
     * Get the corresponding column data type of NUMBER values in the RDBMS.
     *
     * @return The corresponding column data type of NUMBER values in the RDBMS.
     */
    public String getDoubleType() {
        return doubleType;
    }

    /**
     * Get the corresponding column data type of INTEGER values in the RDBMS.
     *
     * @return The corresponding column data type of INTEGER values in the RDBMS.
     */
    public String getIntegerType() {
        return integerType;
    }

    public boolean supportsBatchUpdates() {
        return batchSupported;
    }


    // *** Methods below this line are overridden methods of the AbstractDBExportBuilder. ***

    // Builder methods.

    @Override
    protected boolean openConnection() {
        // Obtain config.
        JDBCDatabaseConfig dbConfig = getConfig().createDatabaseConfig();

        // Determine the session ID.
        sessionId = SessionManager.isThreadRegistered() ?
                SessionManager.currentSession().getSessionID() :
                "nonUserSession" + Long.toString(System.currentTimeMillis());

        // Set DB URL.
        url = dbConfig.getUrl();

        // Create and establish the connection.
        connection = dbConfig.createConnection();
        try {
            // Acquire the exclusive lock.
            lockId = ImportExportLockingManager.getInstance().acquireLock(url, sessionId);

            // Open connection.
            connection.open();
            // Auto-commit is off, so every write in this class, including deleteLanguageMapping,
            // only becomes durable on an explicit commit.
            connection.setAutoCommit(false);
            // Needs the open connection, because the type names and batch support come from the
            // driver. Until this runs, the field defaults (BIT, VARCHAR, FLOAT, INTEGER, batch
            // supported) apply.
            loadTypeNames();
        } catch (SQLException e) {
            Logger.fatal(e);
            // Releases the lock that may already have been acquired and closes the partly opened
            // connection before reporting failure.
            closeConnection();
            return false;
        }

        return true;
    }

    @Override
    protected void prepareExport() throws DBExportException {
        // Create the language mapping table if it does not exist yet.
        try {
            // The mapping table has UID and LanguageUID as its primary key. Inserting the same
            // pair twice therefore fails, which is why the update methods look up the row before
            // choosing insert or update.
            if (!tableExists(getTableSQLString(mappingTableName))) {
                // Start the construction of the DDL statement.
                StringBuilder ddl = new StringBuilder();
                ddl.append("CREATE TABLE ").append(getTableSQLString(mappingTableName)).append(" (")
                        // UID
                        .append(getSQLString("UID")).append(" ").append(varcharType).append("(40), ")
                        // LanguageUID
                        .append(getSQLString("LanguageUID")).append(" ").append(varcharType).append("(40), ")
                        // Name
                        .append(getSQLString("Name")).append(" ").append(varcharType).append("(255), ")
                        // Primary key
                        .append("PRIMARY KEY (").append(getSQLString("UID")).append(", ").append(getSQLString("LanguageUID")).append(")");
                // Close the DDL statement.
                ddl.append(")");

                // Execute the DDL statement.
                connection.executeUpdate(null, ddl.toString());
            }

            // Formulate the insert statement for the language mapping table.
            StringBuilder insert = new StringBuilder();
            insert.append("INSERT INTO ").append(getTableSQLString(mappingTableName))
                    .append(" (").append(getSQLString("UID")).append(", ").append(getSQLString("LanguageUID")).append(", ").append(getSQLString("Name")).append(")")
                    .append(" VALUES (?,?,?)");

            // Create insert prepared statement.
            insertStatement = connection.prepareStatement(insert.toString());

            // Formulate the update statement for the language mapping table.
            StringBuilder update = new StringBuilder();
            update.append("UPDATE ").append(getTableSQLString(mappingTableName))
                    .append(" SET ").append(getSQLString("Name")).append(" = ?").append(" WHERE ").append(getSQLString("UID")).append(" = ?").append(" AND ").append(getSQLString("LanguageUID")).append(" = ?");

            // Create update prepared statement.
            updateStatement = connection.prepareStatement(update.toString());

            // Formulate the delete statement for the language mapping table.
            StringBuilder delete = new StringBuilder();
            delete.append("DELETE FROM ").append(getTableSQLString(mappingTableName))
                    .append(" WHERE ").append(getSQLString("UID")).append(" = ?");

            // Create delete prepared statement.
            deleteStatement = connection.prepareStatement(delete.toString());

            // Commit.
            connection.commit();
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    @Override
    protected void cleanDatabase() throws DBExportException {
        // While this flag is set, tableExists only probes and never drops. It is reset only on the
        // early return below, so after a successful cleanup later existence checks in this builder
        // also leave tables in place.
        cleaning = true;

        try {
            // If the meta info table does not exist, we simply skip the cleaning part.
            if (!tableExists(getTableSQLString(metaInfoTableName))) {
                // Without a meta info table there is nothing to compare or update, so the flag is
                // restored before returning.
                cleaning = false;
                return;
            }

            // Otherwise, obtain the model key of the target database
            StringBuilder selectModelKeyQuery = new StringBuilder();

            selectModelKeyQuery.append("SELECT ").append(getSQLString("ModelKey")).append(" FROM ").append(getTableSQLString(metaInfoTableName));

            // Create the result set.
            JDBCResultSet resultSet = connection.executeQuery(null, selectModelKeyQuery.toString());

            // Obtain the current date formatted according to the data format context.
            String currentDate = DateTime.now().format(BaseLocaleManager.getDataFormatContext())
                    .stringValue();

            // No row means the target has never received a model. The current model key is then
            // claimed with a first row.
            if (resultSet.next()) {
                // If the model key is available, we check if it is the same as the model key of the database to be
                // loaded.

                String modelKeyDB = resultSet.getString(0);

                // Refuses to export into a database whose meta info table already holds a
                // different model key. The exception carries the stored key so the conflicting
                // database can be identified.
                if (!modelKeyDB.equals(reportExecutor.getModelKey().toString())) {
                    try {
                        resultSet.getStatement().close();
                        resultSet.close();
                    } catch (SQLException e) {
                        // Ignored.
                    }
                    throw new DBExportException((Data) Text.valueOf("In der Ziel-Datenbank ist bereits eine andere LN Datenbank (" + modelKeyDB + ") gespeichert!"));
                }

                // Update the db meta info table and set the new last export user and export date.
                StringBuilder updateUserQuery = new StringBuilder();

                // Records who ran this export against the matching model key row.
                updateUserQuery.append("UPDATE ").append(getTableSQLString(metaInfoTableName)).append(" SET ").append(getSQLString("LastExportUser"))
                        .append(" = '").append(escapeLiteral(reportExecutor.getExecutorIdentifier())).append("' WHERE ")
                        .append(getSQLString("ModelKey")).append(" LIKE '").append(escapeLiteral(modelKeyDB)).append("'");

                connection.executeUpdate(null, updateUserQuery.toString());

                StringBuilder updateDateQuery = new StringBuilder();

                updateDateQuery.append("UPDATE ").append(getTableSQLString(metaInfoTableName)).append(" SET ").append(getSQLString("LastExportDate"))
                        .append(" = '").append(currentDate).append("' WHERE ")
                        .append(getSQLString("ModelKey")).append(" LIKE '").append(escapeLiteral(modelKeyDB)).append("'");

                connection.executeUpdate(null, updateDateQuery.toString());
            } else {
                // The database has no model key --> This is supposed to be an empty database.

                // Update the db meta info table and set the new model key, last export user and export date.
                StringBuilder updateQuery = new StringBuilder();

                updateQuery.append("INSERT INTO ").append(getTableSQLString(metaInfoTableName)).append(" (")
                        .append(getSQLString("LastExportUser")).append(", ").append(getSQLString("LastExportDate")).append(", ").append(getSQLString("ModelKey"))
                        .append(") VALUES ('").append(escapeLiteral(reportExecutor.getExecutorIdentifier())).append("', '").append(currentDate).append("', '")
                        .append(escapeLiteral(reportExecutor.getModelKey().toString())).append("')");

                connection.executeUpdate(null, updateQuery.toString());

            }

            // The statement is closed first, and a failure when closing the result set afterwards
            // is ignored.
            resultSet.getStatement().close();
            try {
                resultSet.close();
            } catch (SQLException e) {
                // Ignored.
            }

            // Commit.
            connection.commit();
        } catch (SQLException e) {
            throw new DBExportException(e);
        }

    }

    @Override
    protected void finalizeExport() throws DBExportException {
        // Create the meta info table if it does not exist yet and insert the needed meta info data.
        try {
            // The table is only created and filled when it is absent. When it already existed and
            // survived the check, cleanDatabase has already written this export's user and date.
            if (!tableExists(getTableSQLString(metaInfoTableName))) {
                // Start the construction of the DDL statement.
                StringBuilder ddl = new StringBuilder();
                ddl.append("CREATE TABLE ").append(getTableSQLString(metaInfoTableName)).append(" (");

                // Last export user
                ddl.append(getSQLString("LastExportUser")).append(" ").append(varcharType).append("(255), ");

                // Last export date
                ddl.append(getSQLString("LastExportDate")).append(" ").append(varcharType).append("(255), ");

                // Model key
                ddl.append(getSQLString("ModelKey")).append(" ").append(varcharType).append("(255), ");

                // Primary key
                ddl.append("PRIMARY KEY (").append(getSQLString("LastExportUser")).append(", ").append(getSQLString("LastExportDate")).append(", ").append(getSQLString("ModelKey")).append(")");

                // Close the DDL statement.
                ddl.append(")");

                // Execute the DDL statement.
                connection.executeUpdate(null, ddl.toString());

                // Update the db meta info table and set the new model key, last export user and export date.
                StringBuilder updateQuery = new StringBuilder();

                updateQuery.append("INSERT INTO ").append(getTableSQLString(metaInfoTableName)).append(" (")
                        .append(getSQLString("LastExportUser")).append(", ").append(getSQLString("LastExportDate")).append(", ").append(getSQLString("ModelKey"))
                        .append(") VALUES ('").append(escapeLiteral(reportExecutor.getExecutorIdentifier())).append("', '").append(DateTime.now().format(BaseLocaleManager.getDataFormatContext()).stringValue()).append("', '")
                        .append(escapeLiteral(reportExecutor.getModelKey().toString())).append("')");

                // The first row of a newly created meta info table stores the exporting user, the
                // current date and the model key.
                connection.executeUpdate(null, updateQuery.toString());

                // Commit.
                connection.commit();
            }
        } catch (SQLException e) {
            throw new DBExportException(e);
        }

    }

    @Override
    protected void clear() throws DBExportException {
        // Clear entries in batches.
        try {
            try {
                // Execute the pending language mapping batches.
                if (supportsBatchUpdates()) {
                    // Sends rows still queued below the batch threshold before the final commit.
                    // Without batch support every row was already written.
                    insertStatement.executeBatch();
                    updateStatement.executeBatch();
                }
                connection.commit();
            } finally {
                updateStatement.close();
                insertStatement.close();
                deleteStatement.close();
            }
        } catch (SQLException e) {
            throw new DBExportException(e);
        }
    }

    @Override
    protected void closeConnection() {
        // Release lock
        if (url != null) {
            ImportExportLockingManager.getInstance().releaseLock(url, sessionId, lockId);
        }

        // Close connection.
        connection.close();
    }

    @Override
    protected SectionDimension getSectionDimension() {
        return new RDBMSSectionDimension(getConfig(), this);
    }

    @Override
    public AccountDimension getAccountDimension() {
        // A missing field is not filled in here, so each call returns a new dimension until the
        // field is assigned elsewhere. The other dimension getters behave the same way.
        if (accountDimension == null) {
            return new RDBMSAccountDimension(getConfig(), this);
        }

        return accountDimension;
    }

    @Override
    public RateDimension getRateDimension() {
        if (rateDimension == null) {
            return new RDBMSRateDimension(getConfig(), this);
        }

        return rateDimension;
    }

    @Override
    public ConsolidationUnitDimension getConsolidationUnitDimension() {
        if (consolidationUnitDimension == null) {
            return new RDBMSConsolidationUnitDimension(getConfig(), this);
        }

        return consolidationUnitDimension;
    }

    @Override
    public AdjustmentLevelDimension getAdjustmentLevelDimension() {
        if (adjustmentLevelDimension == null) {
            return new RDBMSAdjustmentLevelDimension(getConfig(), this);
        }

        return adjustmentLevelDimension;
    }

    @Override
    public DataLevelDimension getDataLevelDimension() {
        if (dataLevelDimension == null) {
            return new RDBMSDataLevelDimension(getConfig(), this);
        }

        return dataLevelDimension;
    }

    @Override
    public CurrencyDimension getCurrencyDimension() {
        if (currencyDimension == null) {
            return new RDBMSCurrencyDimension(getConfig(), this);
        }

        return currencyDimension;
    }

    @Override
    public PeriodDimension<String, String> getPeriodDimension() {
        if (periodDimension == null) {
            return new RDBMSPeriodDimension(getConfig(), this);
        }

        return periodDimension;
    }

    @Override
    public TransactionTypeDimension getTransactionTypeDimension() {
        if (transactionTypeDimension == null) {
            return new RDBMSTransactionTypeDimension(getConfig(), this);
        }

        return transactionTypeDimension;
    }

    @Override
    protected LanguageDimension getLanguageDimension() {
        return new RDBMSLanguageDimension(getConfig(), this);
    }

    @Override
    protected FormatDimension getFormatDimension() {
        return new RDBMSFormatDimension(getConfig(), this);
    }

    // Abstract methods.

    @Override
    protected ConsolidationUnitCurrencyMapping getConsolidationUnitCurrencyMapping() {
        return new RDBMSConsolidationUnitCurrencyMapping(this);
    }

    @Override
    protected DataLevelPeriodMapping getDataLevelPeriodMapping() {
        return new RDBMSDataLevelPeriodMapping(this);
    }

    @Override
    protected AccountValue getAccountValue() {
        return new RDBMSAccountValue(this);
    }

    @Override
    protected CurrencyConversionRate getCurrencyConversionRate() {
        return new RDBMSCurrencyConversionRate(this);
    }


    // Private helper methods.

    /**
     * Escapes single quotes so the value can be placed inside an SQL string literal.
     *
     * @param value The value to escape.
     * @return The escaped string representation of the value.
     */
    private static String escapeLiteral(Object value) {
        // Doubles single quotes, for example O'Brien becomes O''Brien, so the value can sit inside
        // a quoted SQL literal. A null value becomes the text "null", as String.valueOf does.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Adds a language mapping to the insert batch, or inserts it directly if batch updates are not supported.
     * The batch is executed once it exceeds the batch size.
     *
     * @param uid  The UID of the object
     * @param languageUid  The uid of the language
     * @param name The name of the object depending on the language.
     * @throws SQLException if the insert fails
     */
    private void addMappingToBatch(String uid, String languageUid, String name) throws SQLException {
        insertStatement.setString(1, uid);
        insertStatement.setString(2, languageUid);
        insertStatement.setString(3, name);

        // Same fallback as in updateMappingInBatch: without batch support each insert is executed
        // and committed right away.
        if (this.supportsBatchUpdates()) {
            this.insertBatchCount++;
            insertStatement.addBatch();
            // The counter is compared with greater-than, so with BATCH_SIZE 3000 the first flush
            // happens on the 3001st added row. The counter then restarts at 0. Rows left over
            // below that size are sent by clear().
            if (this.insertBatchCount > BATCH_SIZE) {
                insertStatement.executeBatch();
                connection.commit();
                this.insertBatchCount = 0;
            }
        } else {
            insertStatement.executeUpdate();
            connection.commit();
        }
    }

    /**
     * Updates the name of the specified mapping if it has changed.
     *
     * @param uid  The UID of the object
     * @param language The uid of the language
     * @param result   The resultset of attribute mapping.
     * @param name The name of the object depending on the language.
     * @throws SQLException if the update fails
     */
    private void updateMappingInBatch(String uid, String language, JDBCResultSet result, String name) throws SQLException {
        // Nothing to do if the name is unchanged.
        if (result.getString(0).equals(name)) {
            return;
        }
        updateStatement.setString(1, name);
        updateStatement.setString(2, uid);
        updateStatement.setString(3, language);

        // Without driver batch support each row is executed and committed at once, so a failure
        // only loses that single row.
        if (this.supportsBatchUpdates()) {
            this.updateBatchCount++;
            updateStatement.addBatch();
            // Same threshold as the insert batch: the flush and commit come on the 3001st queued
            // update, and the counter then restarts at 0.
            if (this.updateBatchCount > BATCH_SIZE) {
                updateStatement.executeBatch();
                connection.commit();
                this.updateBatchCount = 0;
            }
        } else {
            updateStatement.executeUpdate();
            connection.commit();
        }
    }

    /**
     * Loads the type names from database.
     */
    private void loadTypeNames() throws SQLException {
        try {
            // Each column type falls back to an alternative JDBC type when the driver rejects the
            // preferred one: VARCHAR to NVARCHAR, DOUBLE to FLOAT, and BIT to BOOLEAN to INTEGER.
            varcharType = getConnection().toLocalTypeName(Types.VARCHAR);
        } catch (IllegalArgumentException e) {
            varcharType = getConnection().toLocalTypeName(Types.NVARCHAR);
        }
        try {
            doubleType = getConnection().toLocalTypeName(Types.DOUBLE);
        } catch (IllegalArgumentException e) {
            doubleType = getConnection().toLocalTypeName(Types.FLOAT);
        }
        integerType = getConnection().toLocalTypeName(Types.INTEGER);
        try {
            booleanType = getConnection().toLocalTypeName(Types.BIT);
        } catch (IllegalArgumentException e) {
            try {
                booleanType = getConnection().toLocalTypeName(Types.BOOLEAN);
            } catch (IllegalArgumentException e1) {
                booleanType = getConnection().toLocalTypeName(Types.INTEGER);
            }
        }
        // Decides for the whole export whether the mapping rows are batched or written one at a
        // time.
        batchSupported = getConnection().getMetaData().supportsBatchUpdates();
    }

    /**
     * Determines the name of the attributable for the language of the given attribute. For position accounts and
     * currency difference accounts the name is built from a technical account name template, otherwise the attribute
     * value or, if missing, the name of the attributable is used.
     *
     * @param attributable        The attributable.
     * @param persistentAttribute The attribute.
     * @param attributeValueModel The attribute value model.
     * @return A String containing the name of the attributable
     */
    private String resolveAttributeName(Attributable attributable, PersistentAttribute persistentAttribute, AttributeValueModel attributeValueModel) {
        String value = null;
        // Position accounts and currency difference accounts get names built from a template. All
        // others use the attribute value, or the plain name when no value is set.
        if (attributable instanceof PositionAccount) {
            value = resolvePositionAccountName((PositionAccount) attributable, persistentAttribute, attributeValueModel);
        } else if (attributable instanceof BookableAccount && ((BookableAccount) attributable).isCurrencyDifferenceAccount()) {
            value = resolveBookableAccountName((BookableAccount) attributable, persistentAttribute, attributeValueModel);
        } else {
            value = (String) attributeValueModel.getAttributeValue(attributable, persistentAttribute.getKey());
            if (value == null) {
                value = attributable.getNameAsString();
            }
        }

        return value;
    }

    /**
     * Determines the name of the BookableAccount for the given attribute using the template provided in the currency difference
     * account config, filled with the name of the currency difference master account.
     *
     * @param currencyDifference  The currency difference account.
     * @param persistentAttribute The attribute.
     * @param attributeValueModel The attribute value model.
     * @return A String containing the name of the currency difference account
     */
    private String resolveBookableAccountName(BookableAccount currencyDifference, PersistentAttribute persistentAttribute, AttributeValueModel attributeValueModel) {
        TechnicalAccountNameConfig config = (TechnicalAccountNameConfig) IdentifiableManager.current().getIdentifiableThrowRuntimeException(3905L);
        // A template value set for this attribute's language takes precedence over the config's
        // own name.
        String template = (String) attributeValueModel.getAttributeValue(config, persistentAttribute.getKey());
        if (template == null) {
            template = config.getNameAsString();
        }

        // Get parent account value.
        Account masterAccount = currencyDifference.getCurrencyDifferenceMasterAccount();
        String parentValue = (String) attributeValueModel.getAttributeValue(masterAccount, persistentAttribute.getKey());

        // Falls back to the master account's plain name when it has no value for this attribute,
        // as long as a master account exists.
        if (parentValue == null && masterAccount != null) {
            parentValue = masterAccount.getNameAsString();
        }

        // Fills the template with the master account's name, for example "Diff %1" with master
        // "Cash" gives "Diff Cash".
        template = StringUtil.replace(template, "%1", parentValue);
        return template;
    }

    /**
     * Determines the name of the PositionAccount for the given attribute using the template provided in the PositionAccount
     * config, filled with the resolved name of the parent position.
     *
     * @param positionAccount     The PositionAccount.
     * @param persistentAttribute The attribute to use for retrieving name.
     * @param attributeValueModel The attribute value model.
     * @return A String containing the name of the position account
     */
    private String resolvePositionAccountName(PositionAccount positionAccount, PersistentAttribute persistentAttribute, AttributeValueModel attributeValueModel) {
        // Get parent account value.
        FinancialPosition parentPosition = positionAccount.getParentPosition();
        // Resolves the parent through the same dispatch, so a chain of position accounts is named
        // recursively up to the first non-position ancestor.
        String parentValue = resolveAttributeName(parentPosition, persistentAttribute, attributeValueModel);

        TechnicalAccountNameConfig config = (TechnicalAccountNameConfig) IdentifiableManager.current().getIdentifiableThrowRuntimeException(3901L);
        // Same precedence as in resolveBookableAccountName: the attribute value first, then the
        // config name.
        String template = (String) attributeValueModel.getAttributeValue(config, persistentAttribute.getKey());
        if (template == null) {
            template = config.getNameAsString();
        }

        // Every %1 in the template is replaced by the parent's name, for example "Sum %1" with
        // parent "Cash" gives "Sum Cash".
        template = StringUtil.replace(template, "%1", parentValue);
        return template;
    }

}
