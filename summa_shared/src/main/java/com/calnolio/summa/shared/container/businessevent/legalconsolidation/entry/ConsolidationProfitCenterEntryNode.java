/*
 * Tree-table row for one consolidation unit's values, placed under a profit center holder node and
 * remembering its position in that parent's child list. On construction it registers as its
 * container's values listener, so value changes call markBooked or markUnbooked, which report
 * childIndex to the parent's booked set.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public final class ConsolidationProfitCenterEntryNode implements FormatableNode {

	private final ConsolidationBaseProfitCenterHolderEntryNode parent;
	private final ConsolidationUnitValueEntryContainer container;
	/**
	 * Must equal this node's position in the parent's childNodes, because the parent resolves
	 * booked indexes through that list.
	 */
	private final transient int childIndex;

	public ConsolidationProfitCenterEntryNode(
			ConsolidationBaseProfitCenterHolderEntryNode parent,
			ConsolidationUnitValueEntryContainer container,
			int childIndex) {
		this.parent = parent;
		this.container = container;
		this.childIndex = childIndex;
		// Replaces any listener the container had before, so each container notifies only the
		// latest node built for it.
		container.setHasValuesListener(this);
	}

	public int getChildIndex() {
		return childIndex;
	}

	public int getRowFormatID() {
		return Resources.FORMAT_CONTENT_BLACK;
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		// Dereferences the consolidation unit without a null check, unlike the parent's account
		// lookup.
		return container.getConsolidationUnit().getSymbol();
	}

	@Override
	public String toString() {
		return container.toString();
	}

	public ConsolidationUnitValueEntryContainer getContainer() {
		return container;
	}

	public ConsolidationBaseProfitCenterHolderEntryNode getParent() {
        return parent;
    }

    void markBooked() {
		parent.bookChild(childIndex);
	}

	void markUnbooked() {
		parent.unbookChild(childIndex);
	}
}
