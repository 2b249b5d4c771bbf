/*
 * Manages the child-parent links of an organisation subtotal, reusing all organisation-element
 * behaviour. Each time the subtotal is attached to a non-null parent, a SumChangeAction for the
 * owning subtotal is queued in the current LNValueStorage.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.accountvalue.changeactions.SumChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;

import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * Handling of child-parent relation for organisation subtotals.
 */
public class OrganisationSubTotalChildParentSupport extends OrganisationElementChildParentSupport
        implements DefaultObjectGraphMember {

    private static int schemaVersion = 0;

    /**
     * Taking an OrganisationSubTotal here is what makes the cast of getOwner() in setParent hold
     * for objects built this way.
     */
    public OrganisationSubTotalChildParentSupport(@NotNull OrganisationSubTotal owner) {
        super(owner);
    }

    @Override
    public void setParent(OrganisationElement parent, Set<OptionalStructureChangeHint> hints) {
        // The superclass records the new parent before the sum is queued.
        super.setParent(parent, hints);

        // Unlike the residual-value support, this runs whether or not the model is initialized;
        // detaching with a null parent queues nothing.
        if (parent != null) {
            // new parent set -> its summation should be created immediately
            LNValueStorage.current().accountValueChange(new SumChangeAction((OrganisationSubTotal) getOwner()));
        }
    }

    /**
     * Constructors taking ln.imdb constructor elements only delegate to the superclass.
     */
    public OrganisationSubTotalChildParentSupport(LogConstructorElement element) {
        super(element);
    }

    public OrganisationSubTotalChildParentSupport(InstanceConstructorElement element) {
        super(element);
    }
}
