/*
 * Keeps the residual structure of financial area references in step as their children change. Each
 * overridden hook first delegates to OrganisationElementChildParentSupport. Then, once the model
 * is initialized, it asks the current OrganisationElementManager to revalidate the affected
 * financial area reference, passing a German text that names the child, its class and the parent.
 * setParent revalidates the former parent when that parent is a financial area reference.
 * childRemoved, childAdded and childMoved revalidate the owner itself, and only when the child
 * concerned is a financial area reference.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManager;

import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * Performs child-parent management for {@link FinancialAreaReference}s
 *
 */
public class FinancialAreaReferenceChildParentSupport extends OrganisationElementChildParentSupport
              implements DefaultObjectGraphMember {


    public FinancialAreaReferenceChildParentSupport(@NotNull final FinancialAreaReference financialAreaReference ) {
        super(financialAreaReference);
    }

  public FinancialAreaReferenceChildParentSupport(LogConstructorElement element) {
      super(element);
  }

  public FinancialAreaReferenceChildParentSupport(InstanceConstructorElement element) {
      super(element);
  }

  /**
     * Sets the new parent and revalidates the residual structure of the previous parent if it was a financial area reference.
     * @param targetParent   the new parent
     * @param indexHints     the hints whether the order changed or elements were added / removed.
     */
    @Override
    public void setParent(final OrganisationElement targetParent, final Set<OptionalStructureChangeHint> indexHints) {
        // The former parent is read before delegating, because the delegation replaces it; a null
        // former parent fails the instanceof check below and skips revalidation.
        final OrganisationElement parent = getParent();
        super.setParent(targetParent, indexHints);

        // Revalidation is skipped before model initialization and while the owner itself is being
        // killed.
        if (ModelRoot.isModelInitialized() && parent instanceof FinancialAreaReference && !getOwner().isKillingInProgress()) {
            OrganisationElementManager.getCurrent().revalidateResidualStructure((FinancialAreaReference) parent,
                "Das Kind " + getOwner().getNameAsString() + "| Class: " + getOwner().getClass().getName()  + " wurde von der FinancialAreaReference " + parent.getNameAsString() + " entfernt/weg verschoben.");
        }
    }

    @Override
    public void childRemoved( final OrganisationElement previousChild, final Set<OptionalStructureChangeHint> hints ) {
        super.childRemoved(previousChild, hints);

        // Same guard as in setParent: a removal that happens while the owner is being killed does
        // not revalidate the owner.
        if (ModelRoot.isModelInitialized() && previousChild instanceof FinancialAreaReference && !getOwner().isKillingInProgress()) {
            OrganisationElementManager.getCurrent().revalidateResidualStructure((FinancialAreaReference) getOwner(),
                    "Das Kind " + previousChild.getNameAsString() + "| Class: " + previousChild.getClass().getName()  + " wurde von der FinancialAreaReference " + getOwner().getNameAsString() + " entfernt/weg verschoben.");
        }
    }

    @Override
    public void childAdded( final OrganisationElement newChild ) {
        super.childAdded(newChild);

        // Unlike removal, additions carry no killing check, so the owner is revalidated whenever a
        // financial area reference arrives after initialization.
        if (ModelRoot.isModelInitialized() && newChild instanceof FinancialAreaReference) {
            OrganisationElementManager.getCurrent().revalidateResidualStructure((FinancialAreaReference) getOwner(),
                    "Das Kind " + newChild.getNameAsString() + "| Class: " + newChild.getClass().getName()  + " wurde unter die FinancialAreaReference " + getOwner().getNameAsString() + " hinzugef\u00fcgt/hin verschoben.");
        }
    }

    @Override
    public void childMoved(final OrganisationElement movedChild, final OrganisationElement oldParent, final Set<OptionalStructureChangeHint> hints) {
        super.childMoved(movedChild, oldParent, hints);

        // Only the owner, as the new parent, is revalidated here; oldParent is not touched by this
        // method.
        if (ModelRoot.isModelInitialized() && movedChild instanceof FinancialAreaReference) {
            OrganisationElementManager.getCurrent().revalidateResidualStructure((FinancialAreaReference) getOwner(),
                    "Das Kind " + movedChild.getNameAsString() + "| Class: " + movedChild.getClass().getName()  + " wurde unter die FinancialAreaReference " + getOwner().getNameAsString() + " hinzugef\u00fcgt/hin verschoben.");
        }
    }


}
