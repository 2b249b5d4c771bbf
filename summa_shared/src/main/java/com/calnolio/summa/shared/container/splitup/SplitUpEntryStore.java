/*
 * Keeps the split-up entries of one view in an ordered list together with their start values. As
 * entries are added, it keeps flags about currencies, transaction types, legal entity partners,
 * booking texts and block names. Entries built from parameters go through addEntryFromParameter,
 * which also registers historical-rate journal entries in a HistoricalRateMatcher. A later
 * addEntries call uses that matcher and field-by-field comparisons to replace a stored entry and
 * its offsetting journal entries with one merged historical-rate entry. Every flag is only ever
 * switched on, so removing entries leaves them set, and callers read entries through an
 * unmodifiable live view that sortEntries reorders in place.
 */
package com.calnolio.summa.shared.container.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.container.splitup.entry.ExtendedSplitUpEntry;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntryComparator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;

/**
 * Stores the split-up entries together with their start values and derived flags.
 */
final class SplitUpEntryStore implements Serializable {

	/**
	 * Holds the display currency, the per-currency difference holders and the three totals that
	 * the actual, planning and difference accessors read and write.
	 */
	private final SplitUpStartValuesHandler startValues;

	/**
	 * Backing list in insertion order; addEntries may remove items from it and sortEntries
	 * reorders it.
	 */
	private final List<SplitUpEntry> entries = new ArrayList<>();
	/**
	 * Unmodifiable view over entries, so callers see later additions, removals and sorting without
	 * being able to change the list themselves.
	 */
	private final List<SplitUpEntry> entriesView = Collections.unmodifiableList(entries);

	/**
	 * First transaction currency seen by updateCurrencyFlags; it is kept unchanged even after a
	 * second currency sets hasMultipleCurrencies.
	 */
	private DisplayCurrencyTreeDataNode transactionCurrency = null;
	private boolean hasOtherTransactionType;
	private boolean hasOtherLegalEntityPartner;
	private boolean hasMultipleCurrencyEntries;
	private boolean hasMultipleCurrencies;
	private boolean hasBookingText;
	private boolean hasBlockName;

	/**
	 * Remembers the keys of registered historical-rate journal entries so addEntries can tell
	 * whether an inverted key is ambiguous.
	 */
	private final HistoricalRateMatcher rateMatcher;

	SplitUpEntryStore() {
		this.startValues = new SplitUpStartValuesHandler();
		this.rateMatcher = new HistoricalRateMatcher();
	}

	/**
	 * The start currency also seeds the transaction-currency tracking, passed as not extended so
	 * it never sets hasMultipleCurrencyEntries by itself.
	 */
	void addStartValue(DisplayCurrencyTreeDataNode startCurrency) {
		startValues.setDisplayCurrency(startCurrency);
		updateCurrencyFlags(startCurrency, false);
	}

	DisplayCurrencyTreeDataNode getStartCurrency() {
		return startValues.getDisplayCurrency();
	}

	Map<DisplayCurrencyTreeDataNode, SplitUpStartValuesHandler.ActualPlanningDifferenceValueHolder> getStartValueDifferences() {
		return startValues.getValueHolders();
	}

	/**
	 * The holder is stored under the transaction currency; it counts as a multi-currency value
	 * only when the start values report a difference from the given display currency.
	 */
	void addStartValueDifference(DisplayCurrencyTreeDataNode transactionCurrency, DisplayCurrencyTreeDataNode displayCurrency, SplitUpStartValuesHandler.ActualPlanningDifferenceValueHolder startValueHolder) {
		startValues.putValueHolder(transactionCurrency, startValueHolder);
		updateCurrencyFlags(transactionCurrency, startValues.differsFromDisplayCurrency(displayCurrency));
	}

	/**
	 * The actual value is kept as the handler's remaining value, and the planning value below as
	 * its total value.
	 */
	long getActualValue() {
		return startValues.getRemainingValue();
	}

	void setActualValue(long actualValue) {
		startValues.setRemainingValue(actualValue);
	}

	long getPlanningValue() {
		return startValues.getTotalValue();
	}

	void setPlanningValue(long planningValue) {
		startValues.setTotalValue(planningValue);
	}

	long getDifferenceValue() {
		return startValues.getDifferenceValue();
	}

	void setDifferenceValue(long differenceValue) {
		startValues.setDifferenceValue(differenceValue);
	}

