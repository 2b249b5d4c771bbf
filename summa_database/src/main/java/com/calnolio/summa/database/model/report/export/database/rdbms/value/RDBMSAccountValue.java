/*
 * Writes account values as rows of one database table, dropping values that are zero or hold no
 * value. The first call to createAccountValue or exportValues prepares the table once: it empties
 * an existing table or creates a new one, then prepares the insert statement, and the initialized
 * flag and insertStatement field carry that state to later calls. For each valuation level in the
 * config, exportValues fetches the value array and writes one row per month of the time level's
 * range. clear closes the statement and commits the rows.
 */
package com.calnolio.summa.database.model.report.export.database.rdbms.value;

import com.calnolio.lisa.jdbc.JDBCConnection;
import com.calnolio.lisa.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.report.export.database.AbstractDBExportConfig;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.value.AccountValue;
import com.calnolio.summa.database.modelutil.UIDManager;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the values of the accounts into one table: one row per account (as seen by its section),
 * consolidation unit, adjustment level, data level, display currency and month, with the value as
 * number. The table is cleared or created for the first section.
 */
public class RDBMSAccountValue implements AccountValue {

	/** The transaction type OID that stands for all transaction types. */
	private static final long ALL_TRANSACTION_TYPES = -9999L;
	/** The view of the values of permanent accounts (balances) and of the others (movements). */
	private static final byte BALANCE_VIEW = 23;
	private static final byte MOVEMENT_VIEW = 25;

	/**
	 * Supplies the connection, the quoted table and column names and the column types of the
	 * target database.
	 */
	private final RDBMSExportBuilder exportBuilder;
	private final String tableName;
	private boolean initialized;
	/**
	 * Null until initializeTable runs, and set to null again by clear; every row is written
	 * through this one prepared statement.
	 */
	private JDBCPreparedStatement insertStatement;

	public RDBMSAccountValue(@NotNull RDBMSExportBuilder exportBuilder) {
		this.exportBuilder = exportBuilder;
		// The table name is built once here and reused by the DELETE, CREATE TABLE and INSERT
		// statements.
		this.tableName = exportBuilder.getTableSQLString("LN_Value_Account");
	}

	@Override
	public void createAccountValue(FinancialPositionModel model) throws DBExportException {
		if (initialized) {
			return;
		}
		try {
			initializeTable();
		} catch (SQLException e) {
			throw new DBExportException(e);
		}
	}

