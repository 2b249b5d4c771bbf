/*
 * A reference node pointing at a financial unit group, which keeps its own financial area OID
 * apart from the referenced target and carries an optional presentation type. Unlike the base
 * reference node, it counts as a reference only when the target OID is positive. updateBy and the
 * copy constructor both read the area OID and presentation type through the getters.
 * fillFinancialAreaOids adds this node's area to a caller's collecting set.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;

import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinancialUnitGroupReferenceTreeDataNode extends OrganisationElementReferenceTreeDataNode {
    private long financialAreaOID;
    private PresentationType presentationType;

    /**
     * The parameter order differs from the superclass: referenceOID becomes the target OID, while
     * financialAreaOID stays here and is not passed up.
     */
    public FinancialUnitGroupReferenceTreeDataNode(long objectID,
                                                   @NotNull NameData name,
                                                   String description,
                                                   long referenceOID,
                                                   long financialAreaOID,
                                                   long defaultTransactionCurrencyOID,
                                                   boolean referenceUsesIndividualAttributes,
                                                   PresentationType presentationType,
                                                   URIPath path) {
        super(objectID, name, description, referenceOID, defaultTransactionCurrencyOID, referenceUsesIndividualAttributes, path);
        this.financialAreaOID = financialAreaOID;
        this.presentationType = presentationType;
    }

    protected FinancialUnitGroupReferenceTreeDataNode(FinancialUnitGroupReferenceTreeDataNode original) {
        super(original);
        this.financialAreaOID = original.getFinancialAreaOID();
        this.presentationType = original.getPresentationType();
    }

    @Override
    public boolean hasReference() {
        // Example: a target OID of 0 or -1 gives false, and 42 gives true.
        return getTargetOID() > 0;
    }

    @Nullable
    @Override
    public final PresentationType getPresentationType() {
        return presentationType;
    }

    @Override
    public final long getFinancialAreaOID() {
        return financialAreaOID;
    }

    @Override
    public void updateBy(Updatable updatable) {
        super.updateBy(updatable);

        if (updatable instanceof FinancialUnitGroupReferenceTreeDataNode) {
            FinancialUnitGroupReferenceTreeDataNode financialUnitGroupReferenceTreeDataNode = (FinancialUnitGroupReferenceTreeDataNode) updatable;
            this.financialAreaOID = financialUnitGroupReferenceTreeDataNode.getFinancialAreaOID();
            this.presentationType = financialUnitGroupReferenceTreeDataNode.getPresentationType();
        } else {
            // Reached for any source of another type. The superclass fields are already copied,
            // and these two stay as they were.
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + updatable.getClass().getName()));
        }
    }

    @Override
    public void fillFinancialAreaOids(@NotNull Set<Long> financialAreaOIDs) {
        super.fillFinancialAreaOids(financialAreaOIDs);

        // Nothing above this class adds an OID, so this area is the node's whole contribution.
        // Adding an area the set already holds leaves the set unchanged.
        financialAreaOIDs.add(getFinancialAreaOID());
    }
}