	/**
	 * Only meaningful while a single currency has been seen; for example a start currency with ID
	 * 1 followed by an entry in ID 2 sets hasMultipleCurrencies and makes this throw. Returns null
	 * when no currency has been recorded yet.
	 */
	DisplayCurrencyTreeDataNode getTransactionCurrency() {
		if (hasMultipleCurrencies) {
			throw new IllegalStateException("snh: there are more than one transaction currency!");
		}

		return transactionCurrency;
	}

	boolean hasMultipleCurrencyEntriesFlag() {
		return hasMultipleCurrencyEntries;
	}

	boolean hasMultipleCurrenciesFlag() {
		return hasMultipleCurrencies;
	}

	boolean hasBookingTextFlag() {
		return hasBookingText;
	}

	boolean hasBlockNameFlag() {
		return hasBlockName;
	}

	/**
	 * An entry becomes an ExtendedSplitUpEntry only when it carries a transaction currency whose
	 * object ID differs from the display currency; a null transaction currency or an equal ID
	 * gives a plain SplitUpEntry.
	 */
	void addEntryFromParameter(SplitUpEntryParameter entryParameter, DisplayCurrencyTreeDataNode displayCurrency) {
		SplitUpEntry entry;
		DisplayCurrencyTreeDataNode transactionCurrency = entryParameter.getDisplayCurrencyOfTransactionCurrency();
		if (transactionCurrency != null && displayCurrency.getObjectID() != transactionCurrency.getObjectID()) {
			entry = new ExtendedSplitUpEntry(entryParameter);
		} else {
			entry = new SplitUpEntry(entryParameter);
		}
		addEntry(entry, displayCurrency);
		// Registration happens after adding; the matcher records only extended entries that are
		// historical-rate journal entries and ignores the rest.
		rateMatcher.registerEntry(entry);
	}

	/**
	 * Flags and matcher keys set by the removed entry stay as they were.
	 */
	boolean removeEntry(SplitUpEntry entry) {
		return entries.remove(entry);
	}

	boolean hasOtherTransactionTypeFlag() {
		return hasOtherTransactionType;
	}

	boolean hasOtherLegalEntityPartnerFlag() {
		return hasOtherLegalEntityPartner;
	}

	int getEntryCount() {
		return entries.size();
	}

	/**
	 * The criteria are handed to the comparator in this insertion order, month first and business
	 * event last.
	 */
	List<SplitUpEntry> sortEntries(TreeDataModel model) {
		LinkedHashSet<SplitUpEntryComparator.Criterion> criteria = new LinkedHashSet<>();
		criteria.add(SplitUpEntryComparator.Criterion.MONTH);
		criteria.add(SplitUpEntryComparator.Criterion.FINANCIAL_AREA);
		criteria.add(SplitUpEntryComparator.Criterion.TRANSACTION_CURRENCY);
		criteria.add(SplitUpEntryComparator.Criterion.CORRECTION);
		criteria.add(SplitUpEntryComparator.Criterion.QUOTE);
		criteria.add(SplitUpEntryComparator.Criterion.PROFITCENTER);
		criteria.add(SplitUpEntryComparator.Criterion.VALUATION_LEVEL);
		criteria.add(SplitUpEntryComparator.Criterion.TRANSACTION_TYPE);
		criteria.add(SplitUpEntryComparator.Criterion.BUSINESS_EVENT);

		// Sorts the backing list in place, so every view returned earlier sees the new order too.
		entries.sort(new SplitUpEntryComparator(model, criteria));
		return entriesView;
	}

	List<SplitUpEntry> getEntries() {
		return entriesView;
	}

	/**
	 * Iterates the live entries list; the filter callback supplies each entry's financial value
	 * holder.
	 */
	Iterator<IdentifiableView> getFinancialValueHolders() {
		return new IteratorUtil.TypeFilterIterator<IdentifiableView, SplitUpEntry>(entries.iterator()) {

			@Override
			public IdentifiableView filter(SplitUpEntry entry) {
				return entry.getFinancialValueHolder();
			}
		};
	}

