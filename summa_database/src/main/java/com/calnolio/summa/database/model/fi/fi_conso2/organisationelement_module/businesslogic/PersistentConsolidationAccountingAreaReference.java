/*
 * Represents an entry in the organisation tree that points at a ConsolidationAccountingArea,
 * reusing PersistentAccountingAreaReference for the target and presentation type. createCopy
 * builds a duplicate through the private copy constructor, attaches it to the new parent and
 * clones this element's children into it. createTreeDataNode gathers the display name, the
 * target's object ID, the target's default transaction currency ID and whether the target has any
 * business unit into an AccountingAreaReferenceTreeDataNode. getTarget narrows the inherited
 * target to the consolidation type, and tree-node building relies on that.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.AccountingAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * implementation of {@link com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAccountingAreaReference}
 */
public class PersistentConsolidationAccountingAreaReference extends PersistentAccountingAreaReference implements ConsolidationAccountingAreaReference
, DefaultObjectGraphMember{

    private static int counter = 0;

    public PersistentConsolidationAccountingAreaReference(long objectID, ConsolidationAccountingArea target) {
        super(objectID, target);
        handleDomainID();
    }

    PersistentConsolidationAccountingAreaReference(ConsolidationAccountingArea target, PresentationType presType) {
        super(target, presType);
        handleDomainID();
    }

    public PersistentConsolidationAccountingAreaReference(LNElement element) {
        super(element);
        handleDomainID();
    }

    private PersistentConsolidationAccountingAreaReference(PersistentConsolidationAccountingAreaReference copyFrom) {
        super(copyFrom);
        handleDomainID();
    }


    //-------------OrganisationElement-Interface----------

    @Override
    public ConsolidatableElementMetaData getMetaData() {
        return OrganisationElementMetaData.CONSOLIDATION_ACCOUNTING_AREA_REFERENCE;
    }

    @Override
    @NotNull
    public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeSet) {
        // The copy is attached to copyParent first, then this element's children are cloned into
        // it; both steps record their structure changes in the same changeSet.
        PersistentConsolidationAccountingAreaReference copy = new PersistentConsolidationAccountingAreaReference(this);

        copy.getChildParentSupport().setParent(copyParent, changeSet);
        this.cloneChildren(copy, changeSet);

        return copy;
    }

    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
        // With individual properties the node shows this reference's own global name, otherwise
        // the target's; the boolean from hasNext is true as soon as the target has at least one
        // business unit.
        AccountingAreaReferenceTreeDataNode treeDataNode = new AccountingAreaReferenceTreeDataNode(getObjectID()
                , useIndividualProperties() ? (NameData) getGlobalName() : (NameData) getTarget().getGlobalName(), this.getClass().getName()
                , getTarget().getObjectID(), getTarget().getCurrencySupport().getDefaultTransactionCurrency().getObjectID()
                , getTarget().getBusinessUnitIterator().hasNext(), getPresentationType()
                , useIndividualProperties(), IdentifiableUtil.getURIPath(this));

        // Symbol and row format come from the caller, while the child-parent support adds its own
        // part of the node before it is returned.
        treeDataNode.setSymbol(symbol);
        getChildParentSupport().fillTreeDataNode(treeDataNode);
        treeDataNode.setRowFormatID(rowFormatID);
        treeDataNode.setShowChangeEventProtocolEnabled();

        return treeDataNode;
    }

    @Override
    @NotNull
    public ConsolidationAccountingArea getTarget() {
        // Narrows the inherited target; a target of any other type would raise a
        // ClassCastException here and in createTreeDataNode.
        return (ConsolidationAccountingArea) super.getTarget();
    }

    /**
     * The constructors taking a LogConstructorElement or InstanceConstructorElement pass the
     * element to the superclass and, unlike the other four, do not call handleDomainID.
     */
    public PersistentConsolidationAccountingAreaReference(LogConstructorElement element) {
        super(element);
    }

    public PersistentConsolidationAccountingAreaReference(InstanceConstructorElement element) {
        super(element);
    }

}
