/*
 * A tree node for an organisation element in the consolidation workspace, holding a default
 * transaction currency OID on top of the consolidatable-element base. It is the non-reference root
 * of this node family: hasReference is false, fillFinancialAreaOids adds nothing, and subclasses
 * override both. updateBy calls the superclass before copying the currency, and each subclass here
 * does the same, so fields are copied from the top of the hierarchy down. The currency field is
 * transient and is written and read by hand during serialization.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;
import ln.base_util.HessianCompression;

import org.jetbrains.annotations.NotNull;

public class OrganisationElementTreeDataNode extends ConsolidatableElementTreeDataNode
        implements OrganisationElementMetaData.OrganisationElementMetaDataTreeElement<ConsolidatableElementTreeDataNode> {

    /**
     * Default serialization skips this transient field, so writeObject and readObject carry it
     * explicitly.
     */
    protected transient long defaultTransactionCurrencyOID;

    //~ Creation ------------------------------------------------------------------

    /**
     * Creates a new instance.
     *
     * @param objectID the object ID
     * @param path     the path information
     */
    public OrganisationElementTreeDataNode( long objectID,
                                            @NotNull NameData nameData,
                                            String tooltip,
                                            long defaultTransactionCurrencyOID,
                                            URIPath path ) {
        super(objectID, nameData, tooltip, path);

        this.defaultTransactionCurrencyOID = defaultTransactionCurrencyOID;
    }

    protected OrganisationElementTreeDataNode(OrganisationElementTreeDataNode original) {
        super(original);

        this.defaultTransactionCurrencyOID = original.getDefaultTransactionCurrencyOID();
    }

    @NotNull
    @Override
    public List<OrganisationElementMetaData.OrganisationElementMetaDataTreeElement> getTreeChildren() {
        // Each child must implement OrganisationElementMetaDataTreeElement. The cast is unchecked,
        // so collecting throws ClassCastException if a child does not.
        return getChildren().stream()
                .map(o -> (OrganisationElementMetaData.OrganisationElementMetaDataTreeElement) o)
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasReference() {
        return false;
    }


    @NotNull
    @Override
    public BookingValuationLevelType getBookingValuationLevelType() {
        return BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING;
    }

    @Override
    public OrganisationElementTreeDataNode stripToTreeDataNode() {
        // Returns a fresh copy made by the copy constructor and typed as this class. Subclasses
        // that override this return their own type instead.
        return new OrganisationElementTreeDataNode(this);
    }

    //~ Methods -------------------------------------------------------------------

    @Override
    public final long getDefaultTransactionCurrencyOID() {
        return this.defaultTransactionCurrencyOID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBy( Updatable source ) {
        super.updateBy(source);

        if (source instanceof OrganisationElementTreeDataNode) {
            OrganisationElementTreeDataNode organisationElementTreeDataNode = (OrganisationElementTreeDataNode) source;
            this.defaultTransactionCurrencyOID = organisationElementTreeDataNode.getDefaultTransactionCurrencyOID();
        } else {
            // Any other source is logged. The superclass fields copied by the call above stay
            // updated, but the currency does not.
            Logger.fatal(Text.safeValueOf("I was updated by an Item of Class: " + source.getClass().getName()));
        }
    }

    @NotNull
    @Override
    public final ConsolidatableWorkspaceType getConsolidatableWorkspaceType() {
        return ConsolidatableWorkspaceType.ORGANISATION_ELEMENT_WORKSPACE;
    }

    /**
     * Hook that collects financial area OIDs into a set the caller supplies. The base contributes
     * nothing; overriding subclasses call super first and then add their own areas.
     */
    public void fillFinancialAreaOids(@NotNull Set<Long> financialAreaOIDs) {

    }

    // ----- Serialization ----------------------


    private void writeObject( final ObjectOutputStream outStream )
            throws IOException {
        // Default fields go first, then the currency. readObject must read in this same order, or
        // the long is taken from the wrong position in the stream.
        outStream.defaultWriteObject();
        HessianCompression.writeLong(outStream, defaultTransactionCurrencyOID);
    }


    private void readObject( final ObjectInputStream inStream )
            throws ClassNotFoundException, IOException {
        inStream.defaultReadObject();
        defaultTransactionCurrencyOID = HessianCompression.readNextLong(inStream);
    }
}