	/**
	 * For each incoming entry, looks for a stored extended entry with the same value and keys that
	 * is not a journal entry. If found, that entry is replaced by a merge of it and the incoming
	 * entry, and stored journal entries without a historical rate whose value is the negation are
	 * removed with it. Without such a match the incoming entry is appended as is.
	 */
	void addEntries(Collection<ExtendedSplitUpEntry> entryCollection, DisplayCurrencyTreeDataNode displayCurrency) {
		for (ExtendedSplitUpEntry entry : entryCollection) {
			// entries whose inverted key was registered more than once are added unchanged
			if (!rateMatcher.isUniqueKey(entry)) {
				addEntry(entry, displayCurrency);
				continue;
			}

			ExtendedSplitUpEntry historicalEntry = null;
			List<SplitUpEntry> matchedEntries = new ArrayList<>();
			for (Iterator<SplitUpEntry> iterator = entries.iterator(); iterator.hasNext();) {
				SplitUpEntry currentEntry = iterator.next();
				// Only the first duplicate is merged; later duplicates fall through to the
				// journal-entry check, which needs a journal entry with a negated value, so they
				// stay in the list.
				if (isDuplicateHistoricalRate(entry, currentEntry) && historicalEntry == null) {
					// Removing through the iterator keeps the loop valid while the list shrinks.
					iterator.remove();
					historicalEntry = mergeHistoricalRateEntry((ExtendedSplitUpEntry) currentEntry, entry);
					continue;
				}
				if (matchesHistoricalRate(entry, currentEntry)) {
					matchedEntries.add(currentEntry);
				}
			}
			// Offsetting journal entries are dropped only when a merge happened; otherwise they
			// stay and the incoming entry is simply added.
			if (historicalEntry != null) {
				addEntry(historicalEntry, displayCurrency);
				entries.removeAll(matchedEntries);
				continue;
			}
			addEntry(entry, displayCurrency);
		}
	}

	/**
	 * Takes identity, keys, transaction-currency value, booking data and correction state from the
	 * stored entry, and takes the display-currency value, rate and historical rate from the
	 * incoming one. The result is never a quote entry, and the incoming entry must carry a
	 * historical rate because its name is read for the tooltip.
	 */
	private ExtendedSplitUpEntry mergeHistoricalRateEntry(ExtendedSplitUpEntry currentEntry, ExtendedSplitUpEntry historicalEntry) {
		IdentifiableView historicalRateBE = historicalEntry.getHistoricalRateBE();

		SplitUpEntryParameter.Builder builder = new SplitUpEntryParameter.Builder();
		builder.setMonth(currentEntry.getMonth());
		builder.setFinancialArea(currentEntry.getFinancialArea());
		builder.setFinancialValueHolder(currentEntry.getFinancialValueHolder());
		builder.setDisplayCurrencyOfTransactionCurrency(currentEntry.getDisplayCurrencyOfTransactionCurrency());
		builder.setTimeLevel(currentEntry.getTimeLevel());
		builder.setValuationLevel(currentEntry.getValuationLevel());
		builder.setTransactionType(currentEntry.getTransactionType());
		builder.setLegalEntityPartner(currentEntry.getLegalEntityPartner());
		builder.setDisplayCurrencyOfTransactionCurrencyValue(currentEntry.getTransactionCurrencyValue());
		builder.setDisplayCurrencyValue(historicalEntry.getDisplayCurrencyValue());
		builder.setBusinessEvent(currentEntry.getBusinessEvent());
		builder.setBookingText(currentEntry.getBookingText());
		builder.setValueDescription(currentEntry.getValueDescritpion());
		builder.isDrilldownAvailable(currentEntry.isDrilldownAvailable());
		builder.setRate(historicalEntry.getRate(false));
		builder.isQuoteEntry(false);
		builder.isCorrectionEntry(currentEntry.displayAsCorrected());
		builder.setRateToolTipText(UIText.textDE("Umrechnung mit historischem Kurs '%1'").param("%1", historicalRateBE.getNameData()).build());
		builder.setHistoricalRateBE(historicalRateBE);

		return new ExtendedSplitUpEntry(builder.buildParameter());
	}

	////////////////////////////////////////////////////////////////////////////
	// Helpers
	////////////////////////////////////////////////////////////////////////////

