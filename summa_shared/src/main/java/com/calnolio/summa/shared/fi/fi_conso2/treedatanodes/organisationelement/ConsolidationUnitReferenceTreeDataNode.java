/*
 * Reference to a consolidation unit that keeps a stripped copy of the target unit node and a
 * booking valuation level type. getNameData picks the name shown: the reference's own name when
 * individual attributes are set, otherwise the target node's name. toString and toData route
 * through getNameData so both follow that choice. Copies made by the copy constructor and by
 * updateBy share the same target object instead of stripping it again.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitTreeDataNode;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link FinancialUnitReferenceTreeDataNode} for consolidation units.
 */
public class ConsolidationUnitReferenceTreeDataNode extends FinancialUnitReferenceTreeDataNode {
    private BookingValuationLevelType bookingValuationLevelType;
    /**
     * Stripped target node whose name is shown when individual attributes are off; read by
     * getNameData and getTarget.
     */
    private ConsolidationUnitTreeDataNode target;

    /**
     * Constructor for standard units
     */
    public ConsolidationUnitReferenceTreeDataNode(long objectID,
                                                  ConsolidationUnitTreeDataNode targetTreeDataNode,
                                                  @NotNull NameData nameData,
                                                  String shortName,
                                                  long financialAreaOID,
                                                  long financialYearOID,
                                                  boolean useIndividualAttributes,
                                                  BookingValuationLevelType bookingValuationLevelType,
                                                  URIPath path) {
        // The parent stores only the target's object ID; the node itself is kept separately below.
        super(objectID, targetTreeDataNode.getObjectID(), nameData, shortName, financialAreaOID, financialYearOID,
                useIndividualAttributes, path);

        this.bookingValuationLevelType = bookingValuationLevelType;
        this.target = (ConsolidationUnitTreeDataNode) targetTreeDataNode.strip();   // keep only a stripped copy of the target
    }

    /**
     * Copy constructor for stripped items.
     */
    protected ConsolidationUnitReferenceTreeDataNode(ConsolidationUnitReferenceTreeDataNode copy) {
        super(copy);
        this.bookingValuationLevelType = copy.getBookingValuationLevelType();
        // The target is shared by reference with the source, not stripped again, since it is
        // already a stripped copy.
        this.target = copy.target;
    }

    @Override
    @NotNull
    public BookingValuationLevelType getBookingValuationLevelType() {
        return bookingValuationLevelType;
    }

    @Override
    public ConsolidationUnitReferenceTreeDataNode stripToTreeDataNode() {
        return new ConsolidationUnitReferenceTreeDataNode(this);
    }

    @Override
    public void updateBy(Updatable updated) {
        super.updateBy(updated);

        if (updated instanceof ConsolidationUnitReferenceTreeDataNode) {
            ConsolidationUnitReferenceTreeDataNode treeDataNode = (ConsolidationUnitReferenceTreeDataNode) updated;
            bookingValuationLevelType = treeDataNode.getBookingValuationLevelType();
            // Takes over the source's target object by reference, so both nodes then point at the
            // same target node.
            this.target = treeDataNode.target;
        } else
            Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + updated.getClass().getName()));
    }

    @Override
    public String toString() {
        // Goes through getNameData, so subclasses that change the name choice also change the
        // display text.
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
        // With individual attributes on, the reference keeps its own name regardless of the
        // target.
        if (isUseIndividualAttributes()) {
            return super.getNameData();
        }

        // Otherwise the target's name is used; for a target with individual properties off, that
        // name is itself resolved through its dimension element target OID.
        return target.getNameData();
    }

    public ConsolidationUnitTreeDataNode getTarget() {
        return target;
    }
}
