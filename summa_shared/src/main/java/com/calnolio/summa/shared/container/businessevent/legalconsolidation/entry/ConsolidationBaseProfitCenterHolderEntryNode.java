/*
 * Builds a tree-table node for one profit center holder entry, with one child node per
 * consolidation unit entry of its container, and tracks in a sorted set which child positions hold
 * a nonzero value. The constructor seeds that set from the given periods. Afterwards each child
 * keeps it current by calling bookChild or unbookChild when its container's values change.
 * getBookedChildNodeAt and getIndexOfBookedChild translate between a position counted among booked
 * children only and a position in the full child list.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class ConsolidationBaseProfitCenterHolderEntryNode implements FormatableNode {

	private final ProfitCenterHolderEntryContainer container;
	private final List<ConsolidationProfitCenterEntryNode> childNodes = new ArrayList<ConsolidationProfitCenterEntryNode>();
	/**
	 * Sorted ascending, so walking the set visits booked children in list order; adding an index
	 * already present has no effect. Transient, so it is not serialized with the node.
	 */
	private final transient TreeSet<Integer> bookedChildIndexes = new TreeSet<Integer>();

	public ConsolidationBaseProfitCenterHolderEntryNode(ProfitCenterHolderEntryContainer container, Period[] periods) {
		this.container = container;

		List<ConsolidationUnitValueEntryContainer> childEntries = container.getConsolidationUnitEntries();
		for (int i = 0; i < childEntries.size(); i++) {
			ConsolidationUnitValueEntryContainer childEntry = childEntries.get(i);
			// Only non-null, nonzero values count, so a unit whose values are all zero or not yet
			// fetched starts unbooked.
			if (childEntry.hasAnyValue(periods)) {
				bookedChildIndexes.add(Integer.valueOf(i));
			}
			// The child constructor registers itself as the entry's listener, so later setValue
			// and clearValues calls update bookedChildIndexes; i is the child's position in
			// childNodes and is what it reports back.
			childNodes.add(new ConsolidationProfitCenterEntryNode(this, childEntry, i));
		}
	}

	@Override
	public String toString() {
		return container.toString();
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		if (container.getAccount() != null) {
			return container.getAccount().getSymbol();
		}
		// Used when the container has no account, so this method returns a Symbol rather than
		// null.
		return Symbol.EMPTY_16;
	}

	public ProfitCenterHolderEntryContainer getContainer() {
		return container;
	}

	public int getRowFormatID() {
		return Resources.FORMAT_FOLDER_5_DASHED;
	}

	public List<ConsolidationProfitCenterEntryNode> getChildNodes() {
		return CollectionUtil.unmodifiableList(childNodes);
	}

	/**
	 * Counts bookedIndex down while walking the ascending set. For example, with booked indexes
	 * {1, 4, 7} and bookedIndex 2, it returns childNodes.get(7). A negative or too large index
	 * never reaches zero and ends in the exception.
	 */
	public ConsolidationProfitCenterEntryNode getBookedChildNodeAt(int bookedIndex) {
		for (int childIndex : bookedChildIndexes) {
			if (bookedIndex == 0) {
				return childNodes.get(childIndex);
			}
			--bookedIndex;
		}
		throw new IllegalArgumentException("No child found for index: " + bookedIndex);
	}

	public int getBookedChildNodes() {
		return bookedChildIndexes.size();
	}

	/**
	 * Inverse of getBookedChildNodeAt: with booked {1, 4, 7}, the child at index 4 yields 1.
	 * Returns -1 when the child is not booked.
	 */
	public int getIndexOfBookedChild(ConsolidationProfitCenterEntryNode childNode) {
		int childIndex = childNode.getChildIndex();
		if (bookedChildIndexes.contains(childIndex)) {
			int walkerBookedChildIndex = 0;
			for (int bookedChildIndex : bookedChildIndexes) {
				if (bookedChildIndex == childIndex) {
					return walkerBookedChildIndex;
				}
				++walkerBookedChildIndex;
			}
		}
		return -1;
	}

	/**
	 * Package-private; reached through a child's markBooked or markUnbooked.
	 */
	void bookChild(int childIndex) {
		bookedChildIndexes.add(childIndex);
	}

	void unbookChild(int childIndex) {
		bookedChildIndexes.remove(childIndex);
	}
}