	private void addEntry(SplitUpEntry entry, DisplayCurrencyTreeDataNode displayCurrency) {
		// The entry is appended before the flag updates; no step here clears a flag that was
		// already set.
		entries.add(entry);

		// Extended entries report their own transaction currency, while plain ones are treated as
		// being in the display currency.
		boolean isExtendedEntry = entry.isMultipleCurrencyCapable();
		DisplayCurrencyTreeDataNode transactionCurrency = isExtendedEntry
				? ((ExtendedSplitUpEntry) entry).getDisplayCurrencyOfTransactionCurrency() : displayCurrency;
		updateCurrencyFlags(transactionCurrency, isExtendedEntry);

		// Any transaction type other than object ID 1501 sets the flag, while a null type leaves
		// it unchanged; legal entity partners follow the same pattern with 4201.
		if (entry.getTransactionType() != null && entry.getTransactionType().getObjectID() != 1501L) {
			hasOtherTransactionType = true;
		}
		if (entry.getLegalEntityPartner() != null && entry.getLegalEntityPartner().getObjectID() != 4201L) {
			hasOtherLegalEntityPartner = true;
		}
		// Booking text is dereferenced without a null check, so every entry must supply a non-null
		// text; an empty one leaves the flag off.
		if (!entry.getBookingText().isEmpty()) {
			hasBookingText = true;
		}
		String blockName = entry.getBlockName();
		if ((blockName != null && !blockName.isEmpty())) {
			hasBlockName = true;
		}
	}

	@SuppressWarnings("boxing")
	private void updateCurrencyFlags(DisplayCurrencyTreeDataNode transactionCurrency, boolean isExtendedValue) {
		if (!hasMultipleCurrencyEntries && isExtendedValue) {
			hasMultipleCurrencyEntries = true;
		}
		if (!hasMultipleCurrencies) {
			if (this.transactionCurrency == null) {
				this.transactionCurrency = transactionCurrency;
			} else if (transactionCurrency.getObjectID() != this.transactionCurrency.getObjectID()) {
				hasMultipleCurrencies = true;
			}
		}
	}

	/**
	 * With inverseValue the entry's value is negated before the comparison, so 500 matches -500;
	 * without it both values must be equal. The value check runs first, then currency, month,
	 * area, value holder, transaction type, partner and valuation level must all agree.
	 */
	private boolean matchesEntries(ExtendedSplitUpEntry entry, ExtendedSplitUpEntry historicalEntry, boolean inverseValue) {
		long value = entry.getTransactionCurrencyValue();
		long historicalValue = historicalEntry.getTransactionCurrencyValue();

		if ((inverseValue ? -1 : 1) * value != historicalValue) {
			return false;
		}
		if (!Util.equals(entry.getDisplayCurrencyOfTransactionCurrency(), historicalEntry.getDisplayCurrencyOfTransactionCurrency())) {
			return false;
		}
		if (!Util.equals(entry.getMonth(), historicalEntry.getMonth())) {
			return false;
		}
		if (!Util.equals(entry.getFinancialArea(), historicalEntry.getFinancialArea())) {
			return false;
		}
		if (!hasSameValueHolder(entry, historicalEntry)) {
			return false;
		}
		if (!matchesTransactionType(entry.getTransactionType(), historicalEntry.getTransactionType())) {
			return false;
		}
		if (!matchesOptionalView(entry.getLegalEntityPartner(), historicalEntry.getLegalEntityPartner())) {
			return false;
		}
		if (!Util.equals(entry.getValuationLevel(), historicalEntry.getValuationLevel())) {
			return false;
		}
		return true;
	}

	/**
	 * Treats a missing value holder on one side as equal to the other side when that side's value
	 * holder is its own financial area.
	 */
	private boolean hasSameValueHolder(ExtendedSplitUpEntry entry, ExtendedSplitUpEntry historicalEntry) {
		if (Util.equals(entry.getFinancialValueHolder(), historicalEntry.getFinancialValueHolder())) {
			return true;
		}
		// entry has no value holder, the historical entry's value holder is its area
		if (entry.getFinancialValueHolder() == null && Util.equals(historicalEntry.getFinancialArea(), historicalEntry.getFinancialValueHolder())) {
			return true;
		}
		// historical entry has no value holder, the entry's value holder is its area
		if (historicalEntry.getFinancialValueHolder() == null && Util.equals(entry.getFinancialArea(), entry.getFinancialValueHolder())) {
			return true;
		}
		return false;
	}

