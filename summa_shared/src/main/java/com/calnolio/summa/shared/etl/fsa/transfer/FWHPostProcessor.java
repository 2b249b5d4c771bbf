/*
 * Runs the whole transfer from execute in a fixed order. The target's highest bundle code is read
 * first, then master data and delete actions run, then the import's bundles get new codes and
 * their opening balances and statistic values are copied. Next, the postings go through
 * ParallelPostProcessingTransferer, which calls transferPostings per posting range and
 * writeBundles as a callback. Levels, element attributes and last posting IDs follow. Transfer
 * threads share lastBundleID, the bundles map, createdBundles, the two level maps and
 * elementAttributeHandler, and open their own connections. The later steps then read what those
 * threads collected.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConnectionFactory;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.TableMetaData;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseDatabaseBridge;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.AttributeRecord;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.ElementAttributeKey;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.LastPosting;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.PostingKey;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.YearPeriod;
import com.calnolio.summa.shared.etl.fsa.transfer.ParallelPostProcessingTransferer.TransferCounts;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustPostingTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.CounterBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves the imported data from the temporary database into the financial warehouse: the master
 * data, the delete actions, the postings (transformed, on several threads), opening balances and
 * statistic values under new bundle codes, the element attributes and the last posting IDs. While
 * the postings are transformed, new bundles get codes following the warehouse's highest one, and
 * the adjustment and data levels the transformations introduce are collected to be written into the
 * warehouse afterwards. Values go into statements as parameters.
 */
public class FWHPostProcessor {

	/**
	 * The temporary database; execute opens and closes it, and transfer threads use only its
	 * config to open connections of their own.
	 */
	private final JDBCConnection sourceConnection;
	/**
	 * The warehouse; like the source, it is opened only in execute and closed in its finally
	 * block.
	 */
	private final JDBCConnection targetConnection;
	/**
	 * When null or not individual, getThreadCount falls back to the number of available
	 * processors.
	 */
	@Nullable
	private final FinancialWarehouseThreadConfiguration threadConfiguration;
	/**
	 * Both this and the ETL process name are handed to every TransferBundle that readBundles
	 * creates.
	 */
	private final String userName;
	private final String etlProcessName;
	// -1 until the warehouse's bundle codes were read
	private final AtomicInteger lastBundleID = new AtomicInteger(-1);
	/**
	 * Synchronized because transformations on several transfer threads add levels at once; the
	 * linked map keeps the order in which codes were first noted, which is the order writeLevels
	 * inserts them.
	 */
	private final Map<String, String> adjustmentLevels = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Filled and written the same way as adjustmentLevels, but into the data level table.
	 */
	private final Map<String, String> dataLevels = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Shared by the line transformations on the transfer threads and by transferElementAttributes,
	 * which later reads the element names they set.
	 */
	private final ElementAttributeHandler elementAttributeHandler = new ElementAttributeHandler();
	/** The bundles of the temporary database by their code there. */
	private final Map<Integer, TransferBundle> bundles = new LinkedHashMap<>();
	/** The bundles adjust posting transformations created, per code of the bundle they came from. */
	private final Map<Integer, Set<TransferBundle>> createdBundles = new ConcurrentHashMap<>();
	/**
	 * Null until execute reads it from the warehouse; the master data table builders, bundles,
	 * postings, lines and attribute operations all need it.
	 */
	private UserDefinedDataType<VarChar> dimensionCodeType;
	/**
	 * Read from the temporary database in sorted order; this order fixes the dimension columns of
	 * posting lines in lineValueColumns.
	 */
	private List<DimensionContainer> dimensions;

	/**
	 * @param threadConfiguration how many threads transfer the postings; null for the default
	 */
	public FWHPostProcessor(JDBCDatabaseConfig sourceConfig, JDBCDatabaseConfig targetConfig,
			@Nullable FinancialWarehouseThreadConfiguration threadConfiguration, String userName, String etlProcessName) {
		// The connections are only created here; nothing is opened until execute runs.
		this.sourceConnection = JDBCConnectionFactory.createConnection(sourceConfig);
		this.targetConnection = JDBCConnectionFactory.createConnection(targetConfig);
		this.threadConfiguration = threadConfiguration;
		this.userName = userName;
		this.etlProcessName = etlProcessName;
	}

	@Nullable
	public FinancialWarehouseThreadConfiguration getThreadConfiguration() {
		return threadConfiguration;
	}

	public String getUserName() {
		return userName;
	}

	public String getETLProcessName() {
		return etlProcessName;
	}

	/**
	 * Open only while execute runs, unless a caller opens it to use public methods such as
	 * readBundleCodes.
	 */
	@NotNull
	public JDBCConnection getSourceConnection() {
		return sourceConnection;
	}

	@NotNull
	public JDBCConnection getTargetConnection() {
		return targetConnection;
	}

