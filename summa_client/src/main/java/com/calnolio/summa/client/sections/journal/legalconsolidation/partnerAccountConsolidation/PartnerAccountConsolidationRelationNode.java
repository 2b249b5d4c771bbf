/*
 * Tree node for one consolidation relation, the middle level between a combination node and its
 * entry rows. The constructor turns each default entry container of the relation into a
 * ConsolidationDefaultEntryNode, in the container's iteration order. It can also register each
 * entry node with a column support holder. The child list is built only in the constructor and is
 * not rebuilt later.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationRelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public final class PartnerAccountConsolidationRelationNode implements FormatableNode {

	private final List<ConsolidationDefaultEntryNode<PartnerAccountConsolidationRelationNode>> entryNodes = new ArrayList();
	private final ConsolidationRelationContainer container;
	private final PartnerAccountConsolidationCombinationNode parent;

	public PartnerAccountConsolidationRelationNode(ConsolidationRelationContainer container,
			PartnerAccountConsolidationCombinationNode parent) {
		this(container, parent, null);
	}

	public PartnerAccountConsolidationRelationNode(ConsolidationRelationContainer container,
			PartnerAccountConsolidationCombinationNode parent, OptionColumnSupportHolder columnSupportHolder) {
		this.container = container;
		this.parent = parent;
		// The iterator is raw, so each element is cast; an element of another type fails here with
		// a ClassCastException.
		Iterator iterator = container.getEntryDefaultContainers().iterator();

		while (iterator.hasNext()) {
			DefaultConsolidationValueEntryContainer entryContainer = (DefaultConsolidationValueEntryContainer) iterator
					.next();
			ConsolidationDefaultEntryNode<PartnerAccountConsolidationRelationNode> entryNode = new ConsolidationDefaultEntryNode(
					this, entryContainer);
			this.entryNodes.add(entryNode);
			// The holder is optional; with the two-argument constructor it is null and
			// registration is skipped.
			if (columnSupportHolder != null) {
				columnSupportHolder.addOptionalColumnSupportable(entryNode);
			}
		}

	}

	@Override
	public int getRowFormatID() {
		return Resources.FORMAT_FOLDER_5_DASHED;
	}

	public PartnerAccountConsolidationCombinationNode getParent() {
		return this.parent;
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		return Symbol.BULLET_GREEN_16;
	}

	@Override
	public String toString() {
		// Labelled by the relation's first consolidation unit rather than by a name.
		return this.container.getConsolidationUnit1().toString();
	}

	public int getChildSize() {
		return this.entryNodes.size();
	}

	public ConsolidationDefaultEntryNode<PartnerAccountConsolidationRelationNode> getChild(int index) {
		return (ConsolidationDefaultEntryNode) this.entryNodes.get(index);
	}

	public int indexOf(ConsolidationDefaultEntryNode<PartnerAccountConsolidationRelationNode> entryNode) {
		return this.entryNodes.indexOf(entryNode);
	}

	public List<ConsolidationDefaultEntryNode<PartnerAccountConsolidationRelationNode>> getChildNodes() {
		// Read-only view over the list built in the constructor.
		return Collections.unmodifiableList(this.entryNodes);
	}

	public ConsolidationRelationContainer getContainer() {
		return this.container;
	}

}
