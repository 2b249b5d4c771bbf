/*
 * Groups the per-unit value entries for one account, transaction type and partner item, and
 * aggregates over them. It reports fetch completeness, sums per period and a combined value state.
 * clearValues and fitToTimeLevelMonthRange are forwarded to each entry in list order. The account
 * also supplies the display text for toString and for the holder node built on this container.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry;

import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationValueAggregationHelper;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProfitCenterHolderEntryContainer implements Serializable {

	private AccountTreeDataNode account;
	private TransactionTypeTreeDataNode transactionType;
	private LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem;
	private final List<ConsolidationUnitValueEntryContainer> consolidationUnitEntries = new ArrayList<ConsolidationUnitValueEntryContainer>();

	/**
	 * True for an empty entry list. Stops at the first entry missing any requested period.
	 */
	public boolean areAllValuesFetched(Period[] requestedMonth) {
		for (ConsolidationUnitValueEntryContainer entry : consolidationUnitEntries) {
			if (!entry.allValuesFetchedFor(requestedMonth)) {
				return false;
			}
		}
		return true;
	}

	public AccountTreeDataNode getAccount() {
		return account;
	}

	public void setAccount(AccountTreeDataNode account) {
		this.account = account;
	}

	public TransactionTypeTreeDataNode getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionTypeTreeDataNode transactionType) {
		this.transactionType = transactionType;
	}

	public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
		return legalEntityPartnerItem;
	}

	public void setLegalEntityPartnerItem(LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
		this.legalEntityPartnerItem = legalEntityPartnerItem;
	}

	public List<ConsolidationUnitValueEntryContainer> getConsolidationUnitEntries() {
		// Read-only view of the entries; replacing them goes through setConsolidationUnitEntries.
		return Collections.unmodifiableList(consolidationUnitEntries);
	}

	public void setConsolidationUnitEntries(List<ConsolidationUnitValueEntryContainer> entries) {
		// Cleared first, so the new list replaces the old entries instead of being appended.
		consolidationUnitEntries.clear();
		consolidationUnitEntries.addAll(entries);
	}

	/**
	 * Missing values add 0. For example, entries holding 100, nothing and -30 for the month sum to
	 * 70.
	 */
	public long getSumValue(Period matchedMonth) {
		long result = 0;
		for (ConsolidationUnitValueEntryContainer entry : consolidationUnitEntries) {
			Long value = LegalConsolidationValueAggregationHelper.getValueFromPeriodValueOwner(entry, matchedMonth);
			result += value == null ? 0 : value;
		}
		return result;
	}

	/**
	 * Folds the entry states with combine, starting from HAS_NO_VALUES. An empty list stays
	 * HAS_NO_VALUES, and one refreshing entry makes the result ON_REFRESH.
	 */
	public ConsolidationUnitValueEntryContainer.ValueState hasValues(Period[] requestedMonth) {
		ConsolidationUnitValueEntryContainer.ValueState state = ConsolidationUnitValueEntryContainer.ValueState.HAS_NO_VALUES;
		for (ConsolidationUnitValueEntryContainer entry : consolidationUnitEntries) {
			ConsolidationUnitValueEntryContainer.ValueState entryState = entry.getValueState(requestedMonth);
			state = state.combine(entryState);
		}
		return state;
	}

	public void clearValues() {
		for (ConsolidationUnitValueEntryContainer unitEntryContainer : consolidationUnitEntries) {
			// Each entry also unbooks its listener node, if one is set.
			unitEntryContainer.clearValues();
		}
	}

	public void fitToTimeLevelMonthRange(Period[] requestedTimes) {
		for (ConsolidationUnitValueEntryContainer unitEntryContainer : consolidationUnitEntries) {
			unitEntryContainer.fitToTimeLevelMonthRange(requestedTimes);
		}
	}

	@Override
	public String toString() {
		return getAccount().getName();
	}
}