	/**
	 * Transfers everything the temporary database (source) holds into the warehouse (target), after
	 * checking that the warehouse fits the script's version and dimensions and that the
	 * transformations name existing dimensions.
	 */
	public void execute(@NotNull ProcessLogger logger, @NotNull List<TransformationConfiguration> transformations, @NotNull LNFWHVersion version)
			throws SQLException, FinancialWarehouseVerificationException, UserAbortedException {
		// Opened before the try, so a failure here leaves nothing to close; from here on the
		// finally block closes both.
		sourceConnection.open();
		try {
			targetConnection.open();
			// The structure checks below log under their own sub-process of the given logger.
			ProcessLogger checkLogger = logger.logProcess(UIText.DE("Aufbau des Financial Warehouse überprüfen"));
			dimensionCodeType = FinancialWarehouseDatabaseBridge.getDimensionCodeDataType(checkLogger, targetConnection, false);
			// The dimensions come from the temporary database; validateFinancialWarehouse then
			// checks the warehouse against them, the script version and the code type.
			dimensions = FinancialWarehouseDatabaseBridge.getSortedDimensions(checkLogger, sourceConnection);
			FinancialWarehouseDatabaseBridge.validateFinancialWarehouse(checkLogger, targetConnection, dimensions, false, version,
					dimensionCodeType);
			// Each transformation checks the dimension codes it names against this set, so a bad
			// configuration throws before any data in the warehouse changes.
			Set<String> dimensionCodes = new HashSet<>();
			for (DimensionContainer dimension : dimensions) {
				dimensionCodes.add(dimension.getCode());
			}
			for (TransformationConfiguration transformation : transformations) {
				transformation.validate(dimensionCodes);
			}

			// Must run before readBundles, since getNextBundleID throws while lastBundleID still
			// holds -1.
			readBundleCodes(logger);
			// Master data goes first so the currencies, legal entities, levels, attributes and
			// categories that the later rows refer to are already in the warehouse.
			transferMasterData(logger.logProcess(UIText.DE("Stammdaten übertragen")));
			// Runs before the import's bundles are written by writeBundles, so the delete actions
			// only find bundles the warehouse already had.
			executeDeleteActions(logger.logProcess(UIText.DE("Löschaktionen ausführen")));
			readBundles(logger);
			transferBundleValues(logger.logProcess(UIText.DE("Eröffnungsbilanzwerte und statistische Werte übertragen")));
			ProcessLogger postingLogger = logger.logProcess(UIText.DE("Belege übertragen"));
			// The transferer gets transferPostings as the worker for each posting range and
			// writeBundles as a callback; start receives at least one thread from getThreadCount.
			new ParallelPostProcessingTransferer(transformations, version, postingLogger, sourceConnection, this::transferPostings,
					() -> writeBundles(postingLogger)).start(getThreadCount());
			// Runs after the postings because the transformations note their levels while the
			// postings are transferred.
			writeLevels(logger);
			// Also after the postings, since line transformations put element names into
			// elementAttributeHandler during the transfer.
			transferElementAttributes(logger.logProcess(UIText.DE("Elementattribute übertragen")));
			transferLastFinancialPostings(logger.logProcess(UIText.DE("Letzte Belegnummern übertragen")));
		} finally {
			// Closed in the reverse order of opening.
			targetConnection.close();
			sourceConnection.close();
		}
	}

	/**
	 * Math.max keeps at least one thread: an individual configuration with 0 threads still yields
	 * 1.
	 */
	private int getThreadCount() {
		if (threadConfiguration != null && threadConfiguration.isIndividual()) {
			return Math.max(1, threadConfiguration.getThreadsCount());
		}
		return Math.max(1, Runtime.getRuntime().availableProcessors());
	}

	/** Reads the highest bundle code of the warehouse; new bundles are numbered after it. The target connection must be open. */
	public void readBundleCodes(@NotNull ProcessLogger logger) throws SQLException, UserAbortedException {
		// A single MAX over the bundle code column of the warehouse's bundle table.
		JDBCResultSet rs = targetConnection.executeQuery(logger, QueryContext.create(
				"SELECT MAX(" + JDBCConstants.quoteIdentifier(FWHConstants.COL_BUNDLE_CODE) + ")\nFROM "
						+ targetConnection.enhanceTableName(JDBCConstants.quoteIdentifier(FWHConstants.TABLE_BUNDLE))));
		try {
			// Stays 0 when no row comes back; with a maximum of 10, the first new bundle gets 11.
			int max = 0;
			if (rs.next()) {
				MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
				rs.fillDataRow(row);
				max = row.getInt(0);
			}
			// Once this is 0 or more, getNextBundleID stops throwing.
			lastBundleID.set(max);
		} finally {
			rs.close();
		}
	}

	/** The code of a new bundle; safe to call from several transfer threads. */
	public int getNextBundleID() {
		// -1 is the value set at construction and means readBundleCodes has not run.
		if (lastBundleID.get() < 0) {
			throw new IllegalStateException("the warehouse's bundle codes were not read");
		}
		// incrementAndGet is atomic, so concurrent threads each get a distinct code: after 10 come
		// 11, 12 and so on, with no gaps.
		return lastBundleID.incrementAndGet();
	}

	/** Notes an adjustment level a transformation books on; the first name given for a code is kept. */
	public void addAdjustmentLevel(@NotNull String code, String name) {
		// putIfAbsent makes repeated codes from several threads harmless; later names for the same
		// code are dropped.
		adjustmentLevels.putIfAbsent(code, name);
	}

	/**
	 * Same rule as for adjustment levels: the first name noted for a code is kept.
	 */
	public void addDataLevel(@NotNull String code, String name) {
		dataLevels.putIfAbsent(code, name);
	}

	/** Inserts the noted levels the warehouse doesn't have yet. The target connection must be open. */
	public void writeLevels(@NotNull ProcessLogger logger) throws SQLException, UserAbortedException {
		// Adjustment levels are written before data levels; both maps keep their notes after
		// writing.
		writeLevels(logger, FWHConstants.TABLE_ADJUSTMENT, FWHConstants.COL_ADJUSTMENT_LEVEL_CODE, adjustmentLevels);
		writeLevels(logger, FWHConstants.TABLE_DATA_LEVEL, FWHConstants.COL_DATA_LEVEL_CODE, dataLevels);
	}

	private void writeLevels(ProcessLogger logger, String table, String codeColumn, Map<String, String> levels)
			throws SQLException, UserAbortedException {
		// Iterating a Collections.synchronizedMap needs the map's own lock, held here for the
		// whole loop, so threads still adding levels wait.
		synchronized (levels) {
			for (Map.Entry<String, String> level : levels.entrySet()) {
				// A statement selecting the code column by code is created and closed for each
				// level.
				JDBCPreparedStatement query = targetConnection.createQueryStatement(logger, table,
						Collections.singletonList(codeColumn), Collections.singletonList(codeColumn));
				boolean exists;
				try {
					query.setData(0, VarChar.valueOf(level.getKey()));
					JDBCResultSet rs = query.executeQuery();
					// Only whether a row comes back counts; the stored name is not read.
					exists = rs.next();
					rs.close();
				} finally {
					query.close();
				}
				// Only missing codes are inserted, with the noted name; levels the warehouse has
				// keep their stored names.
				if (!exists) {
					JDBCPreparedStatement insert = targetConnection.createInsertStatement(logger, table,
							Arrays.asList(codeColumn, FWHConstants.COL_NAME));
					try {
						insert.setData(0, VarChar.valueOf(level.getKey()));
						insert.setData(1, Text.safeValueOf(level.getValue()));
						insert.executeUpdate();
					} finally {
						insert.close();
					}
				}
			}
		}
	}

