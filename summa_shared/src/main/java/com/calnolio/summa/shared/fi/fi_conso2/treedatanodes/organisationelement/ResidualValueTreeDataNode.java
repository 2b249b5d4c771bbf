/*
 * Extends the organisation element tree node with a financial area OID, a consolidation dimension
 * element OID, a booking valuation level type, an individual-properties flag and a set of target
 * financial area OIDs. The private copy constructor and updateBy share one copy path, so
 * stripToTreeDataNode yields a copy whose own fields come entirely from updateBy. The displayed
 * name depends on the flag. With it set, the stored name is used. Otherwise the stored name is
 * translated through the model locale manager, keyed by the consolidation dimension element OID.
 * fillFinancialAreaOids adds the target OIDs to whatever the superclass contributes.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public final class ResidualValueTreeDataNode extends OrganisationElementTreeDataNode {
    /**
     * Only grows: the setter and updateBy add to this set and nothing in this class removes from
     * it or replaces it.
     */
    private Set<Long> financialAreaTargetOIDs;
    private BookingValuationLevelType bookingValuationLevelType;
    private long financialAreaOID;
    private long consolidationDimensionElementOID;
    private boolean useIndividualProperties;

    public ResidualValueTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass, long parentOID, long financialAreaOID, boolean useIndividualProperties, long consolidationDimensionElementOID, BookingValuationLevelType bookingValuationLevelType, URIPath uriPath) {
        super(objectID, nameData, delegateClass, parentOID, uriPath);
        this.useIndividualProperties = useIndividualProperties;
        this.consolidationDimensionElementOID = consolidationDimensionElementOID;
        this.bookingValuationLevelType = bookingValuationLevelType;
        this.financialAreaOID = financialAreaOID;
        this.financialAreaTargetOIDs = new HashSet();
    }

    /**
     * The field has no initializer, so the target set is still null when updateBy runs from here;
     * updateBy creates it before merging.
     */
    private ResidualValueTreeDataNode(ResidualValueTreeDataNode original) {
        super(original);
        this.updateBy(original);
    }

    /**
     * Adds rather than replaces: calling with {1, 2} and then {3} leaves {1, 2, 3}.
     */
    public void setFinancialAreaTargetOIDs(Set<Long> financialAreaTargetOIDs) {
        this.financialAreaTargetOIDs.addAll(financialAreaTargetOIDs);
    }

    /**
     * A read-only view of the live set, so later additions show through it.
     */
    public Set<Long> getFinancialAreaTargetOIDs() {
        return Collections.unmodifiableSet(this.financialAreaTargetOIDs);
    }

    @NotNull
    public BookingValuationLevelType getBookingValuationLevelType() {
        return this.bookingValuationLevelType;
    }

    public ResidualValueTreeDataNode stripToTreeDataNode() {
        return new ResidualValueTreeDataNode(this);
    }

    /**
     * Scalar fields are overwritten from the other node, while target OIDs are merged as a union
     * with the ones already held.
     */
    public void updateBy(Updatable other) {
        super.updateBy(other);
        if (other instanceof ResidualValueTreeDataNode) {
            ResidualValueTreeDataNode otherNode = (ResidualValueTreeDataNode)other;
            this.bookingValuationLevelType = otherNode.getBookingValuationLevelType();
            this.financialAreaOID = otherNode.financialAreaOID;
            this.consolidationDimensionElementOID = otherNode.consolidationDimensionElementOID;
            this.useIndividualProperties = otherNode.useIndividualProperties;
            // Null only when reached from the copy constructor.
            if (this.financialAreaTargetOIDs == null) {
                this.financialAreaTargetOIDs = new HashSet();
            }

            this.financialAreaTargetOIDs.addAll(otherNode.financialAreaTargetOIDs);
        } else {
            // Logs and returns without throwing; the superclass update above has already been
            // applied.
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + other.getClass().getName()));
        }

    }

    public long getFinancialAreaOID() {
        return this.financialAreaOID;
    }

    public long getConsolidationDimensionElementOID() {
        return this.consolidationDimensionElementOID;
    }

    public boolean isUseIndividualProperties() {
        return this.useIndividualProperties;
    }

    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
    }

    @NotNull
    public Data toData() {
        return this.getNameData();
    }

    @NotNull
    public NameData getNameData() {
        // Example: with the flag false, the name comes from a translation keyed by the
        // consolidation dimension element OID, with the stored name passed along.
        return this.isUseIndividualProperties() ? super.getNameData() : ModelLocaleManager.getInstance().translate(this.getConsolidationDimensionElementOID(), super.getNameData(), UILocaleManager.getTranslationService());
    }

    /**
     * Adds to the caller's set, so duplicates from the superclass and from the target OIDs
     * collapse.
     */
    public void fillFinancialAreaOids(@NotNull Set<Long> financialAreaOids) {
        super.fillFinancialAreaOids(financialAreaOids);
        financialAreaOids.addAll(this.getFinancialAreaTargetOIDs());
    }
}
