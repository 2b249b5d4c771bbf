/*
 * A tree node that references a financial area: the inherited target OID is itself the financial
 * area OID, and the node adds a profit-center flag and an optional presentation type. Only
 * subclasses or code in the same package can build instances, because both constructors are
 * protected. updateBy first lets the superclass chain copy the shared reference fields. It then
 * copies its own two fields when the source is of this class or a subclass.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinancialAreaReferenceTreeDataNode extends OrganisationElementReferenceTreeDataNode {

    private boolean  profitCenters;
    private PresentationType presentationType;

    /**
     * The targetOID passed to the superclass is the referenced financial area, and
     * getFinancialAreaOID later returns it unchanged.
     */
    protected FinancialAreaReferenceTreeDataNode( long objectID,
                                                  @NotNull NameData nameData,
                                                  String tooltip,
                                                  long targetOID,
                                                  long defaultTransactionCurrencyOID,
                                                  boolean profitCenters,
                                                  PresentationType presentationType,
                                                  boolean referenceUsesIndividualAttributes,
                                                  URIPath path) {
        super(objectID, nameData, tooltip, targetOID, defaultTransactionCurrencyOID, referenceUsesIndividualAttributes, path);
        this.profitCenters = profitCenters;
        this.presentationType = presentationType;
    }

    protected FinancialAreaReferenceTreeDataNode(FinancialAreaReferenceTreeDataNode original) {
        super(original);
        this.presentationType = original.presentationType;
        this.profitCenters = original.profitCenters;
    }

    @Override
    public final long getFinancialAreaOID() {
       return getTargetOID();
    }

    public final boolean hasProfitCenters() {
        return profitCenters;
    }

    @Nullable
    @Override
    public final PresentationType getPresentationType() {
        return presentationType;
    }

    @Override
    public void updateBy(Updatable updatable) {
        super.updateBy(updatable);

        // Any other source type is logged through Logger.fatal. The superclass fields have already
        // been copied by then, but presentationType and profitCenters keep their old values.
        if (updatable instanceof FinancialAreaReferenceTreeDataNode) {
            FinancialAreaReferenceTreeDataNode financialAreaReferenceTreeDataNode = (FinancialAreaReferenceTreeDataNode) updatable;
            this.presentationType = financialAreaReferenceTreeDataNode.presentationType;
            this.profitCenters = financialAreaReferenceTreeDataNode.profitCenters;
        } else {
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + updatable.getClass().getName()));
        }
    }
}
