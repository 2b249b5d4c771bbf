/*
 * Handles the child-parent links of a FinancialUnitResidualValue, reusing all organisation-element
 * behaviour and adding one step when a parent is set. After the superclass records a non-null
 * parent in an initialized model, it asks the shared
 * FinancialUnitReferenceScheduledHierarchyValidator to schedule a validation for each of the
 * owner's sortable children.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation.FinancialUnitReferenceScheduledHierarchyValidator;

import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

public class FinancialUnitResidualValueChildParentSupport extends OrganisationElementChildParentSupport
        implements DefaultObjectGraphMember {

    private static int schemaVersion = 0;

    public FinancialUnitResidualValueChildParentSupport(@NotNull FinancialUnitResidualValue owner) {
        super(owner);
    }

    @Override
    public void setParent(OrganisationElement parent, Set<OptionalStructureChangeHint> hints) {
        // The parent change goes through the superclass first, so validations are queued only
        // after the structure has actually changed.
        super.setParent(parent, hints);

        // Nothing is scheduled before ModelRoot reports the model as initialized, nor when the
        // element is detached with a null parent.
        if (ModelRoot.isModelInitialized() && parent != null) {
            FinancialUnitReferenceScheduledHierarchyValidator transactionHierarchyValidator = FinancialUnitReferenceScheduledHierarchyValidator.getInstance();
            // The loop walks the owner's own children, not the new parent's; each one is cast, so
            // every sortable child must be a FinancialUnitReference or a ClassCastException is
            // thrown.
            for (OrganisationElement financialUnitRef : getOwner().getChildParentSupport().getSortableChildren()) {
                transactionHierarchyValidator.scheduleFinancialUnitReferenceValidation((FinancialUnitReference) financialUnitRef, false);
            }
        }
    }

    /**
     * Constructors taking ln.imdb constructor elements only delegate to the superclass.
     */
    public FinancialUnitResidualValueChildParentSupport(LogConstructorElement element) {
        super(element);
    }

    public FinancialUnitResidualValueChildParentSupport(InstanceConstructorElement element) {
        super(element);
    }
}
