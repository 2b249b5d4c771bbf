/*
 * A tree node for a group of organisation elements that also acts as a consolidation unit, using
 * its own object ID as the consolidatable ID. It holds a set of financial area OIDs, assigned
 * through setFinancialAreaOIDs or updateBy, and a financial position model OID.
 * stripToTreeDataNode copies through a private constructor that runs the full updateBy chain. The
 * copy therefore shares the same set object rather than a copy of it.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;

import java.util.Collections;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public  class OrganisationGroupTreeDataNode extends OrganisationElementTreeDataNode implements FinancialConsolidation_1_0_UnitElementTreeDataNode {
    private Set<Long> financialAreaOIDs;
    private long financialPositionModelOID;

    public OrganisationGroupTreeDataNode(long objectID,
                                         @NotNull NameData nameData,
                                         String tooltip,
                                         long defaultTransactionCurrencyOID,
                                         long financialPositionModelOID,
                                         URIPath path) {
        super(objectID, nameData, tooltip, defaultTransactionCurrencyOID, path);
        this.financialPositionModelOID = financialPositionModelOID;
    }

    /**
     * updateBy is overridden, so this runs every level's copy step. The only caller,
     * stripToTreeDataNode, passes an OrganisationGroupTreeDataNode, so the group fields are copied
     * too.
     */
    private OrganisationGroupTreeDataNode( OrganisationElementTreeDataNode original) {
        super(original);
        updateBy(original);
    }

    @Override
    public Set<Long> getBookedFinancialAreaOIDs() {
        // Returns the stored set itself, whereas getFinancialAreaOIDs wraps it read-only.
        return financialAreaOIDs;
    }

    @Override
    public long getConsolidatable() {
        return getObjectID();
    }

    public long getFinancialPositionModelOID() {
        return financialPositionModelOID;
    }

    public Set<Long> getFinancialAreaOIDs() {
        // The set must have been assigned first, because Collections.unmodifiableSet throws
        // NullPointerException for null.
        return Collections.unmodifiableSet(financialAreaOIDs);
    }

    public void setFinancialAreaOIDs(Set<Long> financialAreaOIDs) {
        this.financialAreaOIDs = financialAreaOIDs;
    }

    @Override
    public OrganisationGroupTreeDataNode stripToTreeDataNode() {
        return new OrganisationGroupTreeDataNode(this);
    }

    @Override
    public void updateBy(Updatable updatable) {
        super.updateBy(updatable);

        if (updatable instanceof OrganisationGroupTreeDataNode) {
            OrganisationGroupTreeDataNode organisationGroupTreeDataNode = (OrganisationGroupTreeDataNode) updatable;
            this.financialAreaOIDs = organisationGroupTreeDataNode.financialAreaOIDs;
            this.financialPositionModelOID = organisationGroupTreeDataNode.financialPositionModelOID;
        } else {
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + updatable.getClass().getName()));
        }
    }

    @Override
    public void fillFinancialAreaOids(@NotNull Set<Long> financialAreaOIDs) {
        super.fillFinancialAreaOids(financialAreaOIDs);
        financialAreaOIDs.addAll(getFinancialAreaOIDs());
    }
}
