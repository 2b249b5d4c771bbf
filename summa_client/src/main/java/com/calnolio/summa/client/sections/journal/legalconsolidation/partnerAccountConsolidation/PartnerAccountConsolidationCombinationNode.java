/*
 * Tree node for one consolidation combination, the top level of the partner account consolidation
 * tree. It always holds exactly two child relation nodes, built from the container's first and
 * second relation containers. The child accessors expose that fixed list.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionColumnSupportHolder;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class PartnerAccountConsolidationCombinationNode implements FormatableNode {

	private final ConsolidationBECombinationContainer container;
	/**
	 * Filled once in the constructor and never changed afterwards; callers only get an
	 * unmodifiable view.
	 */
	private final List<PartnerAccountConsolidationRelationNode> relationNodes = new ArrayList<PartnerAccountConsolidationRelationNode>();

	public PartnerAccountConsolidationCombinationNode(ConsolidationBECombinationContainer container) {
		// No column support holder is passed, so the entry nodes below are not registered for
		// optional columns.
		this(container, null);
	}

	public PartnerAccountConsolidationCombinationNode(ConsolidationBECombinationContainer container,
			OptionColumnSupportHolder columnSupportHolder) {
		this.container = container;
		// Order matters: index 0 is relation 1 and index 1 is relation 2, and each child gets this
		// node as its parent.
		this.relationNodes.add(new PartnerAccountConsolidationRelationNode(container.getRelationContainer1(), this,
				columnSupportHolder));
		this.relationNodes.add(new PartnerAccountConsolidationRelationNode(container.getRelationContainer2(), this,
				columnSupportHolder));
	}

	public ConsolidationBECombinationContainer getContainer() {
		return this.container;
	}

	@Override
	public int getRowFormatID() {
		return Resources.FORMAT_FOLDER_4_STANDARD;
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		return Symbol.TRIANGLE_RED_16;
	}

	public int getChildSize() {
		return this.relationNodes.size();
	}

	public PartnerAccountConsolidationRelationNode getChild(int index) {
		return this.relationNodes.get(index);
	}

	public int indexOf(PartnerAccountConsolidationRelationNode relationNode) {
		return this.relationNodes.indexOf(relationNode);
	}

	public List<PartnerAccountConsolidationRelationNode> getChildNodes() {
		return Collections.unmodifiableList(this.relationNodes);
	}

	@Override
	public String toString() {
		// The tree shows the combination's name as its label.
		return this.container.getName();
	}

}