	/**
	 * Updates the master data rows the warehouse has and inserts the others, table by table; runs
	 * before the values that refer to them are transferred.
	 */
	private void transferMasterData(ProcessLogger logger) throws SQLException, UserAbortedException {
		// Tables are processed in this list order; the table builders need dimensionCodeType, so
		// execute must have set it.
		for (TableMetaData table : Arrays.asList(FWHConstants.currencyTable, FWHConstants.buildLegalEntityTable(dimensionCodeType),
				FWHConstants.buildAdjustmentLevelTable(dimensionCodeType), FWHConstants.buildDataLevelTable(dimensionCodeType),
				FWHConstants.attributeTable, FWHConstants.statisticValueCategoryTable)) {
			// Columns are split by their key flag into key and value lists.
			List<String> keys = new ArrayList<>();
			List<String> values = new ArrayList<>();
			List<String> all = new ArrayList<>();
			for (DataColumn column : table.getColumns()) {
				(column.isKey() ? keys : values).add(column.getColumnName());
			}
			// Example: key column A and values B and C give all = B, C, A, matching the update's
			// parameters and used for the insert too, so one row fills both.
			all.addAll(values);
			all.addAll(keys);
			ProcessLogger tableLogger = logger.logProcess(Text.safeValueOf(table.getName()));
			// The select reads the columns in the order of all, so row index i lines up with
			// parameter i of both statements.
			JDBCResultSet rs = sourceConnection.executeQuery(tableLogger, QueryContext.create(selectSql(sourceConnection, table.getName(), all, "")));
			JDBCPreparedStatement update = targetConnection.createUpdateStatement(tableLogger, table.getName(), values, keys);
			JDBCPreparedStatement insert = targetConnection.createInsertStatement(tableLogger, table.getName(), all);
			try {
				MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
				while (rs.next()) {
					rs.fillDataRow(row);
					// values first, then keys: the order of both statements' parameters
					for (int i = 0; i < all.size(); i++) {
						update.setData(i, row.getData(i));
					}
					// An update touching no row means the warehouse has no row with these keys, so
					// the same values are inserted instead.
					if (update.executeUpdate() == 0) {
						for (int i = 0; i < all.size(); i++) {
							insert.setData(i, row.getData(i));
						}
						insert.executeUpdate();
					}
				}
			} finally {
				// The result set and both statements of this table are closed before the next
				// table starts.
				rs.close();
				update.close();
				insert.close();
			}
		}
	}

	/**
	 * Deletes what the import replaces: postings per period, opening balances and statistic values
	 * per period and category of the warehouse's bundles with the legal entity, levels and fiscal
	 * year given; bundles left empty are deleted too.
	 */
	private void executeDeleteActions(ProcessLogger logger) throws SQLException, UserAbortedException {
		// The four columns findBundles binds as the first four parameters of the bundle query.
		List<String> bundleKey = Arrays.asList(FWHConstants.COL_LEGAL_ENTITY_CODE, FWHConstants.COL_ADJUSTMENT_LEVEL_CODE,
				FWHConstants.COL_DATA_LEVEL_CODE, FWHConstants.COL_FISCAL_YEAR);
		// Linked set: each touched bundle is checked for emptiness once, in the order it was first
		// touched.
		Set<Integer> touchedBundles = new LinkedHashSet<>();
		// One bundle query serves all three kinds of action; findBundles rebinds its parameters
		// each time.
		JDBCPreparedStatement bundleQuery = TransferStatementType.BUNDLE_QUERY.createStatement(logger, targetConnection);
		try {
			// Key columns plus Period, so action[4] is the period of a posting delete action.
			List<String> columns = new ArrayList<>(bundleKey);
			columns.add(FWHConstants.COL_PERIOD);
			// For every matching bundle, the posting lines of the period are deleted before the
			// postings they belong to.
			for (Object[] action : readRows(logger, FWHConstants.TABLE_ACTION_DELETE_FINANCIAL_POSTINGS, columns)) {
				for (int bundleCode : findBundles(bundleQuery, action)) {
					executeUpdate(logger, TransferStatementType.DELETE_POSTINGLINE_PER_PERIOD_UPDATE, Int32.valueOf(bundleCode), (Data) action[4]);
					executeUpdate(logger, TransferStatementType.DELETE_POSTING_PER_PERIOD_UPDATE, Int32.valueOf(bundleCode), (Data) action[4]);
					touchedBundles.add(bundleCode);
				}
			}
			// Opening balance actions read only the four key columns and clear the whole bundle.
			for (Object[] action : readRows(logger, FWHConstants.TABLE_ACTION_DELETE_OPENING_BALANCES, bundleKey)) {
				for (int bundleCode : findBundles(bundleQuery, action)) {
					executeUpdate(logger, TransferStatementType.DELETE_OPENINGBALANCE_UPDATE, Int32.valueOf(bundleCode));
					touchedBundles.add(bundleCode);
				}
			}
			// Adds the category to the same list, so for statistic value actions action[4] is the
			// period and action[5] the category.
			columns.add(FWHConstants.COL_STATISTIC_VALUE_CATEGORY_CODE);
			for (Object[] action : readRows(logger, FWHConstants.TABLE_ACTION_DELETE_STATISTIC_VALUES, columns)) {
				for (int bundleCode : findBundles(bundleQuery, action)) {
					executeUpdate(logger, TransferStatementType.DELETE_STATISTICVALUE_UPDATE, Int32.valueOf(bundleCode), (Data) action[4],
							(Data) action[5]);
					touchedBundles.add(bundleCode);
				}
			}
		} finally {
			// Closed before the emptiness checks, which create statements of their own.
			bundleQuery.close();
		}
		// A bundle is deleted only when all three queries find no row; the && stops at the first
		// query that finds one.
		for (int bundleCode : touchedBundles) {
			if (isEmpty(logger, TransferStatementType.POSTING_IS_EMPTY_QUERY, bundleCode)
					&& isEmpty(logger, TransferStatementType.OPENINGBALANCE_IS_EMPTY_QUERY, bundleCode)
					&& isEmpty(logger, TransferStatementType.STATISTICVALUE_IS_EMPTY_QUERY, bundleCode)) {
				executeUpdate(logger, TransferStatementType.DELETE_BUNDLE_UPDATE, Int32.valueOf(bundleCode));
			}
		}
	}

