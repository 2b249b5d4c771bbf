package com.calnolio.summa.servlet.model.exportservice;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.ConsolidationUnitParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DataLevelParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DimensionParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.DisplayCurrencyParameter;
import com.calnolio.summa.servlet.model.exportservice.dimensionParameter.ValueHolderParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Iterator over the {@link DimensionParameterKey} combinations. An account value
 * holder is only included for a time level when one of the financial areas of
 * the consolidation unit has a booked journal of that account.
 * <p>
 * The returned key instance is reused by every call to {@link #next()}. This
 * {@code Iterator} is not thread-safe.
 */
public final class DimensionParameterIterator implements Iterator<DimensionParameterKey> {
	/**
	 * Value used as value to indicate unassigned objects. It is used solely as a
	 * unique dummy object.
	 */
	private static final DimensionParameter unassignedParameter = new DimensionParameter(-9999, null, null);;

	/**
	 * Time levels
	 */
	private final ArrayList<DataLevelParameter> dataLevelParameters;

	/**
	 * Adjustment levels
	 */
	private final ArrayList<DimensionParameter> adjustmentLevelParameters;

	/**
	 * Consolidation units
	 */
	private final ArrayList<ConsolidationUnitParameter> consolidationUnitParameters;

	/**
	 * Value holders
	 */
	private final ArrayList<ValueHolderParameter> valueHolderParameters;

	/**
	 * Keys of (value holder, time level, financial area) combinations for which
	 * the account has a booked journal.
	 */
	private final Set<BookedJournalKey> bookedKeys = new HashSet<>();

	/**
	 * Index of current time level
	 */
	private int dataLevelIndex = 0;

	/**
	 * Index of current consolidation unit
	 */
	private int consolidationUnitIndex = 0;

	/**
	 * Index of current value holder
	 */
	private int valueHolderIndex = 0;

	/**
	 * Index of current adjustment level
	 */
	private int adjustmentLevelIndex = 0;

	/**
	 * Index of the current currency
	 */
	private int currencyIndex = 0;

	/**
	 * The next key, when {@code hasPendingKey} is true, otherwise the key returned by the previous call to {@link #next()}
	 */
	private final DimensionParameterKey currentKey;

	/** {@code true} when {@code currentKey} contains a valid pending key */
	private boolean hasPendingKey = false;

	/**
	 * Lists that are already ArrayLists are used without copying, so the caller must not change
	 * them during iteration. Other lists are copied to allow indexed access.
	 */
	public DimensionParameterIterator(List<DataLevelParameter> dataLevels,
			List<DimensionParameter> adjustmentLevels,
			List<ConsolidationUnitParameter> consolidationUnitParameters,
			List<ValueHolderParameter> valueHolderParameters) {
		this.currentKey = new DimensionParameterKey();
		if (!(dataLevels instanceof ArrayList)) {
			dataLevelParameters = new ArrayList<>(dataLevels);
		} else {
			dataLevelParameters = (ArrayList<DataLevelParameter>) dataLevels;
		}
		if (!(adjustmentLevels instanceof ArrayList)) {
			adjustmentLevelParameters = new ArrayList<>(adjustmentLevels);
		} else {
			adjustmentLevelParameters = (ArrayList<DimensionParameter>) adjustmentLevels;
		}
		if (!(consolidationUnitParameters instanceof ArrayList)) {
			this.consolidationUnitParameters = new ArrayList<>(consolidationUnitParameters);
		} else {
			this.consolidationUnitParameters = (ArrayList<ConsolidationUnitParameter>) consolidationUnitParameters;
		}
		if (!(valueHolderParameters instanceof ArrayList)) {
			this.valueHolderParameters = new ArrayList<>(valueHolderParameters);
		} else {
			this.valueHolderParameters = (ArrayList<ValueHolderParameter>) valueHolderParameters;
		}
	}

	@Override
	public boolean hasNext() {
		// A repeated hasNext without a call to next must not advance, otherwise a key would be
		// skipped.
		if (hasPendingKey) {
			return true;
		}
		// The loops resume at the saved indices. The order is time level, consolidation unit,
		// value holder, adjustment level and display currency (innermost). Each inner index resets
		// to 0 when its loop ends. For example, 2 adjustment levels and 3 currencies give 6 keys
		// per included value holder.
		while (dataLevelIndex < dataLevelParameters.size()) {
			DataLevelParameter dataLevel = dataLevelParameters.get(dataLevelIndex);
			while (consolidationUnitIndex < consolidationUnitParameters.size()) {
				ConsolidationUnitParameter consolidationUnit = consolidationUnitParameters.get(consolidationUnitIndex);
				while (valueHolderIndex < valueHolderParameters.size()) {
					// Iterate over value holders
					ValueHolderParameter valueHolder = valueHolderParameters.get(valueHolderIndex);

					// Value holder is included when it is not an account or when a financial
					// area of the consolidation unit has a booked journal of the account for
					// the time level
					if (isIncluded(dataLevel, consolidationUnit, valueHolder)) {
						// Iterate over adjustment levels and display currencies
						while (adjustmentLevelIndex < adjustmentLevelParameters.size()) {
							DimensionParameter adjustmentLevel = adjustmentLevelParameters.get(adjustmentLevelIndex);
							// currencyIndex is advanced before returning, so the next call
							// continues with the following currency. A unit without currencies
							// yields no keys.
							if (currencyIndex < consolidationUnit.getCurrencyParameters().size()) {
								DisplayCurrencyParameter displayCurrency = consolidationUnit.getCurrencyParameters()
										.get(currencyIndex);
								currencyIndex++;
								currentKey.set(dataLevel, consolidationUnit, valueHolder, adjustmentLevel,
										unassignedParameter,
										displayCurrency);
								hasPendingKey = true;
								return true;
							} else {
								currencyIndex = 0;
								adjustmentLevelIndex++;
							}
						}
						adjustmentLevelIndex = 0;
					}
					valueHolderIndex++;
				}
				valueHolderIndex = 0;
				consolidationUnitIndex++;
			}
			consolidationUnitIndex = 0;
			dataLevelIndex++;
		}
		return false;
	}

	@Override
	public DimensionParameterKey next() {
		// hasNext is called only when no key is pending. The returned instance is overwritten by
		// the next hasNext, so a caller must copy any values it keeps.
		if (!hasPendingKey && !hasNext()) {
			throw new NoSuchElementException();
		}
		hasPendingKey = false;
		return currentKey;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * AbstractDimensionValueExporter calls this inside a read access before iterating.
	 * Non-accounts are skipped because isIncluded accepts them anyway. The set collapses journals
	 * that share the same key.
	 */
	void collectBookedKeys() {
		for (ValueHolderParameter valueHolder : valueHolderParameters) {
			if (!valueHolder.isAccount()) {
				continue;
			}
			Account account = IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(valueHolder.getOid());
			final Iterator<Journal> bookedJournals = account.getBookedJournals();
			while (bookedJournals.hasNext()) {
				final Journal journal = bookedJournals.next();
				final long timeLevelOid = journal.getTimeLevel().getObjectID();
				final long financialAreaOid = journal.getFinancialArea().getObjectID();
				// The legal entity OID must equal the one used in isIncluded, otherwise no lookup
				// matches.
				bookedKeys.add(new BookedJournalKey(valueHolder.getOid(), timeLevelOid, financialAreaOid, 4203));
			}
		}
	}

	private boolean isIncluded(DataLevelParameter dataLevel, ConsolidationUnitParameter consolidationUnit,
			ValueHolderParameter valueHolder) {
		if (!valueHolder.isAccount()) {
			// Include all non-accounts
			return true;
		}
		// A unit without financial areas excludes every account.
		for (final long financialAreaOid : consolidationUnit.getFinancialAreaOIDs()) {
			if (bookedKeys.contains(new BookedJournalKey(valueHolder.getOid(), dataLevel.getOid(), financialAreaOid, 4203))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Key of a booked journal: value holder, time level, financial area and legal
	 * entity OID.
	 */
	private static class BookedJournalKey {
		private final long valueHolderOid;
		private final long timeLevelOid;
		private final long financialAreaOid;
		private final long legalEntityOid;

		private BookedJournalKey(long valueHolderOid, long timeLevelOid, long financialAreaOid, long legalEntityOid) {
			this.valueHolderOid = valueHolderOid;
			this.timeLevelOid = timeLevelOid;
			this.financialAreaOid = financialAreaOid;
			this.legalEntityOid = legalEntityOid;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof BookedJournalKey)) {
				return false;
			}
			BookedJournalKey other = (BookedJournalKey) obj;
			if (this.valueHolderOid != other.valueHolderOid) {
				return false;
			}
			if (this.financialAreaOid != other.financialAreaOid) {
				return false;
			}
			if (this.timeLevelOid != other.timeLevelOid) {
				return false;
			}
			if (this.legalEntityOid != other.legalEntityOid) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Each long is folded as in Long.hashCode and combined with factor 31. The hash uses
			// the same four fields as equals, so the two stay consistent.
			int hash = 0;
			hash = 31 * hash + (int) (valueHolderOid ^ (valueHolderOid >>> 32));
			hash = 31 * hash + (int) (timeLevelOid ^ (timeLevelOid >>> 32));
			hash = 31 * hash + (int) (financialAreaOid ^ (financialAreaOid >>> 32));
			hash = 31 * hash + (int) (legalEntityOid ^ (legalEntityOid >>> 32));

			return hash;
		}
	}
}
