/*
 * Holds one consolidation entry: an account, an optional partner item, an optional document and a
 * map of signed long values per period. It serves these through the interfaces it implements for
 * period values, documents, deferred taxes and relation values. Values are set, summed, clipped by
 * sign and pruned to a period range in place. Readers get a read-only view of the map, not a copy,
 * so later changes show through it. The transaction type is always null here, and setting one
 * always throws.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.DeferredTaxesCalculator;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.RelationValueCalculator;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationPeriodValuesOwner;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.MediaDocumentDataProvider;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * An entry of a legal consolidation business event: an account (with an optional partner item)
 * and its values by period.
 */
public class DefaultConsolidationValueEntryContainer
		implements Serializable, LegalConsolidationPeriodValuesOwner, MediaDocumentDataProvider, DeferredTaxesCalculator.DataProvider, RelationValueCalculator.DataProvider {

	@Nullable
	private AccountTreeDataNode account;
	@Nullable
	private LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem;
	@Nullable
	private MediaDocument mediaDocument;
	// period : value
	private final Map<Period, Long> values = new HashMap<>();

	public DefaultConsolidationValueEntryContainer() {
	}

	/** A copy with the same account, partner item, document and values. */
	public DefaultConsolidationValueEntryContainer(DefaultConsolidationValueEntryContainer source) {
		this.account = source.account;
		this.legalEntityPartnerItem = source.legalEntityPartnerItem;
		this.mediaDocument = source.mediaDocument;
		// Only the map entries are copied, so the two entries' values change independently; the
		// account, partner item and document objects are shared.
		this.values.putAll(source.values);
	}

	public DefaultConsolidationValueEntryContainer(@Nullable AccountTreeDataNode account,
			@Nullable LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
		this.account = account;
		this.legalEntityPartnerItem = legalEntityPartnerItem;
	}

	@Nullable
	public AccountTreeDataNode getAccount() {
		return account;
	}

	public void setAccount(@Nullable AccountTreeDataNode account) {
		this.account = account;
	}

	@Nullable
	public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
		return legalEntityPartnerItem;
	}

	public void setLegalEntityPartnerItem(@Nullable LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
		this.legalEntityPartnerItem = legalEntityPartnerItem;
	}

	/** A plain entry books on no particular transaction type, so it has none (null). */
	@Nullable
	public TransactionTypeTreeDataNode getTransactionType() {
		return null;
	}

	/** Only entries with a transaction type (see the extended entry) can take one. */
	public void setTransactionType(TransactionTypeTreeDataNode transactionType) {
		// Every call fails, so callers must check getTransactionType or the entry's class before
		// setting one.
		throw new IllegalStateException("a plain consolidation entry has no transaction type");
	}

	@Override
	public boolean hasSubLedgerAccount() {
		// False when no account is set, as well as for any model type other than Sub_Ledger.
		return account != null && account.getPositionModelType() == PositionModelType.Sub_Ledger;
	}

	@Override
	@Nullable
	public MediaDocument getMediaDocument() {
		return mediaDocument;
	}

	@Override
	public void setMediaDocument(@Nullable MediaDocument mediaDocument) {
		this.mediaDocument = mediaDocument;
	}

	@Override
	public void clearValues() {
		values.clear();
	}

	@Override
	public void setValue(Period period, long value) {
		values.put(period, value);
	}

	@Override
	@Nullable
	public Long getValue(Period period) {
		// Null means the period has no entry, not that its value is 0.
		return values.get(period);
	}

	/** Adds the value to the one already held for the period. */
	public void addValue(Period period, long value) {
		// An absent period takes the value as given; otherwise the two are summed, e.g. 100 held
		// plus -30 gives 70. Long addition wraps silently on overflow.
		values.merge(period, value, Long::sum);
	}

	public void removeValueEntry(Period period) {
		values.remove(period);
	}

	/** Replaces all values by the given ones. */
	public void setValues(Map<Period, Long> newValues) {
		// The copy is taken first, so passing this entry's own getValueMap view still works:
		// clearing values would otherwise empty that view before putAll reads it.
		Map<Period, Long> copy = new HashMap<>(newValues);
		values.clear();
		values.putAll(copy);
	}

	public void setAllNegativeValuesToZero() {
		// Clipped periods keep an entry holding 0, so they still count as fetched.
		values.replaceAll((period, value) -> value < 0 ? 0L : value);
	}

	public void setAllPositiveValuesToZero() {
		values.replaceAll((period, value) -> value > 0 ? 0L : value);
	}

	public Map<Period, Long> getValueMap() {
		return Collections.unmodifiableMap(values);
	}

	@Override
	public boolean allValuesFetchedFor(Period[] periods) {
		// An empty array gives true.
		for (Period period : periods) {
			if (!values.containsKey(period)) {
				return false;
			}
		}
		return true;
	}

	/** Drops the values of periods other than the given ones. */
	public void fitToTimeLevelMonthRange(Period[] periods) {
		Set<Period> kept = new HashSet<>(Arrays.asList(periods));
		// Removing keys from the key set removes their entries from the map itself.
		values.keySet().retainAll(kept);
	}
}
