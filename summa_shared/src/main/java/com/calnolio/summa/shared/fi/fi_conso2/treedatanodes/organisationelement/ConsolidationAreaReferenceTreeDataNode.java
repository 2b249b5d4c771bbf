/*
 * Reference to a consolidation area that holds the set of financial areas it targets. The set is
 * copied into a new HashSet by the copy constructor and refilled by updateBy. It is handed out
 * only as an unmodifiable view and added to the parent's OIDs by fillFinancialAreaOids. The
 * booking valuation level is fixed to individual financial statement and consolidation booking.
 * updateBy refreshes parent state first and then replaces the target set's contents when the
 * source is of this class.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link FinancialAreaReferenceTreeDataNode} for consolidation areas.
 */
public class ConsolidationAreaReferenceTreeDataNode extends FinancialAreaReferenceTreeDataNode {
    /**
     * The Set of all target financial areas for this reference
     */
    private Set<Long> financialAreaTargetOIDs;

    /**
     * Constructor for ConsolidationAreaReferenceTreeDataNode
     */
    public ConsolidationAreaReferenceTreeDataNode(long objectOID,
                                                  @NotNull NameData nameData,
                                                  String shortName,
                                                  long selectedDimensionElementOID,
                                                  long selectedDimensionElementTargetOID,
                                                  boolean useIndividualProperties,
                                                  PresentationType presentationType,
                                                  boolean configurationComplete,
                                                  URIPath path,
                                                  Set<Long> financialAreaTargetOIDs) {
        super(objectOID, nameData, shortName, selectedDimensionElementOID, selectedDimensionElementTargetOID,
                useIndividualProperties, presentationType, configurationComplete, path);
        // The caller's set is stored as is, without copying, so later changes to it by the caller
        // show up here.
        this.financialAreaTargetOIDs = financialAreaTargetOIDs;
    }

    public ConsolidationAreaReferenceTreeDataNode(ConsolidationAreaReferenceTreeDataNode accountingAreaReferenceTreeDataNode) {
        super(accountingAreaReferenceTreeDataNode);
        // The copy gets its own HashSet, so changing the target set of a stripped copy does not
        // affect the source node.
        this.financialAreaTargetOIDs = new HashSet<>(accountingAreaReferenceTreeDataNode.financialAreaTargetOIDs);
    }

    public Set<Long> getFinancialAreaTargetOIDs() {
        // Read-only view: callers cannot change the set through it, but changes made by updateBy
        // show up in it.
        return Collections.unmodifiableSet(financialAreaTargetOIDs);
    }

    /**
     * Always {@link BookingValuationLevelType#INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING}.
     */
    @Override
    @NotNull
    public BookingValuationLevelType getBookingValuationLevelType() {
        return BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING;
    }

    @Override
    public ConsolidationAreaReferenceTreeDataNode stripToTreeDataNode() {
        return new ConsolidationAreaReferenceTreeDataNode(this);
    }

    @Override
    public void updateBy(Updatable updated) {
        // Parent fields are updated for any source before the type check.
        super.updateBy(updated);

        if (updated instanceof ConsolidationAreaReferenceTreeDataNode) {
            ConsolidationAreaReferenceTreeDataNode treeDataNode = (ConsolidationAreaReferenceTreeDataNode) updated;
            // A null set is replaced by an empty HashSet, so the clear and addAll below always
            // have a set to work on.
            if (this.financialAreaTargetOIDs == null)
                this.financialAreaTargetOIDs = new HashSet<>();
            // The source's targets are copied before clearing; if a node is updated by itself,
            // clearing first would otherwise empty the set it is about to copy from.
            Set<Long> targetOIDs = new HashSet<>(treeDataNode.financialAreaTargetOIDs);
            this.financialAreaTargetOIDs.clear();
            // The existing set object is kept and refilled, so views handed out earlier by
            // getFinancialAreaTargetOIDs see the new contents.
            this.financialAreaTargetOIDs.addAll(targetOIDs);
        } else
            Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + updated.getClass().getName()));
    }

    @Override
    public void fillFinancialAreaOids(@NotNull Set<Long> oids) {
        super.fillFinancialAreaOids(oids);
        // Adds every target area after the parent's OIDs, e.g. targets {7, 9} and parent OID 3
        // give {3, 7, 9}.
        oids.addAll(getFinancialAreaTargetOIDs());
    }
}
