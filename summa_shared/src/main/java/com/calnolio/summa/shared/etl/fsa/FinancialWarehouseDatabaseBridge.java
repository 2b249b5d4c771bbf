/*
 * Reads and changes the schema of a financial warehouse over JDBC through static helpers that
 * share three private steps: quote and table build identifier text, and execute prepares, runs and
 * closes one statement. The code length goes from the Dictionary table (getDimensionCodeLength)
 * into a VarChar type (createDimensionCodeDataType), which callers pass on to updateDimension,
 * addDimensionColumn and updateDimensionCodeColumnLength. validateFinancialWarehouse checks
 * version, then dimensions, then code length, and stops at the first mismatch.
 * getLastFinancialPostingCodes and the nested CreateDatabaseAction open and close their own
 * connection from a config; the other database methods use the caller's connection and never close
 * it.
 */
package com.calnolio.summa.shared.etl.fsa;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.TableMetaData;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.constraints.DataConstraint;
import ln.base_data.constraints.VarCharDataConstraint;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;

/**
 * Reads and changes the structure of a financial warehouse database: its dimensions (rows of the
 * Dimension table, each with a column "Dim_" + code in the fact tables), the length of dimension
 * codes (kept in the Dictionary table) and the check that a database fits a script version.
 * Values go into statements as parameters; only table and column names are put into the text.
 */
public final class FinancialWarehouseDatabaseBridge {

	/** The code length of a warehouse whose dictionary holds none. */
	public static final int DEFAULT_DIMENSION_CODE_LENGTH = 20;

	/**
	 * With this suffix the temporary warehouse's dictionary entries sit in a category of their
	 * own, apart from those of the permanent one.
	 */
	private static final String TEMPORARY_CATEGORY_SUFFIX = " (Temporary Database)";

	/** The tables holding a column per dimension. */
	private static final List<String> FACT_TABLES = Arrays.asList(FWHConstants.TABLE_FINANCIAL_POSTING_LINE,
			FWHConstants.TABLE_OPENING_BALANCE, FWHConstants.TABLE_STATISTIC_VALUE);

	/**
	 * Only static members and a nested class; no instances are made.
	 */
	private FinancialWarehouseDatabaseBridge() {
	}

	/** The category of the warehouse's own entries in its Dictionary table. */
	@NotNull
	public static String getDictionaryCategory(boolean temporaryDatabase) {
		// With true the category is NAME_FWH followed by the suffix; with false it is NAME_FWH
		// alone. Writes (writeDictionary) and reads (getDimensionCodeLength, readDictionaryString)
		// must pass the same flag, or lookups find no row and fall back to their defaults.
		return FWHConstants.NAME_FWH + (temporaryDatabase ? TEMPORARY_CATEGORY_SUFFIX : "");
	}

	/** The dimensions of the warehouse, in the order of their codes. */
	@NotNull
	public static List<DimensionContainer> getDimensions(@NotNull JDBCConnection connection) throws SQLException {
		// Runs with the empty logger so callers only deal with SQLException; the catch turns an
		// abort into one.
		try {
			return getSortedDimensions(ProcessLogger.EMPTY, connection);
		} catch (UserAbortedException e) {
			// the empty logger never aborts
			throw new SQLException(e);
		}
	}

	/**
	 * Reads every row of the Dimension table and sorts the result in Java, so the order doesn't
	 * depend on the database's collation; e.g. codes "b", "A", "c" come back as A, b, c.
	 */
	@NotNull
	public static List<DimensionContainer> getSortedDimensions(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection)
			throws SQLException, UserAbortedException {
		List<DimensionContainer> result = new ArrayList<>();
		// The SELECT lists code, name and description in the order the row indexes 0, 1 and 2 read
		// them below.
		JDBCResultSet rs = connection.executeQuery(logger, QueryContext.create(
				"SELECT " + quote(FWHConstants.COL_DIMENSION_CODE) + ", " + quote(FWHConstants.COL_NAME) + ", " + quote(FWHConstants.COL_DESCRIPTION)
						+ "\nFROM " + table(connection, FWHConstants.TABLE_DIMENSION)));
		try {
			// One row object is reused for every result row; its values are copied into a new
			// DimensionContainer each time.
			MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
			while (rs.next()) {
				rs.fillDataRow(row);
				result.add(new DimensionContainer(row.getString(0), row.getString(1), row.getString(2)));
			}
		} finally {
			// Closed in finally, so the result set is released even when reading a row fails.
			rs.close();
		}
		// List.sort is stable, so codes differing only in case keep the order the database
		// returned them in.
		result.sort(Comparator.comparing(DimensionContainer::getCode, String.CASE_INSENSITIVE_ORDER));
		return result;
	}

