/*
 * Contract for consolidation-unit tree nodes: exposes the consolidatable ID, the booked financial
 * area OIDs and the object ID.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.lisa.widgets.treetable.FormatableNode;

import java.util.Set;

public interface FinancialConsolidation_1_0_UnitElementTreeDataNode extends FormatableNode {
    long getConsolidatable();

    Set<Long> getBookedFinancialAreaOIDs();

    long getObjectID();
}
