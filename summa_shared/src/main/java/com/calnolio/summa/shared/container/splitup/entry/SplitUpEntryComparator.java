package com.calnolio.summa.shared.container.splitup.entry;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.Nullable;

/**
 * Orders split-up entries by the given criteria, the first criterion deciding first. Objects of
 * the tree model (accounts, profit centers, ...) are ordered as they stand in the tree; the others
 * by their name.
 */
public final class SplitUpEntryComparator implements Comparator<SplitUpEntry> {

	public enum Criterion {
		MONTH,
		FINANCIAL_AREA,
		TRANSACTION_CURRENCY,
		/** uncorrected entries first */
		CORRECTION,
		/** entries without a quote first */
		QUOTE,
		/** the value holder the entry belongs to (profit center or account) */
		PROFITCENTER,
		VALUATION_LEVEL,
		TRANSACTION_TYPE,
		BUSINESS_EVENT,
		/** the legal entity partner */
		PARTNER
	}

	private final TreeDataModel model;
	private final List<Criterion> criteria;
	@Nullable
	private Map<Long, Integer> treeOrder;

	public SplitUpEntryComparator(TreeDataModel model, Set<Criterion> criteria) {
		this.model = model;
		this.criteria = new ArrayList<>(criteria);
	}

	@Override
	public int compare(SplitUpEntry a, SplitUpEntry b) {
		for (Criterion criterion : criteria) {
			int result = compare(criterion, a, b);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private int compare(Criterion criterion, SplitUpEntry a, SplitUpEntry b) {
		switch (criterion) {
			case MONTH:
				return a.getMonth().compareTo(b.getMonth());
			case FINANCIAL_AREA:
				return compareByName(a.getFinancialArea(), b.getFinancialArea());
			case TRANSACTION_CURRENCY:
				return compareByName(transactionCurrency(a), transactionCurrency(b));
			case CORRECTION:
				return Boolean.compare(a.displayAsCorrected(), b.displayAsCorrected());
			case QUOTE:
				return Boolean.compare(a.isQuoteEntry(), b.isQuoteEntry());
			case PROFITCENTER:
				return compareByTree(a.getFinancialValueHolder(), b.getFinancialValueHolder());
			case VALUATION_LEVEL:
				return compareByName(a.getValuationLevel(), b.getValuationLevel());
			case TRANSACTION_TYPE:
				return compareByTree(a.getTransactionType(), b.getTransactionType());
			case PARTNER:
				return compareByName(a.getLegalEntityPartner(), b.getLegalEntityPartner());
			default:
				return compareByName(a.getBusinessEvent(), b.getBusinessEvent());
		}
	}

	@Nullable
	private static IdentifiableView transactionCurrency(SplitUpEntry entry) {
		return entry instanceof ExtendedSplitUpEntry ? ((ExtendedSplitUpEntry) entry).getDisplayCurrencyOfTransactionCurrency() : null;
	}

	/** Missing ones first, then by the shown name. */
	private static int compareByName(@Nullable IdentifiableView a, @Nullable IdentifiableView b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		return DisplayDataFormatContextManager.compare(a.getNameData(), b.getNameData());
	}

	/** Missing ones first, then in tree order; objects not in the tree after those in it, by name. */
	private int compareByTree(@Nullable IdentifiableView a, @Nullable IdentifiableView b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		Map<Long, Integer> order = getTreeOrder();
		Integer indexA = order.get(a.getObjectID());
		Integer indexB = order.get(b.getObjectID());
		if (indexA != null && indexB != null) {
			return Integer.compare(indexA, indexB);
		}
		if (indexA != null || indexB != null) {
			return indexA != null ? -1 : 1;
		}
		return compareByName(a, b);
	}

	private Map<Long, Integer> getTreeOrder() {
		if (treeOrder == null) {
			treeOrder = new HashMap<>();
			Iterator<TreeDataNode> it = TreeDataNode.createTreeIterator(model.getRoot());
			while (it.hasNext()) {
				treeOrder.putIfAbsent(it.next().getObjectID(), treeOrder.size());
			}
		}
		return treeOrder;
	}
}