	/** The codes of the warehouse's bundles with the legal entity, levels and fiscal year of the row (its first four values). */
	private static List<Integer> findBundles(JDBCPreparedStatement bundleQuery, Object[] row) throws SQLException, UserAbortedException {
		// Binds the row's first four values in bundleKey order, so the row must hold at least
		// four.
		for (int i = 0; i < 4; i++) {
			bundleQuery.setData(i, (Data) row[i]);
		}
		List<Integer> codes = new ArrayList<>();
		JDBCResultSet rs = bundleQuery.executeQuery();
		try {
			MutableInputDataRow result = new MutableInputDataRow(rs.getDataRowMetaData());
			while (rs.next()) {
				rs.fillDataRow(result);
				// Several bundles may match; an empty list makes the calling action do nothing.
				codes.add(result.getInt(0));
			}
		} finally {
			rs.close();
		}
		return codes;
	}

	/**
	 * True when the query for the bundle code gives no row; a statement is created and closed on
	 * each call.
	 */
	private boolean isEmpty(ProcessLogger logger, TransferStatementType type, int bundleCode) throws SQLException, UserAbortedException {
		JDBCPreparedStatement query = type.createStatement(logger, targetConnection);
		try {
			query.setData(0, Int32.valueOf(bundleCode));
			JDBCResultSet rs = query.executeQuery();
			try {
				return !rs.next();
			} finally {
				rs.close();
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Binds the parameters in the order given, runs the statement once and closes it, even on
	 * failure.
	 */
	private void executeUpdate(ProcessLogger logger, TransferStatementType type, Data... parameters) throws SQLException, UserAbortedException {
		JDBCPreparedStatement statement = type.createStatement(logger, targetConnection);
		try {
			for (int i = 0; i < parameters.length; i++) {
				statement.setData(i, parameters[i]);
			}
			statement.executeUpdate();
		} finally {
			statement.close();
		}
	}

	/** The values of the columns of all rows of a table of the temporary database. */
	private List<Object[]> readRows(ProcessLogger logger, String table, List<String> columns) throws SQLException, UserAbortedException {
		// The whole table is held in memory; each row becomes a new array indexed like columns,
		// since the data row is refilled for every result row.
		List<Object[]> rows = new ArrayList<>();
		JDBCResultSet rs = sourceConnection.executeQuery(logger, QueryContext.create(selectSql(sourceConnection, table, columns, "")));
		try {
			MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
			while (rs.next()) {
				rs.fillDataRow(row);
				Object[] values = new Object[columns.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.getData(i);
				}
				rows.add(values);
			}
		} finally {
			rs.close();
		}
		return rows;
	}

	/** Reads the bundles of the temporary database and gives each a new code in the warehouse. */
	private void readBundles(ProcessLogger logger) throws SQLException, UserAbortedException {
		// One timestamp is shared by all bundles of this run.
		DateTime timestamp = DateTime.now();
		// Ordered by code, so new codes follow the old order: old codes 3 and 5 with a warehouse
		// maximum of 10 become 11 and 12.
		JDBCResultSet rs = sourceConnection.executeQuery(logger, QueryContext.create(selectSql(sourceConnection, FWHConstants.TABLE_BUNDLE,
				Arrays.asList(FWHConstants.COL_BUNDLE_CODE, FWHConstants.COL_LEGAL_ENTITY_CODE, FWHConstants.COL_ADJUSTMENT_LEVEL_CODE,
						FWHConstants.COL_DATA_LEVEL_CODE, FWHConstants.COL_FISCAL_YEAR, FWHConstants.COL_DESCRIPTION),
				"\nORDER BY " + JDBCConstants.quoteIdentifier(FWHConstants.COL_BUNDLE_CODE))));
		try {
			MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
			while (rs.next()) {
				rs.fillDataRow(row);
				// the creator and the ETL process go into the Creator and ETLProcessName columns
				TransferBundle bundle = new TransferBundle(row, getNextBundleID(), timestamp, userName, etlProcessName, dimensionCodeType);
				// Keyed by the temporary database's code, which transferPostings uses to find a
				// posting range's bundle.
				bundles.put(bundle.getOriginalBundleCode(), bundle);
			}
		} finally {
			rs.close();
		}
	}

	/** Copies the opening balances and statistic values of each bundle, under its new code. */
	private void transferBundleValues(ProcessLogger logger) throws SQLException, UserAbortedException {
		// For each bundle, opening balances are copied first, then statistic values.
		for (TransferBundle bundle : bundles.values()) {
			copyBundleRows(logger, FWHConstants.TABLE_OPENING_BALANCE, bundle);
			copyBundleRows(logger, FWHConstants.TABLE_STATISTIC_VALUE, bundle);
		}
	}

	private void copyBundleRows(ProcessLogger logger, String table, TransferBundle bundle) throws SQLException, UserAbortedException {
		// SELECT * copies every column, and the insert uses the same names, so the warehouse table
		// must have each of them.
		JDBCPreparedStatement query = sourceConnection.prepareStatement(logger, "SELECT *\nFROM "
				+ sourceConnection.enhanceTableName(JDBCConstants.quoteIdentifier(table)) + "\nWHERE "
				+ JDBCConstants.quoteIdentifier(FWHConstants.COL_BUNDLE_CODE) + " = ?");
		try {
			query.setData(0, Int32.valueOf(bundle.getOriginalBundleCode()));
			JDBCResultSet rs = query.executeQuery();
			try {
				DataRowMetaData metaData = rs.getDataRowMetaData();
				List<String> columns = new ArrayList<>();
				// Stays -1 when no column matches the bundle code name case-insensitively; then no
				// value is replaced.
				int bundleColumn = -1;
				for (int i = 0; i < metaData.getColumnCount(); i++) {
					columns.add(metaData.getColumnName(i));
					if (metaData.getColumnName(i).equalsIgnoreCase(FWHConstants.COL_BUNDLE_CODE)) {
						bundleColumn = i;
					}
				}
				JDBCPreparedStatement insert = targetConnection.createInsertStatement(logger, table, columns);
				try {
					MutableInputDataRow row = new MutableInputDataRow(metaData);
					while (rs.next()) {
						rs.fillDataRow(row);
						for (int i = 0; i < columns.size(); i++) {
							// Only the bundle code column gets the new code; all other values go
							// in as read.
							insert.setData(i, i == bundleColumn ? Int32.valueOf(bundle.getNewBundleCode()) : row.getData(i));
						}
						insert.executeUpdate();
						// Counts each copied row on the bundle, as transferPostings does for
						// postings.
						bundle.incCounter();
					}
				} finally {
					insert.close();
				}
			} finally {
				rs.close();
			}
		} finally {
			query.close();
		}
	}

	/**
	 * Transfers the postings of one bundle from startKey through endKey, each with its lines, after
	 * the transformations; runs on a transfer thread with connections of its own.
	 */
	private TransferCounts transferPostings(List<TransformationConfiguration> transformations, LNFWHVersion version, ProcessLogger logger,
			PostingKey startKey, PostingKey endKey) throws SQLException, UserAbortedException {
		// The range lies within the bundle of startKey; the bundle code of endKey is not used.
		TransferBundle bundle = bundles.get(startKey.getBundleCode());
		if (bundle == null) {
			throw new SQLException("Bundle " + startKey.getBundleCode() + " of " + startKey + " is missing in table " + FWHConstants.TABLE_BUNDLE);
		}
		// Each call opens its own connections from the shared configs, because it runs on a
		// transfer thread; the shared connections are not used here.
		JDBCConnection source = JDBCConnectionFactory.createConnection(sourceConnection.getDatabaseConfig());
		JDBCConnection target = JDBCConnectionFactory.createConnection(targetConnection.getDatabaseConfig());
		try {
			source.open();
			target.open();
			List<TransferPosting> postings = readPostings(logger, source, startKey, endKey);
			int lineCount = 0;
			// Bundle code, posting code and period take parameters 0 to 2, which is why
			// line.fillPreparedStatement starts at index 3.
			List<String> lineColumns = new ArrayList<>(Arrays.asList(FWHConstants.COL_BUNDLE_CODE, FWHConstants.COL_FINANCIAL_POSTING_CODE,
					FWHConstants.COL_PERIOD));
			lineColumns.addAll(lineValueColumns());
			JDBCPreparedStatement insertPosting = TransferStatementType.INSERT_POSTING_UPDATE.createStatement(logger, target);
			JDBCPreparedStatement insertLine = target.createInsertStatement(logger, FWHConstants.TABLE_FINANCIAL_POSTING_LINE, lineColumns);
			try {
				for (TransferPosting posting : postings) {
					// The posting may be routed into another bundle, such as one an adjust posting
					// transformation created; its new code then goes on the posting and all its
					// lines.
					TransferBundle postingBundle = transform(transformations, bundle, posting);
					Int32 bundleCode = Int32.valueOf(postingBundle.getNewBundleCode());
					insertPosting.setData(0, bundleCode);
					// Fills the posting's remaining parameters after the bundle code at index 0.
					posting.fillPreparedStatement(insertPosting);
					insertPosting.executeUpdate();
					for (TransferLine line : posting.getPostingLines()) {
						insertLine.setData(0, bundleCode);
						// Lines take the posting code from the posting's key and the period from
						// the posting, not from their own row.
						insertLine.setData(1, Int32.valueOf(posting.createPostingKey().getPostingCode()));
						insertLine.setData(2, Int32.valueOf(posting.getPeriod()));
						line.fillPreparedStatement(insertLine, 3, dimensions);
						insertLine.executeUpdate();
						lineCount++;
					}
					// Counted on the bundle the posting went into, which may differ from the
					// bundle it was read from.
					postingBundle.incCounter();
				}
			} finally {
				insertPosting.close();
				insertLine.close();
			}
			// Counts are reported under the source bundle code, even when postings went into
			// created bundles.
			return new TransferCounts(startKey.getBundleCode(), postings.size(), lineCount);
		} finally {
			target.close();
			source.close();
		}
	}

	/** LineNumber, a column per dimension, the amounts and the description: the columns TransferLine reads and writes. */
	private List<String> lineValueColumns() {
		// Example: with dimensions A and B this yields LineNumber, the two dimension columns, then
		// the six amount, currency and description columns, nine in all.
		List<String> columns = new ArrayList<>(Collections.singletonList(FWHConstants.COL_LINE_NUMBER));
		for (DimensionContainer dimension : dimensions) {
			columns.add(FWHConstants.createDimensionColumnName(dimension.getCode()));
		}
		columns.addAll(Arrays.asList(FWHConstants.COL_DEBIT, FWHConstants.COL_CREDIT, FWHConstants.COL_TRANSACTION_CURRENCY_CODE,
				FWHConstants.COL_DEBIT_TC, FWHConstants.COL_CREDIT_TC, FWHConstants.COL_POSTING_DESCRIPTION));
		return columns;
	}

	private List<TransferPosting> readPostings(ProcessLogger logger, JDBCConnection source, PostingKey startKey, PostingKey endKey)
			throws SQLException, UserAbortedException {
		// The same three parameters, bound by setRange, select one bundle's postings with codes
		// from start to end inclusive, in code order.
		String range = "\nWHERE " + JDBCConstants.quoteIdentifier(FWHConstants.COL_BUNDLE_CODE) + " = ?\nAND "
				+ JDBCConstants.quoteIdentifier(FWHConstants.COL_FINANCIAL_POSTING_CODE) + " >= ?\nAND "
				+ JDBCConstants.quoteIdentifier(FWHConstants.COL_FINANCIAL_POSTING_CODE) + " <= ?\nORDER BY "
				+ JDBCConstants.quoteIdentifier(FWHConstants.COL_FINANCIAL_POSTING_CODE);
		// Keyed by posting code in the order read; a repeated code would replace the earlier
		// posting.
		Map<Integer, TransferPosting> postings = new LinkedHashMap<>();
		JDBCPreparedStatement postingQuery = source.prepareStatement(logger, selectSql(source, FWHConstants.TABLE_FINANCIAL_POSTING,
				Arrays.asList(FWHConstants.COL_BUNDLE_CODE, FWHConstants.COL_FINANCIAL_POSTING_CODE, FWHConstants.COL_PERIOD,
						FWHConstants.COL_DATA_SOURCE_POSTING_CODE, FWHConstants.COL_DATA_SOURCE_POSTING_DATE, FWHConstants.COL_DOCUMENT_CODE,
						FWHConstants.COL_DOCUMENT_DATE, FWHConstants.COL_CREATION_DATE, FWHConstants.COL_CREATOR, FWHConstants.COL_DESCRIPTION,
						FWHConstants.COL_DMS_CODE), range));
		try {
			setRange(postingQuery, startKey, endKey);
			JDBCResultSet rs = postingQuery.executeQuery();
			try {
				MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
				while (rs.next()) {
					rs.fillDataRow(row);
					TransferPosting posting = new TransferPosting(row, dimensionCodeType);
					postings.put(posting.createPostingKey().getPostingCode(), posting);
				}
			} finally {
				rs.close();
			}
		} finally {
			postingQuery.close();
		}
		// Bundle and posting code come first, so TransferLine reads its values from index 2.
		List<String> lineColumns = new ArrayList<>(Arrays.asList(FWHConstants.COL_BUNDLE_CODE, FWHConstants.COL_FINANCIAL_POSTING_CODE));
		lineColumns.addAll(lineValueColumns());
		JDBCPreparedStatement lineQuery = source.prepareStatement(logger, selectSql(source, FWHConstants.TABLE_FINANCIAL_POSTING_LINE,
				lineColumns, range + ", " + JDBCConstants.quoteIdentifier(FWHConstants.COL_LINE_NUMBER)));
		try {
			setRange(lineQuery, startKey, endKey);
			JDBCResultSet rs = lineQuery.executeQuery();
			try {
				MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
				while (rs.next()) {
					rs.fillDataRow(row);
					// Index 1 is the posting code; a line whose posting is not among those read
					// throws.
					TransferPosting posting = postings.get(row.getInt(1));
					if (posting == null) {
						throw new SQLException("Line of posting " + row.getInt(1) + " of bundle " + row.getInt(0) + " without posting");
					}
					posting.addPostingLine(new TransferLine(row, 2, dimensions, dimensionCodeType));
				}
			} finally {
				rs.close();
			}
		} finally {
			lineQuery.close();
		}
		// A new list in posting code order.
		return new ArrayList<>(postings.values());
	}

	/**
	 * Binds the start's bundle code and the two posting codes; the end key's bundle code is not
	 * bound.
	 */
	private static void setRange(JDBCPreparedStatement statement, PostingKey startKey, PostingKey endKey) throws SQLException {
		statement.setData(0, Int32.valueOf(startKey.getBundleCode()));
		statement.setData(1, Int32.valueOf(startKey.getPostingCode()));
		statement.setData(2, Int32.valueOf(endKey.getPostingCode()));
	}

	/** Applies the transformations that apply to the bundle; returns the bundle the posting goes into. */
	private TransferBundle transform(List<TransformationConfiguration> transformations, TransferBundle bundle, TransferPosting posting) {
		// Each transformation sees the bundle chosen by the ones before it, since appliesToBundle
		// is checked against current.
		TransferBundle current = bundle;
		for (TransformationConfiguration transformation : transformations) {
			if (!transformation.appliesToBundle(current)) {
				continue;
			}
			if (transformation instanceof AdjustPostingTransformationConfiguration) {
				// Keyed by the original code of the bundle read, not of current; computeIfAbsent
				// on the concurrent map makes threads on the same bundle share one set, and the
				// lock lets only one of them use the set at a time.
				Set<TransferBundle> created = createdBundles.computeIfAbsent(bundle.getOriginalBundleCode(), code -> new LinkedHashSet<>());
				synchronized (created) {
					TransferBundle target = ((AdjustPostingTransformationConfiguration) transformation).transform(this, posting, current, created);
					// A null result keeps the posting in its current bundle.
					if (target != null) {
						current = target;
					}
				}
			} else if (transformation instanceof AdjustBookingLineTransformationConfiguration) {
				// Line transformations work on each line that appliesToLine accepts, leaving the
				// posting's bundle as it is.
				for (TransferLine line : posting.getPostingLines()) {
					if (transformation.appliesToLine(line)) {
						// the element names are kept per period of the posting
						((AdjustBookingLineTransformationConfiguration) transformation).transform(elementAttributeHandler, current,
								posting.getPeriod(), line);
					}
				}
			} else if (transformation instanceof CounterBookingLineTransformationConfiguration) {
				((CounterBookingLineTransformationConfiguration) transformation).transform(elementAttributeHandler, current, posting);
			}
		}
		// The bundle the posting and all its lines are written into.
		return current;
	}

	/** Inserts the bundles that received values, those of the import and those transformations created. */
	private void writeBundles(ProcessLogger logger) throws SQLException, UserAbortedException {
		// The import's bundles first, then those created per source bundle; only those whose
		// shouldBeInserted is true are written.
		List<TransferBundle> all = new ArrayList<>(bundles.values());
		for (Set<TransferBundle> created : createdBundles.values()) {
			all.addAll(created);
		}
		// One insert statement on the shared target connection is reused for all bundles.
		JDBCPreparedStatement insert = TransferStatementType.INSERT_BUNDLE_UPDATE.createStatement(logger, targetConnection);
		try {
			for (TransferBundle bundle : all) {
				if (bundle.shouldBeInserted()) {
					bundle.fillPreparedStatement(insert);
					insert.executeUpdate();
				}
			}
		} finally {
			insert.close();
		}
	}

	/**
	 * Writes the element attributes of the import and the element names the transformations set
	 * into the warehouse. Per element and fiscal year, the imported values replace the warehouse's
	 * in their periods; the warehouse's other periods keep their values.
	 */
	private void transferElementAttributes(ProcessLogger logger) throws SQLException, FinancialWarehouseVerificationException, UserAbortedException {
		// Distinct legal entity, dimension and attribute triples of the import; the linked set
		// drops duplicates and keeps the order found.
		Set<List<String>> combinations = new LinkedHashSet<>();
		JDBCResultSet rs = sourceConnection.executeQuery(logger, QueryContext.create("SELECT DISTINCT "
				+ JDBCConstants.quoteIdentifier(FWHConstants.COL_LEGAL_ENTITY_CODE) + ", " + JDBCConstants.quoteIdentifier(FWHConstants.COL_DIMENSION_CODE)
				+ ", " + JDBCConstants.quoteIdentifier(FWHConstants.COL_ATTRIBUTE_CODE) + "\nFROM "
				+ sourceConnection.enhanceTableName(JDBCConstants.quoteIdentifier(FWHConstants.TABLE_ELEMENT_ATTRIBUTE))));
		try {
			MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
			while (rs.next()) {
				rs.fillDataRow(row);
				combinations.add(Arrays.asList(row.getString(0), row.getString(1), row.getString(2)));
			}
		} finally {
			rs.close();
		}
		// Adds the name attribute for every bundle's accounting area code and each dimension for
		// which transformations stored names in the handler.
		for (TransferBundle bundle : bundles.values()) {
			for (DimensionContainer dimension : dimensions) {
				if (elementAttributeHandler.hasAttributes(bundle.getAccountingAreaCode(), dimension.getCode(), FWHConstants.ATTRIBUTE_NAME)) {
					combinations.add(Arrays.asList(bundle.getAccountingAreaCode(), dimension.getCode(), FWHConstants.ATTRIBUTE_NAME));
				}
			}
		}
		// One delete and one insert statement serve all combinations.
		JDBCPreparedStatement delete = DeleteAttributeOperation.createDeleteStatement(logger, targetConnection);
		JDBCPreparedStatement insert = InsertAttributeOperation.createInsertStatement(logger, targetConnection);
		try {
			for (List<String> combination : combinations) {
				String legalEntity = combination.get(0);
				String dimension = combination.get(1);
				String attribute = combination.get(2);
				// The import's rows of this combination join the names the transformations put
				// into the handler, and the next call takes them back out per element.
				elementAttributeHandler.addTemporaryElementAttributes(readAttributes(logger, sourceConnection, legalEntity, dimension, attribute));
				Map<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> imported =
						elementAttributeHandler.getAndCleanElementAttributes(legalEntity, dimension, attribute);
				// Read from the warehouse for the same combination, to be merged with the imported
				// records.
				Map<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> stored = readAttributes(logger, targetConnection, legalEntity, dimension,
						attribute);
				// Only elements the import has are touched; elements found only in the warehouse
				// keep all their rows.
				for (Map.Entry<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> element : imported.entrySet()) {
					// period -> record of that single period; the imported ones replace the stored
					TreeMap<Integer, AttributeRecord> periods = new TreeMap<>();
					Map<YearPeriod, AttributeRecord> old = stored.get(element.getKey());
					if (old != null) {
						for (AttributeRecord record : old.values()) {
							// Every stored record of the element is deleted; its periods are
							// re-inserted from the merged map.
							new DeleteAttributeOperation(record, dimensionCodeType).writeRow(delete, false, 0);
							// Stored single periods go in first, so imported ones put later
							// replace them: stored 1 to 12 as X and imported 5 as Y give 1 to 4 X,
							// 5 Y, 6 to 12 X.
							for (AttributeRecord single : record.expand()) {
								periods.put(single.getFirstPeriod(), single);
							}
						}
					}
					for (AttributeRecord record : element.getValue().values()) {
						for (AttributeRecord single : record.expand()) {
							periods.put(single.getFirstPeriod(), single);
						}
					}
					// The merged periods are joined back into ranges before inserting; the example
					// above yields three records.
					for (AttributeRecord record : collapse(periods)) {
						new InsertAttributeOperation(AttributeOperation.OperationType.INSERT_NEW, record, dimensionCodeType).writeRow(insert, false, 0);
					}
				}
			}
		} finally {
			delete.close();
			insert.close();
		}
	}

	/** All attribute records of the legal entity, dimension and attribute in the database. */
	private static Map<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> readAttributes(ProcessLogger logger, JDBCConnection connection,
			String legalEntity, String dimension, String attribute) throws SQLException, FinancialWarehouseVerificationException, UserAbortedException {
		// Works on either connection, so the same reader serves imported and stored attributes.
		Map<ElementAttributeKey, Map<YearPeriod, AttributeRecord>> result = new HashMap<>();
		ElementAttributeReader reader = new ElementAttributeReader(logger, connection, legalEntity, dimension, attribute);
		try {
			// each batch holds one element; loadRows replaces the map's content with the next
			while (reader.firstElementCode() != null) {
				// Collects the current batch before loading the next; the loop ends when the
				// reader has no element left.
				result.putAll(reader.getElementMap());
				reader.loadRows();
			}
		} finally {
			reader.close();
		}
		return result;
	}

	/** Joins records of following periods with equal values into one record each. */
	private static List<AttributeRecord> collapse(TreeMap<Integer, AttributeRecord> periods) {
		// Walks the records in period order, extending a run while the next starts right after it
		// with the same value type and value: periods 1, 2 and 3 with values X, X and Y give 1 to
		// 2 X and 3 Y.
		List<AttributeRecord> result = new ArrayList<>();
		AttributeRecord first = null;
		AttributeRecord last = null;
		for (AttributeRecord record : periods.values()) {
			// A gap breaks the run, so periods 1 and 3 with equal values stay two records.
			if (last != null && last.getLastPeriod() + 1 == record.getFirstPeriod() && last.getValueType() == record.getValueType()
					&& java.util.Objects.equals(last.getValue(), record.getValue())) {
				last = record;
				continue;
			}
			if (first != null) {
				result.add(join(first, last));
			}
			first = record;
			last = record;
		}
		// Closes the last run; an empty map gives an empty list.
		if (first != null) {
			result.add(join(first, last));
		}
		return result;
	}

	/**
	 * Everything comes from the first record except the last period, which comes from the last
	 * one.
	 */
	private static AttributeRecord join(AttributeRecord first, AttributeRecord last) {
		return new AttributeRecord(first.getDimensionCode2(), first.getLegalEntityCode2(), first.getElementCode2(), first.getAttributeCode2(),
				first.getFiscalYear(), first.getFirstPeriod(), last.getLastPeriod(), first.getValueType(), first.getValue());
	}

	/**
	 * Records the last posting IDs of the import: a new one is inserted, a stored one is replaced
	 * unless it is the higher number.
	 */
	private void transferLastFinancialPostings(ProcessLogger logger) throws SQLException, UserAbortedException {
		// The four key columns, then the ID at index 4.
		List<String> columns = Arrays.asList(FWHConstants.COL_LEGAL_ENTITY_CODE, FWHConstants.COL_ADJUSTMENT_LEVEL_CODE,
				FWHConstants.COL_DATA_LEVEL_CODE, FWHConstants.COL_FISCAL_YEAR, FWHConstants.COL_LAST_FINANCIAL_POSTING_ID);
		JDBCPreparedStatement query = TransferStatementType.LASTFINANCIALPOSTINGID_QUERY.createStatement(logger, targetConnection);
		JDBCPreparedStatement insert = TransferStatementType.INSERT_LASTFINANCIALPOSTINGID_UPDATE.createStatement(logger, targetConnection);
		JDBCPreparedStatement update = TransferStatementType.UPDATE_LASTFINANCIALPOSTINGID_UPDATE.createStatement(logger, targetConnection);
		try {
			for (Object[] row : readRows(logger, FWHConstants.TABLE_LAST_FINANCIAL_POSTING, columns)) {
				// A NIL ID becomes null, then empty text with NaN as its number.
				LastPosting imported = toLastPosting(((Data<?>) row[4]).isNIL() ? null : row[4].toString());
				for (int i = 0; i < 4; i++) {
					query.setData(i, (Data) row[i]);
				}
				LastPosting stored = null;
				JDBCResultSet rs = query.executeQuery();
				try {
					// Only the first row found counts as the stored ID.
					if (rs.next()) {
						MutableInputDataRow result = new MutableInputDataRow(rs.getDataRowMetaData());
						rs.fillDataRow(result);
						stored = toLastPosting(result.getString(0));
					}
				} finally {
					rs.close();
				}
				// Without a stored ID the imported one is inserted; otherwise it replaces the
				// stored one when either is not a number or the imported is higher: stored 100 and
				// imported 99 keeps 100.
				if (stored == null) {
					for (int i = 0; i < 4; i++) {
						insert.setData(i, (Data) row[i]);
					}
					insert.setData(4, VarChar.valueOf(imported.getOriginalLastFinancialPostingID()));
					insert.executeUpdate();
				} else if (Double.isNaN(stored.getLastFinancialPostingID()) || Double.isNaN(imported.getLastFinancialPostingID())
						|| imported.getLastFinancialPostingID() > stored.getLastFinancialPostingID()) {
					// The ID is parameter 0 and the four key values follow at 1 to 4.
					update.setData(0, VarChar.valueOf(imported.getOriginalLastFinancialPostingID()));
					for (int i = 0; i < 4; i++) {
						update.setData(i + 1, (Data) row[i]);
					}
					update.executeUpdate();
				}
			}
		} finally {
			query.close();
			insert.close();
			update.close();
		}
	}

	/** The ID as number (NaN where it is none) with its text. */
	private static LastPosting toLastPosting(@Nullable String id) {
		// Null becomes empty text and other text is trimmed: " 42 " gives 42.0 with text "42",
		// while empty or non-numeric text gives NaN.
		String text = id == null ? "" : id.trim();
		double number;
		try {
			number = Double.parseDouble(text);
		} catch (NumberFormatException e) {
			number = Double.NaN;
		}
		return new LastPosting(number, text);
	}

	/**
	 * Quoted columns joined by commas, then the table name as the connection writes it; rest is
	 * appended as is for WHERE and ORDER BY clauses.
	 */
	private static String selectSql(JDBCConnection connection, String table, List<String> columns, String rest) {
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(JDBCConstants.quoteIdentifier(columns.get(i)));
		}
		return sql.append("\nFROM ").append(connection.enhanceTableName(JDBCConstants.quoteIdentifier(table))).append(rest).toString();
	}
}
