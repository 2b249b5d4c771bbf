/*
 * Writes, for the one position model given at construction, the stored totals of all its accounts
 * as rows through RowOutputHandler. fillOutput walks the model's accounts and fetches each
 * account's persistent values from ValueDatabaseFacade. It passes only values that have totals to
 * writeRows, which emits at most one row per month of the value's time-level month range. The
 * column set is fixed in a static block. checkAccess is a separate static check of the
 * show-accounts permission.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.lisa.datawrapper.data.DataTypes;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.servlet.model.structureio.read.ReadFactsHandler;
import com.calnolio.summa.servlet.model.structureio.read.RowOutputHandler;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.LNActionException;
import com.calnolio.summa.shared.SummaPermissions;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the stored values of the accounts of one position model: one row per account, value key
 * (consolidation unit, data level, adjustment level, transaction type, currencies, partner) and
 * month with a value. Objects are given by their object ID, the period as "yyyy-mm".
 */
public class FinancialPositionModelFactsHandler implements ReadFactsHandler {

	/**
	 * The LinkedHashMap keeps the declared column order, and the unmodifiable wrapper is shared by
	 * all instances.
	 */
	static final Map<String, DataType> OUTPUT_COLUMNS;

	static {
		Map<String, DataType> columns = new LinkedHashMap<>();
		columns.put("AccountID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("ConsolidationUnitID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("DataLevelID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("AdjustmentLevelID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("TransactionTypeID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("TransactionCurrencyID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("DisplayCurrencyID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("PartnerID", DataTypes.VARCHAR_UNLIMITED);
		columns.put("Period", DataTypes.VARCHAR_UNLIMITED);
		columns.put("Value", DataTypes.DOUBLE);
		OUTPUT_COLUMNS = Collections.unmodifiableMap(columns);
	}

	/**
	 * The only state of an instance: set once in the constructor and read by fillOutput.
	 */
	private final FinancialPositionModel model;

	public FinancialPositionModelFactsHandler(FinancialPositionModel model, ActionAccessRequest accessRequest, Set<String> requestedColumns) {
		this.model = model;
	}

	/**
	 * @throws LNActionException where the user may not see accounts
	 */
	static void checkAccess(ActionAccessRequest accessRequest) throws LNActionException {
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.SHOW_ACCOUNTS)) {
			throw LNActionException.createInternalError(UIText.DE("Sie haben nicht die Berechtigung, Konten zu sehen!"));
		}
	}

	@Override
	public Map<String, DataType> getColumnsForOutput() {
		return OUTPUT_COLUMNS;
	}

	@Override
	public void fillOutput(RowOutputHandler out) throws IOException {
		Iterator<Account> accounts = model.getAllAccounts();
		while (accounts.hasNext()) {
			Account account = accounts.next();
			Iterator<PersistentValue> values = ValueDatabaseFacade.getAllValueHolderValues(account);
			while (values.hasNext()) {
				PersistentValue value = values.next();
				// Values without totals produce no rows at all, whatever their key is.
				if (value.hasTotalValues()) {
					writeRows(out, account, value);
				}
			}
		}
	}

	private static void writeRows(RowOutputHandler out, Account account, PersistentValue value) throws IOException {
		// Every month of the value's time level is visited, so one value yields at most one row
		// per month.
		for (Month month : value.getTimeLevel().getMonthRange()) {
			long amount = value.getTotalValueAt(month);
			// the extreme values stand for "no value"
			if (amount == 0 || amount == Long.MIN_VALUE || amount == Long.MAX_VALUE) {
				// Zero is skipped as well, so a month whose total is zero is left out of the
				// output instead of being written as 0.0.
				continue;
			}
			// Any setValue, or writeRow, may throw OutputRowFilteredException. The catch then
			// clears the values set so far, and the loop goes on with the next month.
			try {
				// Key columns hold object IDs from oid; a key part that is null or not
				// Identifiable becomes a null cell.
				out.setValue("AccountID", oid(account));
				out.setValue("ConsolidationUnitID", oid(value.getFinancialValueHolder()));
				out.setValue("DataLevelID", oid(value.getTimeLevel()));
				out.setValue("AdjustmentLevelID", oid(value.getValuationLevel()));
				out.setValue("TransactionTypeID", oid(value.getTransactionType()));
				out.setValue("TransactionCurrencyID", oid(value.getTransactionCurrency()));
				out.setValue("DisplayCurrencyID", oid(value.getDisplayCurrency()));
				out.setValue("PartnerID", oid(value.getLegalEntityPartner()));
				// Same period format as the comment output: year 987 with month 11 gives
				// "0987-11".
				out.setValue("Period", String.format("%04d-%02d", month.getYear(), month.getMonthOfYear()));
				// AccountUtil converts the stored long to a double using the account's type and
				// the display currency's decimal digits; Double.toString then gives the text of
				// the cell.
				out.setValue("Value", Double.toString(AccountUtil.toDoubleValue(amount, account.getAccountType(), value.getDisplayCurrency().getDecimalDigits())));
				out.writeRow();
			} catch (RowOutputHandler.OutputRowFilteredException e) {
				// a filtered row is not written; the next one starts empty
				out.clearValues();
			}
		}
	}

	@Nullable
	private static String oid(@Nullable Object element) {
		// instanceof is false for null, so a missing key part gives null without a separate check.
		return element instanceof Identifiable ? Long.toString(((Identifiable) element).getObjectID()) : null;
	}
}
