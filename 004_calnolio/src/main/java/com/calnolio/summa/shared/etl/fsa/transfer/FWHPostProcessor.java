package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConnectionFactory;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ln.base_data.text.Text;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves the imported data from the temporary database into the financial warehouse. While the
 * postings are transformed, new bundles get codes following the warehouse's highest one, and the
 * adjustment and data levels the transformations introduce are collected to be written into the
 * warehouse afterwards.
 */
public class FWHPostProcessor {

	private final JDBCConnection sourceConnection;
	private final JDBCConnection targetConnection;
	@Nullable
	private final FinancialWarehouseThreadConfiguration threadConfiguration;
	private final String userName;
	private final String etlProcessName;
	// -1 until the warehouse's bundle codes were read
	private final AtomicInteger lastBundleID = new AtomicInteger(-1);
	private final Map<String, String> adjustmentLevels = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, String> dataLevels = Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * @param threadConfiguration how many threads transfer the postings; null for the default
	 */
	public FWHPostProcessor(JDBCDatabaseConfig sourceConfig, JDBCDatabaseConfig targetConfig,
			@Nullable FinancialWarehouseThreadConfiguration threadConfiguration, String userName, String etlProcessName) {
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

	@NotNull
	public JDBCConnection getSourceConnection() {
		return sourceConnection;
	}

	@NotNull
	public JDBCConnection getTargetConnection() {
		return targetConnection;
	}

	/** Reads the highest bundle code of the warehouse; new bundles are numbered after it. The target connection must be open. */
	public void readBundleCodes(@NotNull ProcessLogger logger) throws SQLException, UserAbortedException {
		JDBCResultSet rs = targetConnection.executeQuery(logger, QueryContext.create(
				"SELECT MAX(" + JDBCConstants.quoteIdentifier(FWHConstants.COL_BUNDLE_CODE) + ")\nFROM "
						+ targetConnection.enhanceTableName(JDBCConstants.quoteIdentifier(FWHConstants.TABLE_BUNDLE))));
		try {
			int max = 0;
			if (rs.next()) {
				MutableInputDataRow row = new MutableInputDataRow(rs.getDataRowMetaData());
				rs.fillDataRow(row);
				max = row.getInt(0);
			}
			lastBundleID.set(max);
		} finally {
			rs.close();
		}
	}

	/** The code of a new bundle; safe to call from several transfer threads. */
	public int getNextBundleID() {
		if (lastBundleID.get() < 0) {
			throw new IllegalStateException("the warehouse's bundle codes were not read");
		}
		return lastBundleID.incrementAndGet();
	}

	/** Notes an adjustment level a transformation books on; the first name given for a code is kept. */
	public void addAdjustmentLevel(@NotNull String code, String name) {
		adjustmentLevels.putIfAbsent(code, name);
	}

	public void addDataLevel(@NotNull String code, String name) {
		dataLevels.putIfAbsent(code, name);
	}

	/** Inserts the noted levels the warehouse doesn't have yet. The target connection must be open. */
	public void writeLevels(@NotNull ProcessLogger logger) throws SQLException, UserAbortedException {
		writeLevels(logger, FWHConstants.TABLE_ADJUSTMENT, FWHConstants.COL_ADJUSTMENT_LEVEL_CODE, adjustmentLevels);
		writeLevels(logger, FWHConstants.TABLE_DATA_LEVEL, FWHConstants.COL_DATA_LEVEL_CODE, dataLevels);
	}

	private void writeLevels(ProcessLogger logger, String table, String codeColumn, Map<String, String> levels)
			throws SQLException, UserAbortedException {
		synchronized (levels) {
			for (Map.Entry<String, String> level : levels.entrySet()) {
				JDBCPreparedStatement query = targetConnection.createQueryStatement(logger, table,
						Collections.singletonList(codeColumn), Collections.singletonList(codeColumn));
				boolean exists;
				try {
					query.setData(1, VarChar.valueOf(level.getKey()));
					JDBCResultSet rs = query.executeQuery();
					exists = rs.next();
					rs.close();
				} finally {
					query.close();
				}
				if (!exists) {
					JDBCPreparedStatement insert = targetConnection.createInsertStatement(logger, table,
							Arrays.asList(codeColumn, FWHConstants.COL_NAME));
					try {
						insert.setData(1, VarChar.valueOf(level.getKey()));
						insert.setData(2, Text.safeValueOf(level.getValue()));
						insert.executeUpdate();
					} finally {
						insert.close();
					}
				}
			}
		}
	}
}