	/**
	 * The code of the last financial posting recorded in the warehouse for each legal entity,
	 * adjustment level, data level and fiscal year.
	 */
	@NotNull
	public static java.util.Map<LastFinancialPostingKey, String> getLastFinancialPostingCodes(@NotNull ProcessLogger logger,
			@NotNull com.calnolio.lisa.jdbc.JDBCDatabaseConfig config) throws FinancialWarehouseVerificationException, UserAbortedException {
		// HashMap.put keeps the last row when two rows share all four key columns.
		java.util.Map<LastFinancialPostingKey, String> result = new java.util.HashMap<>();
		// The connection is created here and closed in the finally below, also when opening or
		// querying fails.
		JDBCConnection connection = com.calnolio.lisa.connections.jdbc.JDBCConnectionFactory.createConnection(config);
		try {
			connection.open();
			JDBCResultSet rs = connection.executeQuery(logger, QueryContext.create(
					"SELECT " + quote(FWHConstants.COL_LEGAL_ENTITY_CODE) + ", " + quote(FWHConstants.COL_ADJUSTMENT_LEVEL_CODE) + ", "
							+ quote(FWHConstants.COL_DATA_LEVEL_CODE) + ", " + quote(FWHConstants.COL_FISCAL_YEAR) + ", "
							+ quote(FWHConstants.COL_LAST_FINANCIAL_POSTING_ID)
							+ "\nFROM " + table(connection, FWHConstants.TABLE_LAST_FINANCIAL_POSTING)));
			try {
				MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
				while (rs.next()) {
					rs.fillDataRow(row);
					// The fiscal year is read as an int and the last posting ID as a string, in
					// the order the SELECT lists them.
					result.put(new LastFinancialPostingKey(row.getString(0), row.getString(1), row.getString(2), row.getInt(3)), row.getString(4));
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			// Failures from opening, querying or reading become a verification exception;
			// UserAbortedException passes through unchanged.
			throw new FinancialWarehouseVerificationException(e);
		} finally {
			connection.close();
		}
		return result;
	}

	/**
	 * The length of dimension codes recorded in the dictionary; {@link #DEFAULT_DIMENSION_CODE_LENGTH}
	 * when none is recorded.
	 */
	public static int getDimensionCodeLength(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection, boolean temporaryDatabase)
			throws FinancialWarehouseVerificationException, UserAbortedException {
		try {
			// Selects the DOUBLE_VALUE column where CATEGORY and KEY match; the parameters at 0
			// and 1 follow that condition order.
			JDBCPreparedStatement ps = connection.createQueryStatement(logger, FWHConstants.TABLE_DICTIONARY,
					Collections.singletonList(FWHConstants.COL_DOUBLE_VALUE), Arrays.asList(FWHConstants.COL_CATEGORY, FWHConstants.COL_KEY));
			try {
				ps.setData(0, VarChar.valueOf(getDictionaryCategory(temporaryDatabase)));
				ps.setData(1, VarChar.valueOf(FWHConstants.DICTIONARY_KEY_DIMENSION_CODE_LENGTH));
				JDBCResultSet rs = ps.executeQuery();
				try {
					// No dictionary row for this category and key gives the default of 20.
					if (!rs.next()) {
						return DEFAULT_DIMENSION_CODE_LENGTH;
					}
					MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
					rs.fillDataRow(row);
					// The length is stored as a double; the cast truncates toward zero, e.g. 20.0
					// gives 20 and 25.9 gives 25. Only the first matching row is read.
					return (int) row.getDouble(0);
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new FinancialWarehouseVerificationException(e);
		}
	}

	/** The type of dimension code columns: VarChar of the recorded code length. */
	@NotNull
	public static UserDefinedDataType<VarChar> getDimensionCodeDataType(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection,
			boolean temporaryDatabase) throws FinancialWarehouseVerificationException, UserAbortedException {
		// Same as getDimensionCodeLength followed by createDimensionCodeDataType, so no row yields
		// a type of length 20.
		return createDimensionCodeDataType(getDimensionCodeLength(logger, connection, temporaryDatabase));
	}

	@NotNull
	public static UserDefinedDataType<VarChar> createDimensionCodeDataType(int length) {
		// The constraint's max length is what sqlType and sqlTypeOf later read; e.g. length 30
		// becomes VARCHAR(30).
		return UserDefinedDataType.valueOf(VarChar.TYPE, new VarCharDataConstraint(length, false));
	}

	/**
	 * Writes the dimension's row into the Dimension table (inserted when new, else updated).
	 *
	 * @throws IllegalStateException if the code is longer than the warehouse's code length
	 */
	public static void updateDimension(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection, @NotNull DimensionContainer dimension,
			@NotNull UserDefinedDataType<VarChar> dimensionCodeType, int dimensionCodeLength) throws SQLException, UserAbortedException {
		// Checked before any statement runs, so a too-long code changes nothing; e.g. a
		// 21-character code with length 20 throws.
		if (dimension.getCode().length() > dimensionCodeLength) {
			throw new IllegalStateException("Dimension code '" + dimension.getCode() + "' is longer than " + dimensionCodeLength + " characters");
		}
		// Update first by code, then insert only if no row was updated.
		List<String> key = Collections.singletonList(FWHConstants.COL_DIMENSION_CODE);
		List<String> values = Arrays.asList(FWHConstants.COL_NAME, FWHConstants.COL_DESCRIPTION);
		JDBCPreparedStatement update = connection.createUpdateStatement(logger, FWHConstants.TABLE_DIMENSION, values, key);
		int updated;
		try {
			// The SET values take parameters 0 and 1 and the key code takes 2, following the value
			// list then the key list given to createUpdateStatement.
			update.setData(0, Text.safeValueOf(dimension.getName()));
			update.setData(1, Text.safeValueOf(dimension.getDescription()));
			update.setData(2, VarChar.valueOf(dimension.getCode()));
			updated = update.executeUpdate();
		} finally {
			update.close();
		}
		// Zero updated rows means no row has this code yet.
		if (updated == 0) {
			JDBCPreparedStatement insert = connection.createInsertStatement(logger, FWHConstants.TABLE_DIMENSION,
					Arrays.asList(FWHConstants.COL_DIMENSION_CODE, FWHConstants.COL_NAME, FWHConstants.COL_DESCRIPTION));
			try {
				// Insert parameters follow the column list: code, name, description.
				insert.setData(0, VarChar.valueOf(dimension.getCode()));
				insert.setData(1, Text.safeValueOf(dimension.getName()));
				insert.setData(2, Text.safeValueOf(dimension.getDescription()));
				insert.executeUpdate();
			} finally {
				insert.close();
			}
		}
	}

	/** Removes the dimension's row from the Dimension table (its columns are dropped separately). */
	public static void removeDimension(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection, @NotNull DimensionContainer dimension,
			@NotNull UserDefinedDataType<VarChar> dimensionCodeType) throws SQLException, UserAbortedException {
		// Deletes by code; the update count is not checked, so a code with no row passes without
		// error.
		JDBCPreparedStatement delete = connection.createDeleteStatement(logger, FWHConstants.TABLE_DIMENSION,
				Collections.singletonList(FWHConstants.COL_DIMENSION_CODE));
		try {
			delete.setData(0, dimensionCodeType.accept(VarChar.valueOf(dimension.getCode())));
			delete.executeUpdate();
		} finally {
			delete.close();
		}
	}

	/** Adds the dimension's column (nullable) to the table. */
	public static void addDimensionColumn(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection, @NotNull String tableName,
			@NotNull String dimensionCode, @NotNull UserDefinedDataType<VarChar> dimensionCodeType) throws SQLException, UserAbortedException {
		// The column name comes from createDimensionColumnName and its type from sqlType; e.g. a
		// length-20 type gives VARCHAR(20) NULL, which lets rows already in the table keep no
		// value.
		execute(logger, connection, "ALTER TABLE " + table(connection, tableName) + " ADD "
				+ quote(FWHConstants.createDimensionColumnName(dimensionCode)) + " " + sqlType(dimensionCodeType) + " NULL");
	}

	/**
	 * Drops only the column; the dimension's row is removed by a separate removeDimension call.
	 */
	public static void removeDimensionColumn(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection, @NotNull String tableName,
			@NotNull String dimensionCode) throws SQLException, UserAbortedException {
		execute(logger, connection, "ALTER TABLE " + table(connection, tableName) + " DROP COLUMN "
				+ quote(FWHConstants.createDimensionColumnName(dimensionCode)));
	}

	/**
	 * Changes the given code columns of the table to the new code type. Key columns of the
	 * warehouse's tables stay NOT NULL, all others are nullable.
	 *
	 * @param catalogName the catalog of the table (null for the connection's default)
	 * @param schemaName the schema of the table (null for the connection's default)
	 */
	public static void updateDimensionCodeColumnLength(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection, String catalogName,
			String schemaName, @NotNull String tableName, @NotNull List<String> columnNames, @NotNull UserDefinedDataType<VarChar> dimensionCodeType)
			throws SQLException, UserAbortedException {
		// Key columns come from the warehouse's table definitions so the ALTER below keeps them
		// NOT NULL; fact tables and names not in those definitions get an empty set, so all their
		// columns become nullable.
		Set<String> keyColumns = getKeyColumns(tableName, dimensionCodeType);
		// Catalog and schema prefixes are added only when non-empty, e.g. schema s and table T
		// give quote(s) + "." + quote(T); enhanceTableName is then applied to the whole qualified
		// name.
		String qualifiedTable = (catalogName == null || catalogName.isEmpty() ? "" : quote(catalogName) + ".")
				+ (schemaName == null || schemaName.isEmpty() ? "" : quote(schemaName) + ".") + quote(tableName);
		for (String column : columnNames) {
			// One ALTER per column, each run on its own; a failure on a later column leaves
			// earlier columns already changed.
			execute(logger, connection, "ALTER TABLE " + connection.enhanceTableName(qualifiedTable) + " ALTER COLUMN " + quote(column) + " "
					+ sqlType(dimensionCodeType) + (keyColumns.contains(column) ? " NOT NULL" : " NULL"));
		}
	}

	/**
	 * Checks that the (temporary) warehouse can take the data of a script of the version: its
	 * dictionary names a version not older than the script's, it has the dimensions given and its
	 * code length is the one given.
	 */
	public static void validateFinancialWarehouse(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection,
			@NotNull List<DimensionContainer> expectedDimensions, boolean temporaryDatabase, @NotNull LNFWHVersion version,
			@NotNull UserDefinedDataType<?> dimensionCodeType) throws SQLException, FinancialWarehouseVerificationException, UserAbortedException {
		// Version first; readDictionaryString gives null for a missing or empty version, which
		// skips this check.
		String storedVersion = readDictionaryString(logger, connection, temporaryDatabase, FWHConstants.DICTIONARY_KEY_VERSION);
		// The stored version must be at least the script's; an older one throws.
		if (storedVersion != null && !new LNFWHVersion(storedVersion).isAtLeast(version)) {
			throw new FinancialWarehouseVerificationException(UIText.textDE("Die Datenbank hat die Version %1, das Skript erwartet %2!")
					.param("%1", Text.safeValueOf(storedVersion)).param("%2", Text.safeValueOf(version.toString())).build());
		}
		// Only codes are compared, with exact case; dimensions the database has beyond the
		// expected ones are accepted.
		Set<String> present = new HashSet<>();
		for (DimensionContainer dimension : getSortedDimensions(logger, connection)) {
			present.add(dimension.getCode());
		}
		for (DimensionContainer dimension : expectedDimensions) {
			if (!present.contains(dimension.getCode())) {
				throw new FinancialWarehouseVerificationException(UIText.textDE("Die Dimension '%1' fehlt in der Datenbank!")
						.param("%1", Text.safeValueOf(dimension.getCode())).build());
			}
		}
		// The recorded length is compared only when the given type carries a VarChar constraint;
		// any other type skips this check.
		int length = getDimensionCodeLength(logger, connection, temporaryDatabase);
		DataConstraint<?> constraint = dimensionCodeType.getConstraint();
		if (constraint instanceof VarCharDataConstraint && ((VarCharDataConstraint) constraint).getMaxLength() != length) {
			throw new FinancialWarehouseVerificationException(UIText.textDE("Die Länge der Dimensionscodes (%1) passt nicht zu %2!")
					.param("%1", Text.safeValueOf(Integer.toString(length)))
					.param("%2", Text.safeValueOf(Integer.toString(((VarCharDataConstraint) constraint).getMaxLength()))).build());
		}
	}

	/** Empties the tables the imports fill (master data, postings, values and delete actions); the structure stays. */
	public static void cleanTemporaryFinancialWarehouse(@NotNull ProcessLogger logger, @NotNull JDBCConnection connection)
			throws SQLException, UserAbortedException {
		// children before parents, so no reference points to a deleted row
		for (String tableName : Arrays.asList(FWHConstants.TABLE_FINANCIAL_POSTING_LINE, FWHConstants.TABLE_FINANCIAL_POSTING,
				FWHConstants.TABLE_OPENING_BALANCE, FWHConstants.TABLE_STATISTIC_VALUE, FWHConstants.TABLE_ELEMENT_ATTRIBUTE,
				FWHConstants.TABLE_BUNDLE, FWHConstants.TABLE_LAST_FINANCIAL_POSTING, FWHConstants.TABLE_ACTION_DELETE_FINANCIAL_POSTINGS,
				FWHConstants.TABLE_ACTION_DELETE_OPENING_BALANCES, FWHConstants.TABLE_ACTION_DELETE_STATISTIC_VALUES,
				FWHConstants.TABLE_LEGAL_ENTITY, FWHConstants.TABLE_ADJUSTMENT, FWHConstants.TABLE_DATA_LEVEL,
				FWHConstants.TABLE_STATISTIC_VALUE_CATEGORY, FWHConstants.TABLE_CURRENCY, FWHConstants.TABLE_ATTRIBUTE)) {
			// Each table gets its own sub-logger; DELETE without WHERE empties the table and keeps
			// its columns.
			execute(logger.logProcess(Text.safeValueOf(tableName)), connection, "DELETE FROM " + table(connection, tableName));
		}
	}

	/**
	 * Returns the STRING_VALUE of the first row matching category and key; null when there is no
	 * row or the value is null or empty.
	 */
	private static String readDictionaryString(ProcessLogger logger, JDBCConnection connection, boolean temporaryDatabase, String key)
			throws SQLException, UserAbortedException {
		JDBCPreparedStatement ps = connection.createQueryStatement(logger, FWHConstants.TABLE_DICTIONARY,
				Collections.singletonList(FWHConstants.COL_STRING_VALUE), Arrays.asList(FWHConstants.COL_CATEGORY, FWHConstants.COL_KEY));
		try {
			ps.setData(0, VarChar.valueOf(getDictionaryCategory(temporaryDatabase)));
			ps.setData(1, VarChar.valueOf(key));
			JDBCResultSet rs = ps.executeQuery();
			try {
				if (!rs.next()) {
					return null;
				}
				MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
				rs.fillDataRow(row);
				String value = row.getString(0);
				return value == null || value.isEmpty() ? null : value;
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

	/** The key columns of a warehouse table, from its definition. */
	private static Set<String> getKeyColumns(String tableName, UserDefinedDataType<VarChar> codeType) {
		// Fact tables have no key columns, so they return the empty set early.
		Set<String> keys = new HashSet<>();
		if (FACT_TABLES.contains(tableName)) {
			return keys;
		}
		for (TableMetaData table : Arrays.asList(FWHConstants.dictionaryTable, FWHConstants.attributeTable, FWHConstants.currencyTable,
				FWHConstants.dimensionTable, FWHConstants.statisticValueCategoryTable, FWHConstants.buildLegalEntityTable(codeType),
				FWHConstants.buildElementAttributeTable(codeType), FWHConstants.buildAdjustmentLevelTable(codeType),
				FWHConstants.buildDataLevelTable(codeType), FWHConstants.buildBundleTable(codeType),
				FWHConstants.buildFinancialPostingTable(codeType))) {
			// Tables are matched by exact name; every key column of the matching definition is
			// collected.
			if (table.getName().equals(tableName)) {
				for (DataColumn column : table.getColumns()) {
					if (column.isKey()) {
						keys.add(column.getColumnName());
					}
				}
			}
		}
		return keys;
	}

	private static String sqlType(UserDefinedDataType<VarChar> codeType) {
		DataConstraint<VarChar> constraint = codeType.getConstraint();
		// A type without a VarChar constraint falls back to the default length of 20.
		int length = constraint instanceof VarCharDataConstraint ? ((VarCharDataConstraint) constraint).getMaxLength() : DEFAULT_DIMENSION_CODE_LENGTH;
		return "VARCHAR(" + length + ")";
	}

	private static void execute(ProcessLogger logger, JDBCConnection connection, String sql) throws SQLException, UserAbortedException {
		// Every statement text goes through here and is closed in finally, whether it succeeds or
		// throws.
		JDBCPreparedStatement statement = connection.prepareStatement(logger, sql);
		try {
			statement.execute();
		} finally {
			statement.close();
		}
	}

	/**
	 * Quotes the bare table name first, then lets the connection enhance it.
	 */
	private static String table(JDBCConnection connection, String tableName) {
		return connection.enhanceTableName(quote(tableName));
	}

	/**
	 * All identifiers in statement text go through this one quoting call.
	 */
	private static String quote(String identifier) {
		return JDBCConstants.quoteIdentifier(identifier);
	}

	/**
	 * Creates the tables of a (temporary) financial warehouse, dropping those that exist with their
	 * content: the tables FWHConstants defines, with dimension codes of the default length, and the
	 * fact tables with a column per standard dimension. The dictionary gets the version, creator,
	 * creation date and code length; the Dimension table the standard dimensions; the Attribute table
	 * the name attribute.
	 */
	public static final class CreateDatabaseAction {

		/** The dimensions every warehouse starts with (the fact tables' fixed dimension columns). */
		private static final List<String> STANDARD_DIMENSIONS = Arrays.asList(FWHConstants.DIM_GL_ACCOUNT,
				FWHConstants.DIM_SUB_LEDGER_ACCOUNT, FWHConstants.DIM_GROUP_ACCOUNT, FWHConstants.DIM_COST_CENTER,
				FWHConstants.DIM_LEGAL_ENTITY_PARTNER, FWHConstants.DIM_TRANSACTION_TYPE, FWHConstants.DIM_FUNCTION_AREA);

		/**
		 * Stored in the dictionary as the creator.
		 */
		private final String userName;
		/**
		 * Used both to open the connection and, by its URL, to pick column type names in
		 * sqlTypeOf.
		 */
		private final com.calnolio.lisa.jdbc.JDBCDatabaseConfig config;
		/**
		 * Selects the dictionary category the new entries are written under.
		 */
		private final boolean temporaryDatabase;
		/**
		 * The number of sample rows the caller asks for. Nothing in the project defines sample data,
		 * so none is written and the count is only kept.
		 */
		private final int sampleRowCount;

		/**
		 * Only stores its arguments; nothing touches the database until execute.
		 */
		public CreateDatabaseAction(String userName, @NotNull com.calnolio.lisa.jdbc.JDBCDatabaseConfig config, boolean temporaryDatabase,
				int sampleRowCount) {
			this.userName = userName;
			this.config = config;
			this.temporaryDatabase = temporaryDatabase;
			this.sampleRowCount = sampleRowCount;
		}

		/**
		 * Order matters: all tables are created before the dictionary, dimension and attribute
		 * rows are written into them. Dimension codes always get the default length of 20 here.
		 */
		public void execute(@NotNull ProcessLogger logger) throws SQLException, UserAbortedException {
			// This one type is used for every code column and for the standard dimension rows.
			UserDefinedDataType<VarChar> codeType = createDimensionCodeDataType(DEFAULT_DIMENSION_CODE_LENGTH);
			JDBCConnection connection = com.calnolio.lisa.connections.jdbc.JDBCConnectionFactory.createConnection(config);
			connection.open();
			try {
				// Creation follows the order getTables returns.
				for (TableMetaData table : getTables(codeType)) {
					ProcessLogger tableLogger = logger.logProcess(Text.safeValueOf(table.getName()));
					// An existing table is dropped with its content before being created again.
					if (tableExists(tableLogger, connection, table.getName())) {
						FinancialWarehouseDatabaseBridge.execute(tableLogger, connection, "DROP TABLE " + table(connection, table.getName()));
					}
					FinancialWarehouseDatabaseBridge.execute(tableLogger, connection, createTableSql(connection, table));
				}
				// Written after the table loop, once the Dictionary table exists.
				writeDictionary(logger, connection);
				for (String dimension : STANDARD_DIMENSIONS) {
					// Each standard dimension gets a row with its code as name and an empty
					// description; updateDimension inserts it, since the table was just created
					// empty.
					updateDimension(logger, connection, new DimensionContainer(dimension, dimension, ""), codeType, DEFAULT_DIMENSION_CODE_LENGTH);
				}
				// One row for the name attribute, with data type "String" and no description.
				JDBCPreparedStatement attribute = connection.createInsertStatement(logger, FWHConstants.TABLE_ATTRIBUTE,
						Arrays.asList(FWHConstants.COL_ATTRIBUTE_CODE, FWHConstants.COL_NAME, FWHConstants.COL_DESCRIPTION, FWHConstants.COL_DATA_TYPE));
				try {
					attribute.setData(0, VarChar.valueOf(FWHConstants.ATTRIBUTE_NAME));
					attribute.setData(1, VarChar.valueOf("Name"));
					attribute.setData(2, VarChar.NIL);
					attribute.setData(3, VarChar.valueOf("String"));
					attribute.executeUpdate();
				} finally {
					attribute.close();
				}
			} finally {
				connection.close();
			}
		}

		/**
		 * One insert per entry; each row fills only the column matching the value's class and NIL
		 * in the others, and the boolean column is always NIL. E.g. the code length entry puts
		 * Float64 20 into DOUBLE_VALUE, which getDimensionCodeLength reads back.
		 */
		private void writeDictionary(ProcessLogger logger, JDBCConnection connection) throws SQLException, UserAbortedException {
			JDBCPreparedStatement insert = connection.createInsertStatement(logger, FWHConstants.TABLE_DICTIONARY, Arrays.asList(
					FWHConstants.COL_CATEGORY, FWHConstants.COL_KEY, FWHConstants.COL_STRING_VALUE, FWHConstants.COL_DOUBLE_VALUE,
					FWHConstants.COL_BOOLEAN_VALUE, FWHConstants.COL_DATE_VALUE));
			try {
				Object[][] entries = {
						{FWHConstants.DICTIONARY_KEY_VERSION, VarChar.valueOf(LNFWHVersion.LATEST.toString())},
						{FWHConstants.DICTIONARY_KEY_CREATOR, VarChar.valueOf(userName)},
						{FWHConstants.DICTIONARY_KEY_CREATION_DATE, ln.base_data.time.point.Date.today()},
						{FWHConstants.DICTIONARY_KEY_DIMENSION_CODE_LENGTH, ln.base_data.num.Float64.valueOf(DEFAULT_DIMENSION_CODE_LENGTH)}};
				for (Object[] entry : entries) {
					Object value = entry[1];
					insert.setData(0, VarChar.valueOf(getDictionaryCategory(temporaryDatabase)));
					insert.setData(1, VarChar.valueOf((String) entry[0]));
					insert.setData(2, value instanceof VarChar ? (VarChar) value : VarChar.NIL);
					insert.setData(3, value instanceof ln.base_data.num.Float64 ? (ln.base_data.num.Float64) value : ln.base_data.num.Float64.NIL);
					insert.setData(4, ln.base_data.other.Bool.NIL);
					insert.setData(5, value instanceof ln.base_data.time.point.Date ? (ln.base_data.time.point.Date) value
							: ln.base_data.time.point.Date.NIL);
					insert.executeUpdate();
				}
			} finally {
				insert.close();
			}
		}

		/**
		 * Returns the tables in creation order, with the three fact tables last.
		 */
		private static List<TableMetaData> getTables(UserDefinedDataType<VarChar> codeType) {
			// The same dimension column objects are shared by all three fact tables, one per
			// standard dimension.
			List<DataColumn> dimensionColumns = new ArrayList<>();
			for (String dimension : STANDARD_DIMENSIONS) {
				dimensionColumns.add(new DataColumn(FWHConstants.createDimensionColumnName(dimension), codeType));
			}
			// the fact tables, as the transfer and the import parsers read and write them
			List<DataColumn> postingLine = new ArrayList<>(Arrays.asList(new DataColumn(FWHConstants.COL_BUNDLE_CODE, FWHConstants.INT_32),
					new DataColumn(FWHConstants.COL_FINANCIAL_POSTING_CODE, FWHConstants.INT_32),
					new DataColumn(FWHConstants.COL_PERIOD, FWHConstants.INT_32), new DataColumn(FWHConstants.COL_LINE_NUMBER, FWHConstants.INT_32)));
			postingLine.addAll(dimensionColumns);
			// Posting lines and opening balances carry transaction currency columns; statistic
			// values (below) do not.
			postingLine.addAll(amountColumns(true));
			postingLine.add(new DataColumn(FWHConstants.COL_POSTING_DESCRIPTION, FWHConstants.VARCHAR_255));
			List<DataColumn> openingBalance = new ArrayList<>(Collections.singletonList(new DataColumn(FWHConstants.COL_BUNDLE_CODE, FWHConstants.INT_32)));
			openingBalance.addAll(dimensionColumns);
			openingBalance.addAll(amountColumns(true));
			List<DataColumn> statisticValue = new ArrayList<>(Arrays.asList(new DataColumn(FWHConstants.COL_BUNDLE_CODE, FWHConstants.INT_32),
					new DataColumn(FWHConstants.COL_PERIOD, FWHConstants.INT_32),
					new DataColumn(FWHConstants.COL_STATISTIC_VALUE_CATEGORY_CODE, FWHConstants.VARCHAR_20)));
			statisticValue.addAll(dimensionColumns);
			statisticValue.addAll(amountColumns(false));
			return Arrays.asList(FWHConstants.dictionaryTable, FWHConstants.attributeTable, FWHConstants.currencyTable, FWHConstants.dimensionTable,
					FWHConstants.statisticValueCategoryTable, FWHConstants.buildLegalEntityTable(codeType),
					FWHConstants.buildElementAttributeTable(codeType), FWHConstants.buildAdjustmentLevelTable(codeType),
					FWHConstants.buildDataLevelTable(codeType), FWHConstants.buildBundleTable(codeType),
					FWHConstants.buildFinancialPostingTable(codeType), FWHConstants.buildLastFinancialPostingTable(codeType),
					FWHConstants.buildActionDeleteFinancialPostingsTable(codeType), FWHConstants.buildActionDeleteOpeningBalancesTable(codeType),
					FWHConstants.buildActionDeleteStatisticValuesTable(codeType),
					new TableMetaData(FWHConstants.TABLE_FINANCIAL_POSTING_LINE, postingLine),
					new TableMetaData(FWHConstants.TABLE_OPENING_BALANCE, openingBalance),
					new TableMetaData(FWHConstants.TABLE_STATISTIC_VALUE, statisticValue));
		}

		/** Debit and credit in local currency; with the transaction currency also its code and amounts. */
		private static List<DataColumn> amountColumns(boolean withTransactionCurrency) {
			// Local currency debit and credit always come first; e.g. false gives two columns,
			// true gives five.
			List<DataColumn> columns = new ArrayList<>(Arrays.asList(new DataColumn(FWHConstants.COL_DEBIT, FWHConstants.FLOAT_64),
					new DataColumn(FWHConstants.COL_CREDIT, FWHConstants.FLOAT_64)));
			if (withTransactionCurrency) {
				columns.add(new DataColumn(FWHConstants.COL_TRANSACTION_CURRENCY_CODE, FWHConstants.VARCHAR_3));
				columns.add(new DataColumn(FWHConstants.COL_DEBIT_TC, FWHConstants.FLOAT_64));
				columns.add(new DataColumn(FWHConstants.COL_CREDIT_TC, FWHConstants.FLOAT_64));
			}
			return columns;
		}

		/**
		 * The probe query returns no rows whether or not the table holds data, so only its success
		 * counts.
		 */
		private static boolean tableExists(ProcessLogger logger, JDBCConnection connection, String tableName) throws UserAbortedException {
			try {
				connection.executeQuery(logger, QueryContext.create("SELECT 1 FROM " + table(connection, tableName) + " WHERE 1 = 0")).close();
				return true;
			} catch (SQLException e) {
				// the query fails only where there is no such table
				return false;
			}
		}

		/**
		 * Builds the statement text; e.g. key column A and column B give CREATE TABLE t ( q(A)
		 * type NOT NULL, q(B) type NULL, PRIMARY KEY (q(A))).
		 */
		private String createTableSql(JDBCConnection connection, TableMetaData table) {
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table(connection, table.getName())).append(" (");
			List<String> keys = new ArrayList<>();
			for (DataColumn column : table.getColumns()) {
				sql.append("\n").append(quote(column.getColumnName())).append(' ').append(sqlTypeOf(column.getDataType()))
						.append(column.isKey() ? " NOT NULL" : " NULL").append(',');
				if (column.isKey()) {
					keys.add(quote(column.getColumnName()));
				}
			}
			if (keys.isEmpty()) {
				// With no key columns the trailing comma of the last column is cut off.
				sql.setLength(sql.length() - 1);
			} else {
				sql.append("\nPRIMARY KEY (").append(String.join(", ", keys)).append(')');
			}
			// Closes the column list in both cases.
			return sql.append(')').toString();
		}

		/** The column type; SQL Server names booleans, floating point numbers and time stamps its own way. */
		private String sqlTypeOf(UserDefinedDataType<?> type) {
			// A missing URL counts as empty, so no prefix matches and the other type names are
			// used.
			String url = config.getUrl() == null ? "" : config.getUrl().toLowerCase(java.util.Locale.ROOT);
			boolean sqlServer = url.startsWith("jdbc:sqlserver:") || url.startsWith("jdbc:jtds:");
			Object baseType = type.getBaseDataType();
			// Base types are compared by identity with each library's TYPE constant.
			if (baseType == VarChar.TYPE) {
				DataConstraint<?> constraint = type.getConstraint();
				// A VarChar without a VarChar constraint gets the default length of 20.
				return "VARCHAR(" + (constraint instanceof VarCharDataConstraint ? ((VarCharDataConstraint) constraint).getMaxLength()
						: DEFAULT_DIMENSION_CODE_LENGTH) + ")";
			} else if (baseType == ln.base_data.num.Int32.TYPE) {
				return "INTEGER";
			} else if (baseType == ln.base_data.num.Float64.TYPE) {
				return sqlServer ? "FLOAT" : "DOUBLE PRECISION";
			} else if (baseType == ln.base_data.other.Bool.TYPE) {
				return sqlServer ? "BIT" : "BOOLEAN";
			} else if (baseType == ln.base_data.time.point.Date.TYPE) {
				return "DATE";
			} else if (baseType == ln.base_data.time.point.DateTime.TYPE) {
				return sqlServer ? "DATETIME" : "TIMESTAMP";
			}
			// Any other base type has no mapping, and table creation stops here.
			throw new IllegalArgumentException("no column type for " + baseType);
		}
	}
}
