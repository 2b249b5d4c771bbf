package com.calnolio.common.ide.nodes.ui.fieldrows.details.consolidationAreaElement;

/** Where the choice of a consolidation area element starts: at the group, its areas or its dimensions. */
public enum ConsolidationAreaConstraintElement {
	ConsolidationArea, ConsolidationDimension, Group
}
