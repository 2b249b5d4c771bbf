/*
 * Reference to a group of consolidation units that stores its own booking valuation level type on
 * top of the financial unit group reference parent. The level is set by the constructor, carried
 * over by the private copy constructor and refreshed by updateBy. The getter is marked not-null
 * but returns the stored field unchanged. Everything else, such as name, area and period, is kept
 * by the parent.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link FinancialUnitGroupReferenceTreeDataNode} for consolidation unit groups.
 */
public class ConsolidationUnitGroupReferenceTreeDataNode extends FinancialUnitGroupReferenceTreeDataNode {
    /**
     * Booking valuation level chosen for this reference; unlike the consolidation area reference,
     * it varies per node.
     */
    private BookingValuationLevelType bookingValuationLevelType;

    /**
     * Constructor for ConsolidationUnitGroupReferenceTreeDataNode
     */
    public ConsolidationUnitGroupReferenceTreeDataNode(long objectID,
                                                       long selectedDimensionElementTargetOID,
                                                       @NotNull NameData nameData,
                                                       String shortName,
                                                       long financialAreaOID,
                                                       long selectedPeriodOID,
                                                       boolean useIndividualAttributes,
                                                       PresentationType presentationType,
                                                       BookingValuationLevelType bookingValuationLevelType,
                                                       URIPath path) {
        super(objectID, nameData, shortName, selectedDimensionElementTargetOID, financialAreaOID, selectedPeriodOID, useIndividualAttributes, presentationType, path);
        // Stored as given; no default is put in place if the caller passes null.
        this.bookingValuationLevelType = bookingValuationLevelType;
    }

    /**
     * Constructor for stripped items.
     */
    private ConsolidationUnitGroupReferenceTreeDataNode(ConsolidationUnitGroupReferenceTreeDataNode item) {
        super(item);
        // The parent copy does not include this field, so it is copied here from the source
        // through its getter.
        this.bookingValuationLevelType = item.getBookingValuationLevelType();
    }

    @Override
    public ConsolidationUnitGroupReferenceTreeDataNode stripToTreeDataNode() {
        return new ConsolidationUnitGroupReferenceTreeDataNode(this);
    }

    @Override
    @NotNull
    public BookingValuationLevelType getBookingValuationLevelType() {
        // Returns the stored value, so the not-null marker holds only as long as the constructor
        // and updateBy received non-null values.
        return bookingValuationLevelType;
    }

    @Override
    public void updateBy(Updatable updated) {
        // The parent state is updated first for any source; only the valuation level depends on
        // the class check below.
        super.updateBy(updated);

        if (updated instanceof ConsolidationUnitGroupReferenceTreeDataNode) {
            ConsolidationUnitGroupReferenceTreeDataNode treeDataNode = (ConsolidationUnitGroupReferenceTreeDataNode) updated;
            // For a source of another class the level keeps its old value and a fatal log entry is
            // written instead.
            this.bookingValuationLevelType = treeDataNode.getBookingValuationLevelType();
        } else
            Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + updated.getClass().getName()));
    }
}
