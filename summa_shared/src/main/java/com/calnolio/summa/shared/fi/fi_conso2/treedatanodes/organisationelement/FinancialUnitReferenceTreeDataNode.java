/*
 * A reference node pointing at a financial unit, storing the unit's financial area OID next to the
 * inherited target OID. Its copy constructor is public, unlike those of the sibling reference
 * nodes. updateBy copies the superclass fields first, then takes the area OID when the source is
 * of this class or a subclass. fillFinancialAreaOids adds that area to a set being gathered across
 * the tree.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;

import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class FinancialUnitReferenceTreeDataNode extends OrganisationElementReferenceTreeDataNode {

    private long financialAreaOID;

    /**
     * Note the parameter order: referenceOID comes before the name here, and the superclass
     * receives it as its target OID.
     */
    public FinancialUnitReferenceTreeDataNode(long objectID,
                                              long referenceOID,
                                              @NotNull NameData name,
                                              String description,
                                              long financialAreaOID,
                                              long defaultTransactionCurrencyOID,
                                              boolean referenceUsesIndividualAttributes,
                                              URIPath path) {
        super(objectID, name, description, referenceOID, defaultTransactionCurrencyOID, referenceUsesIndividualAttributes, path);
        this.financialAreaOID = financialAreaOID;
    }

    public FinancialUnitReferenceTreeDataNode(FinancialUnitReferenceTreeDataNode original) {
        super(original);
        this.financialAreaOID = original.financialAreaOID;
    }

    @Override
    final public long getFinancialAreaOID() {
        return financialAreaOID;
    }

    @Override
    public void updateBy(Updatable updatable) {
        super.updateBy(updatable);

        if (updatable instanceof FinancialUnitReferenceTreeDataNode) {
            FinancialUnitReferenceTreeDataNode financialUnitReferenceTreeDataNode = (FinancialUnitReferenceTreeDataNode) updatable;
            this.financialAreaOID = financialUnitReferenceTreeDataNode.getFinancialAreaOID();
        } else {
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + updatable.getClass().getName()));
        }
    }

    @Override
    public void fillFinancialAreaOids(@NotNull Set<Long> financialAreaOIDs) {
        super.fillFinancialAreaOids(financialAreaOIDs);

        // An area already in the set is not added twice, so nodes sharing an area contribute it
        // once.
        financialAreaOIDs.add(getFinancialAreaOID());
    }
}