	@Override
	public void exportValues(AbstractDBExportConfig config, @NotNull ValueHolder valueHolder, String accountId, String accountDesc,
			ReferencePosition posMode, @NotNull OrganisationElement orgElem, @NotNull TimeLevel timeLevel,
			@NotNull DisplayCurrency displayCurrency) throws DBExportException {
		// If the config has no month range for this time level, or the holder has no account type,
		// nothing is written and the table is not prepared.
		MonthRange months = config.getTimeLevelMap().get(timeLevel);
		AccountType accountType = valueHolder.getAccountType();
		if (months == null || accountType == null) {
			return;
		}
		// Value type 1 reads the balance view of each month; any other value type reads the
		// movement view.
		byte view = accountType.getValueType() == 1 ? BALANCE_VIEW : MOVEMENT_VIEW;
		boolean invert = posMode != null && posMode.isInvertSign();
		// The key parameters are built once; only the valuation level OID changes per loop pass,
		// so the other parts stay the same for every fetched value array.
		AccountValueKey.ParameterHolder parameters = new AccountValueKey.ParameterHolder()
				.setValueHolderOID(valueHolder.getObjectID())
				.setConsolidatableOID(orgElem.getObjectID())
				.setTimeLevelOID(timeLevel.getObjectID())
				.setTransactionCurrencyOID(SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder().getObjectID())
				.setDisplayCurrencyOID(displayCurrency.getObjectID())
				.setTransactionTypeOIDs(ALL_TRANSACTION_TYPES);
		try {
			// Prepares the table here if createAccountValue was not called first.
			if (!initialized) {
				initializeTable();
			}
			for (ValuationLevel valuationLevel : config.getValuationLevels()) {
				parameters.setValuationLevelOID(valuationLevel.getObjectID());
				ValueArray values = AccountValueAccessBridge.getValue(AccountValueKey.create(parameters), false);
				for (Month month : months) {
					// Zero is skipped as well, so a month without a row means its value was zero
					// or absent.
					long value = values.getViewValue(month, view);
					// The extreme values stand for "no value".
					if (value == 0 || value == Long.MIN_VALUE || value == Long.MAX_VALUE) {
						continue;
					}
					// The period container gives both the periodicity, written as a one-character
					// string in column 7, and the period's UID in column 8.
					UIDManager.PeriodContainer period = UIDManager.getUID(month);
					insertStatement.setString(1, accountId);
					insertStatement.setString(2, accountDesc);
					insertStatement.setString(3, UIDManager.getUID(orgElem));
					insertStatement.setString(4, UIDManager.getUID(valuationLevel));
					insertStatement.setString(5, UIDManager.getUID(timeLevel));
					insertStatement.setString(6, UIDManager.getUID(displayCurrency));
					insertStatement.setString(7, "" + period.getPeriodicity());
					insertStatement.setString(8, period.getUID());
					insertStatement.setDouble(9, AccountUtil.toDoubleValue(invert ? -value : value, accountType, 0));
					// Rows go into the table in the order account, section, consolidation unit,
					// adjustment level, data level, currency, period type, period and value; a
					// second row with the same eight key columns breaks the primary key and fails
					// as a DBExportException.
					insertStatement.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new DBExportException(e);
		}
	}

	@Override
	public void clear() throws DBExportException {
		try {
			// The null check lets clear run even when no table was ever prepared.
			if (insertStatement != null) {
				insertStatement.close();
				insertStatement = null;
			}
			// Commits every row inserted since the table was prepared.
			getConnection().commit();
		} catch (SQLException e) {
			throw new DBExportException(e);
		}
	}

	private void initializeTable() throws SQLException {
		String accountCol = exportBuilder.getSQLString("AccountUID");
		String sectionCol = exportBuilder.getSQLString("SectionUID");
		String consolidationUnitCol = exportBuilder.getSQLString("ConsolidationUnitUID");
		String adjustmentLevelCol = exportBuilder.getSQLString("AdjustmentLevelUID");
		String dataLevelCol = exportBuilder.getSQLString("DataLevelUID");
		String currencyCol = exportBuilder.getSQLString("CurrencyUID");
		String periodTypeCol = exportBuilder.getSQLString("PeriodType");
		String periodCol = exportBuilder.getSQLString("PeriodID");
		String valueCol = exportBuilder.getSQLString("Value");

		// An existing table is emptied rather than dropped, so its column layout is kept.
		if (exportBuilder.tableExists(tableName)) {
			getConnection().executeUpdate(null, "DELETE FROM " + tableName);
		} else {
			String varcharType = exportBuilder.getVarcharType();
			// The eight text columns together form the primary key; only the value column is
			// numeric.
			getConnection().executeUpdate(null, "CREATE TABLE " + tableName + " ("
					+ accountCol + " " + varcharType + "(80), "
					+ sectionCol + " " + varcharType + "(40), "
					+ consolidationUnitCol + " " + varcharType + "(80), "
					+ adjustmentLevelCol + " " + varcharType + "(40), "
					+ dataLevelCol + " " + varcharType + "(40), "
					+ currencyCol + " " + varcharType + "(40), "
					+ periodTypeCol + " " + varcharType + "(1), "
					+ periodCol + " " + varcharType + "(40), "
					+ valueCol + " " + exportBuilder.getDoubleType() + ", "
					+ "PRIMARY KEY (" + accountCol + ", " + sectionCol + ", " + consolidationUnitCol + ", " + adjustmentLevelCol
					+ ", " + dataLevelCol + ", " + currencyCol + ", " + periodTypeCol + ", " + periodCol + "))");
		}
		insertStatement = getConnection().prepareStatement("INSERT INTO " + tableName + " (" + accountCol + ", " + sectionCol
				+ ", " + consolidationUnitCol + ", " + adjustmentLevelCol + ", " + dataLevelCol + ", " + currencyCol + ", "
				+ periodTypeCol + ", " + periodCol + ", " + valueCol + ") VALUES (?,?,?,?,?,?,?,?,?)");
		// Commits the DELETE or CREATE TABLE before any rows are inserted.
		getConnection().commit();
		// Set last, so if any SQL step above fails the flag stays false and the next call tries
		// the whole setup again.
		initialized = true;
	}

	private JDBCConnection getConnection() {
		return exportBuilder.getConnection();
	}
}
