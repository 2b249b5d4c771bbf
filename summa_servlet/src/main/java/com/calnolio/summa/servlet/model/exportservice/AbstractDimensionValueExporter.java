/*
 * Template for exporting account values across dimension combinations. createExport calls
 * startExport, reads and writes the values, then calls finishExport, and subclasses supply the
 * iterator and the output format. Reading runs as read accesses on the model's base database
 * executor. The first access lets the iterator collect booked journal keys. The accesses after it
 * walk the iterator, build an AccountValueKey for each combination, fetch its ValueArray and pass
 * one value per usable month to writeValue.
 */
package com.calnolio.summa.servlet.model.exportservice;

import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahReadAccess;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.ConsolidationUnitParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DataLevelParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DimensionParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DisplayCurrencyParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.ValueHolderParameter;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;

import java.io.IOException;

import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseAccessExecutor;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;

public abstract class AbstractDimensionValueExporter {

	public static class IncompleteDimensionParameterException extends Exception {
		public IncompleteDimensionParameterException(String message) {
			super(message);
		}
	}

	/**
	 * The steps run strictly in this order. An exception from startExport or exportValues
	 * propagates before finishExport runs.
	 */
	public final void createExport(String userName, ModelKey modelKey)
			throws DatabaseAccessException, TimeoutException, IOException, DatabaseException {
		startExport();
		exportValues(userName, modelKey);
		finishExport();
	}

	/**
	 * Called once per export, outside any database access. The returned iterator is then filled
	 * and consumed by the accesses in exportValues.
	 */
	protected abstract DimensionParameterIterator createDimensionParameterIterator(String userName, ModelKey modelKey)
			throws DatabaseAccessException, TimeoutException, DatabaseException;

	protected abstract void startExport() throws IOException;

	/**
	 * Called once per usable month of each key. The key is the single instance that the iterator
	 * overwrites on each step, so implementations must read its fields during the call and not
	 * keep the reference.
	 */
	protected abstract void writeValue(DimensionParameterKey key, Month month, long value) throws IOException;

	protected abstract void finishExport() throws IOException;

	private void exportValues(String userName, ModelKey modelKey)
			throws DatabaseAccessException, TimeoutException, DatabaseException {
		DatabaseAccessExecutor databaseAccessExecutor = IMDBManager.instance().getBaseIMDB(modelKey)
				.getDatabaseAccessExecutor();

		final DimensionParameterIterator dimensionParameterIterator = createDimensionParameterIterator(userName,
				modelKey);

		// Booked keys must be collected before the first hasNext. The iterator's hasNext checks
		// them to skip account value holders that have no booked journal for the time level in any
		// financial area of the consolidation unit.
		databaseAccessExecutor
				.execute(new SarahReadAccess(userName, "fillBookedAccountJournalsModelAccess-ModelAccess") {

					@Override
					public void execute() {
						dimensionParameterIterator.collectBookedKeys();
					}

				});

		// Each access drains the iterator in its inner loop, and the outer loop starts another
		// access only while entries remain.
		while (dimensionParameterIterator.hasNext()) {
			databaseAccessExecutor.execute(new SarahReadAccess(userName, "exportDimensionValues-ModelAccess") {

				@Override
				public void execute() throws Exception {
					// One holder is reused for all keys. Transaction currency and the partner
					// value provider OID are set once, and the remaining OIDs are overwritten for
					// each key.
					AccountValueKey.ParameterHolder paramHolder = new AccountValueKey.ParameterHolder();
					paramHolder.setTransactionCurrencyOID(
							SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder().getObjectID());
					paramHolder.setLegalEntityPartnerValueProviderOID(4203);

					while (dimensionParameterIterator.hasNext()) {
						final DimensionParameterKey key = dimensionParameterIterator.next();
						DataLevelParameter dataLevelParameter = key.getDataLevelParameter();
						DimensionParameter adjustmentLevelParameter = key.getAdjustmentLevelParameter();
						ConsolidationUnitParameter consolidationUnitParameter = key.getConsolidationUnitParameter();
						ValueHolderParameter valueHolderParameter = key.getValueHolderParameter();
						DimensionParameter transactionTypeParameter = key.getTransactionTypeParameter();
						DisplayCurrencyParameter displayCurrencyParameter = key.getDisplayCurrencyParameter();

						paramHolder.setValueHolderOID(valueHolderParameter.getOid());
						paramHolder.setConsolidatableOID(consolidationUnitParameter.getOid());
						paramHolder.setTimeLevelOID(dataLevelParameter.getOid());
						paramHolder.setValuationLevelOID(adjustmentLevelParameter.getOid());
						paramHolder.setDisplayCurrencyOID(displayCurrencyParameter.getOid());
						// The iterator always sets the transaction type to its shared unassigned
						// parameter, so this is a one-element array holding OID -9999.
						paramHolder.setTransactionTypeOIDs(new long[] { transactionTypeParameter.getOid() });

						final ValueArray valueArray = AccountValueAccessBridge
								.getValue(AccountValueKey.create(paramHolder));

						// Only the data level's usable months are written, so a key with no usable
						// months produces no writeValue call.
						for (Month month : dataLevelParameter.getUsableMonthes()) {
							final long value = valueArray.getValue(month, (byte) 23);
							writeValue(key, month, value);
						}
					}
				}
			});
		}
	}

}