	/**
	 * Any ID other than 1501 set against null, or two differing types, fails the match.
	 */
	private boolean matchesTransactionType(IdentifiableView transactionType, IdentifiableView historicalType) {
		if (Util.equals(transactionType, historicalType)) {
			return true;
		}
		// transaction type 1501 of the entry matches a missing one of the historical entry
		if (transactionType != null && transactionType.getObjectID() == 1501L && historicalType == null) {
			return true;
		}
		// transaction type 1501 of the historical entry matches a missing one of the entry
		if (historicalType != null && historicalType.getObjectID() == 1501L && transactionType == null) {
			return true;
		}
		return false;
	}

	/**
	 * Follows the same rule as matchesTransactionType, with partner ID 4201 as the marker.
	 */
	private boolean matchesOptionalView(IdentifiableView partner, IdentifiableView historicalPartner) {
		if (Util.equals(partner, historicalPartner)) {
			return true;
		}
		// marker partner of the entry matches a missing one of the historical entry
		if (isLegalEntityPartnerMarker(partner) && historicalPartner == null) {
			return true;
		}
		// marker partner of the historical entry matches a missing one of the entry
		if (isLegalEntityPartnerMarker(historicalPartner) && partner == null) {
			return true;
		}
		return false;
	}

	private boolean isLegalEntityPartnerMarker(IdentifiableView identifiableView) {
		return identifiableView != null && identifiableView.getObjectID() == 4201L;
	}

	/**
	 * Looks for an offsetting journal entry: the value must be the negation of the incoming one,
	 * and all other compared fields must agree.
	 */
	private boolean matchesHistoricalRate(ExtendedSplitUpEntry entry, SplitUpEntry splitUpEntry) {
		if (!(splitUpEntry instanceof ExtendedSplitUpEntry)) {
			return false;
		}

		if (!matchesEntries(entry, (ExtendedSplitUpEntry) splitUpEntry, true)) {
			return false;
		}
		// the other entry must be a historical-rate journal entry without a historical rate
		return ((ExtendedSplitUpEntry) splitUpEntry).isHistoricalRateJournalHandler()
				&& ((ExtendedSplitUpEntry) splitUpEntry).getHistoricalRateBE() == null;
	}

	/**
	 * Looks for a stored entry with the same value and keys; plain SplitUpEntry instances never
	 * qualify.
	 */
	private boolean isDuplicateHistoricalRate(ExtendedSplitUpEntry historicalEntry, SplitUpEntry splitUpEntry) {
		if (!(splitUpEntry instanceof ExtendedSplitUpEntry)) {
			return false;
		}
		if (!matchesEntries(historicalEntry, (ExtendedSplitUpEntry) splitUpEntry, false)) {
			return false;
		}
		// only entries that are not historical-rate journal entries are merged
		return !((ExtendedSplitUpEntry) splitUpEntry).isHistoricalRateJournalHandler();
	}

	////////////////////////////////////////////////////////////////////////////
	// Helper Classes
	////////////////////////////////////////////////////////////////////////////

	private static class HistoricalRateMatcher implements Serializable {

		/**
		 * Keys seen at least once; a key stays here after it is also added to duplicateKeys.
		 */
		private final Set<MatchKey> singleKeys = new HashSet<>();
		/**
		 * Keys registered two or more times; isUniqueKey consults only this set.
		 */
		private final Set<MatchKey> duplicateKeys = new HashSet<>();

		/**
		 * A first sighting of a key goes to singleKeys, a second to duplicateKeys, and further
		 * sightings change nothing.
		 */
		private void registerEntry(SplitUpEntry entry) {
			if (!(entry instanceof ExtendedSplitUpEntry)) {
				return;
			}
			if (!((ExtendedSplitUpEntry) entry).isHistoricalRateJournalHandler()) {
				return;
			}
			MatchKey matchKey = createKey((ExtendedSplitUpEntry) entry, false);
			if (duplicateKeys.contains(matchKey)) {
				return;
			}
			if (singleKeys.contains(matchKey)) {
				duplicateKeys.add(matchKey);
				return;
			}
			singleKeys.add(matchKey);
		}

