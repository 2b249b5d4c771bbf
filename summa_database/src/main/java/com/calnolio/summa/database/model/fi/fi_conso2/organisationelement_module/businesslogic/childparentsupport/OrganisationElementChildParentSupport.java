/*
 * Manages the child-parent links of organisation elements on top of FinancialChildParentSupport
 * and adds side effects to structural changes. When a sort really changes the order, every
 * OrganisationSubTotal among the owner's children gets a SumChangeAction in the current
 * LNValueStorage. Adding or removing a child fires an add or remove event for the
 * "OrganisationElementFacade.property_children" property under the OrganisationElementManager's
 * persistent notification key. Organisation groups for a transaction are looked up with the
 * consolidation balance switch, and requests to change alphabetical sorting are ignored.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport;

import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.accountvalue.changeactions.SumChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManager;

import java.util.List;
import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;
import org.jetbrains.annotations.NotNull;

/**
 * Handling of child-parent relation for organisation elements.
 */
public class OrganisationElementChildParentSupport extends FinancialChildParentSupport<OrganisationElement>
        implements DefaultObjectGraphMember {
    private static int defaultSortOrder = 0;

    /**
     * The owner must be non-null; it supplies the children that sort and the events work on.
     */
    public OrganisationElementChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> owner) {
        super(owner);
    }

    /**
     * Alphabetical sorting cannot be changed here; the call is ignored.
     * @param sortAlphabetically    Whether sorted alphabetically.
     */
    @Override
    public void setSortAlphabetically(boolean sortAlphabetically) {
    }

    @Override
    public boolean sort(List<OrganisationElement> childrenToSort) {
        // The superclass result says whether the order changed; when it is false, value storage is
        // left untouched.
        boolean sorted = super.sort(childrenToSort);
        if (sorted) {
            // we have changed the order of child elements, therefore the weights need to be updated, if there are any organisation subtotals in this area
            // we do this by simply creating a sum change action for each organisation sub total in the child list
            for (OrganisationElement child : getOwner().getChildParentSupport().getSortableChildren()) {
                if (child instanceof OrganisationSubTotal) {
                    // One action is queued per subtotal, so children A, S1, B, S2 queue two
                    // actions, for S1 and S2. The loop walks the owner's sortable children rather
                    // than the childrenToSort argument.
                    LNValueStorage.current().accountValueChange(new SumChangeAction((OrganisationSubTotal) child));
                }
            }
        }

        // Callers get the superclass result unchanged, whether or not subtotal sums were queued.
        return sorted;
    }

    /**
     * Returns a newly filled map from organisation group to an int value for the given
     * transaction; as marked, it is never null.
     */
    @Override
    @NotNull
    protected ObjectIntHashMap<OrganisationGroup> retrieveOrganisationGroupsFor(FinancialValueHolder transaction) {
        // A fresh map is built on every call, so the caller owns it and no state is shared between
        // calls.
        ObjectIntHashMap result = new ObjectIntHashMap();

        // determine the organisation groups which affect the children
        fillParentOrganisationGroupsWithConsolidationBalanceSwitch(result, transaction);

        return result;
    }

    @Override
    protected void addChildToIndex(OrganisationElement child, int index, Set<OptionalStructureChangeHint> hints) {
        // The superclass inserts the child first, so listeners notified below already see it at
        // its index.
        super.addChildToIndex(child, index, hints);

        // The owner is the event source and the child is the added value.
        IdentifiableDependencyManager.current().firePropertyChange(OrganisationElementManager.getCurrent().getPersistentNotificationKey(),
                DefaultPropertyChangeEvent.createAddEvent(getOwner(), "OrganisationElementFacade.property_children", child));
    }

    @Override
    public void removeChild(OrganisationElement child, Set<OptionalStructureChangeHint> hints) {
        // Removal happens in the superclass before the event, so listeners see the structure
        // without the child.
        super.removeChild(child, hints);

        IdentifiableDependencyManager.current().firePropertyChange(OrganisationElementManager.getCurrent().getPersistentNotificationKey(),
                DefaultPropertyChangeEvent.createRemoveEvent(getOwner(), "OrganisationElementFacade.property_children", child));
    }

    /**
     * Constructors taking ln.imdb constructor elements only delegate to the superclass.
     */
    public OrganisationElementChildParentSupport(LogConstructorElement element) {
        super(element);
    }

    public OrganisationElementChildParentSupport(InstanceConstructorElement element) {
        super(element);
    }
}
