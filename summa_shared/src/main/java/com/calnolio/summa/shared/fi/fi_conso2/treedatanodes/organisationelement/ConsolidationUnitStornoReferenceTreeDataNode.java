/*
 * Storno variant of the consolidation unit reference that keeps all of the parent's data but
 * always shows the original name. Construction and copying pass straight through to the parent.
 * Only getNameData changes: it ignores the individual-attributes flag and the target node and
 * returns getOriginalNameData. toString and toData therefore also show the original name.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitTreeDataNode;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Storno variant of {@link ConsolidationUnitReferenceTreeDataNode} that always shows its original name
 */
public class ConsolidationUnitStornoReferenceTreeDataNode extends ConsolidationUnitReferenceTreeDataNode {
    /**
     * Takes the same values as the parent reference; the target is stripped and stored by the
     * parent constructor.
     */
    public ConsolidationUnitStornoReferenceTreeDataNode(long objectID,
                                                        ConsolidationUnitTreeDataNode targetTreeDataNode,
                                                        @NotNull NameData nameData,
                                                        String shortName,
                                                        long financialAreaOID,
                                                        long financialYearOID,
                                                        boolean useIndividualAttributes,
                                                        BookingValuationLevelType bookingValuationLevelType,
                                                        URIPath path) {
        super(objectID, targetTreeDataNode, nameData, shortName, financialAreaOID, financialYearOID,
                useIndividualAttributes, bookingValuationLevelType, path);
    }

    private ConsolidationUnitStornoReferenceTreeDataNode(ConsolidationUnitStornoReferenceTreeDataNode copy) {
        // The parent copy constructor copies the target and valuation level; this class adds no
        // fields.
        super(copy);
    }

    @Override
    public ConsolidationUnitStornoReferenceTreeDataNode stripToTreeDataNode() {
        return new ConsolidationUnitStornoReferenceTreeDataNode(this);
    }

    @Override
    public String toString() {
        // Same body as the parent's, and either way getNameData resolves to this class's version,
        // so the original name is shown.
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    @Override
    @NotNull
    public Data toData() {
        return getNameData();
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // Neither the individual-attributes flag nor the target name is consulted, so changes to
        // the target never change what a storno node displays.
        return getOriginalNameData();
    }
}