		/**
		 * Builds the key from the fields matchesEntries compares plus the time level, with the
		 * value optionally negated. Unlike matchesEntries, the key compares partner, type and
		 * value holder exactly, with no marker or area fallback.
		 */
		private MatchKey createKey(ExtendedSplitUpEntry entry, boolean inverseValue) {
			Month month = entry.getMonth();
			FinancialAreaTreeDataNode financialArea = entry.getFinancialArea();
			IdentifiableView financialValueHolder = entry.getFinancialValueHolder();
			IdentifiableView valuationLevel = entry.getValuationLevel();
			IdentifiableView legalEntityPartner = entry.getLegalEntityPartner();
			TimeLevelTreeDataNode timeLevel = entry.getTimeLevel();
			IdentifiableView transactionType = entry.getTransactionType();
			DisplayCurrencyTreeDataNode displayCurrency = entry.getDisplayCurrencyOfTransactionCurrency();
			long value = entry.getTransactionCurrencyValue();
			value = inverseValue ? -value : value;

			return new MatchKey(month, financialArea, financialValueHolder, valuationLevel, legalEntityPartner, timeLevel,
					transactionType, displayCurrency, value);
		}

		/**
		 * Registration stores keys with the original value while this lookup negates it, so an
		 * incoming entry of 500 is checked against journal entries registered with -500. It counts
		 * as unique unless two or more such journal entries were registered.
		 */
		private boolean isUniqueKey(ExtendedSplitUpEntry entry) {
			MatchKey key = createKey(entry, true);
			return !duplicateKeys.contains(key);
		}

		////////////////////////////////////////////////////////////////////////////
		// Inner Class - Matching Key
		////////////////////////////////////////////////////////////////////////////

		/**
		 * Matching key for {@link SplitUpEntry}.
		 */
		private static class MatchKey implements Serializable {

			private final Month month;
			private final FinancialAreaTreeDataNode financialArea;
			private final IdentifiableView valueHolder;
			private final IdentifiableView legalEntityPartner;
			private final TimeLevelTreeDataNode timeLevel;
			private final IdentifiableView transactionType;
			private final IdentifiableView valuationLevel;
			private final DisplayCurrencyTreeDataNode displayCurrency;
			private final long value;

			MatchKey(Month month, FinancialAreaTreeDataNode financialArea, IdentifiableView valuationLevel, IdentifiableView valueHolder,
					IdentifiableView legalEntityPartner, TimeLevelTreeDataNode timeLevel, IdentifiableView transactionType,
					DisplayCurrencyTreeDataNode displayCurrency, long value) {
				this.month = month;
				this.financialArea = financialArea;
				this.valuationLevel = valuationLevel;
				this.valueHolder = valueHolder;
				this.legalEntityPartner = legalEntityPartner;
				this.timeLevel = timeLevel;
				this.transactionType = transactionType;
				this.displayCurrency = displayCurrency;
				this.value = value;
			}

			////////////////////////////////////////////////////////////////////////////
			// Overrides
			////////////////////////////////////////////////////////////////////////////

			@Override
			public boolean equals(Object o) {
				// Legal entity partner and transaction type may be null; all other fields are
				// dereferenced and must be non-null for equals and hashCode to work.
				if (this == o) {
					return true;
				}
				if (o == null || getClass() != o.getClass()) {
					return false;
				}

				MatchKey matchKey = (MatchKey) o;
				if (!month.equals(matchKey.month)) {
					return false;
				}
				if (!financialArea.equals(matchKey.financialArea)) {
					return false;
				}
				if (!valueHolder.equals(matchKey.valueHolder)) {
					return false;
				}
				if (!Util.equals(legalEntityPartner, matchKey.legalEntityPartner)) {
					return false;
				}
				if (!timeLevel.equals(matchKey.timeLevel)) {
					return false;
				}
				if (!Util.equals(transactionType, matchKey.transactionType)) {
					return false;
				}
				if (!valuationLevel.equals(matchKey.valuationLevel)) {
					return false;
				}
				if (value != matchKey.value) {
					return false;
				}

				return displayCurrency.equals(matchKey.displayCurrency);
			}

			@Override
			public int hashCode() {
				// Combines the same fields that equals compares, using Objects.hashCode for the
				// two nullable ones, so equal keys always hash alike.
				int result = month.hashCode();
				result = 31 * result + financialArea.hashCode();
				result = 31 * result + valueHolder.hashCode();
				result = 31 * result + Objects.hashCode(legalEntityPartner);
				result = 31 * result + timeLevel.hashCode();
				result = 31 * result + Objects.hashCode(transactionType);
				result = 31 * result + valuationLevel.hashCode();
				result = 31 * result + displayCurrency.hashCode();
				result = 31 * result + Long.hashCode(value);

				return result;
			}
		}
	}
}
