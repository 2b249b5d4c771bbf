/*
 * Adds hierarchy checks to parent changes of financial unit references, always after the base
 * class has set the parent. Once the model is initialized, each parent change schedules a
 * validation of the owner's hierarchy with the scheduled hierarchy validator rather than checking
 * at once. While the model is still being loaded, a quoted business unit reference that the
 * organisation element manager does not report as a direct element is recorded with the illegal
 * import handler instead.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.model.xml.IllegalIdentifiableImportContextKey;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.structurevalidation.FinancialUnitReferenceScheduledHierarchyValidator;
import com.calnolio.summa.database.modelutil.legacy.IllegalIdentifiableImportHandler;

import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * Performs child-parent management for {@link FinancialUnitReference}s
 *
 */
public class FinancialUnitReferenceChildParentSupport extends OrganisationElementChildParentSupport
              implements DefaultObjectGraphMember {


    public FinancialUnitReferenceChildParentSupport(@NotNull final FinancialUnitReference financialUnitReference ) {
        super(financialUnitReference);
    }

  public FinancialUnitReferenceChildParentSupport(LogConstructorElement element) {
      super(element);
  }

  public FinancialUnitReferenceChildParentSupport(InstanceConstructorElement element) {
      super(element);
  }

    @Override
    public void setParent(final OrganisationElement parent, final Set<OptionalStructureChangeHint> indexChangeHints) {
        super.setParent(parent, indexChangeHints);
        // The owner is cast to FinancialUnitReference, so an owner of another type raises
        // ClassCastException here, after the parent has already been set.
        final FinancialUnitReference financialUnitReference = (FinancialUnitReference)getOwner();

        //schedule validation of the reference's hierarchy once the model is initialized
        if (ModelRoot.isModelInitialized()) {
            // Validation is queued rather than run inline, with the false flag passed unchanged;
            // every parent change after initialization queues another request.
            FinancialUnitReferenceScheduledHierarchyValidator.getInstance().scheduleFinancialUnitReferenceValidation(financialUnitReference, false);
        } else if (financialUnitReference instanceof BusinessUnitReference) {
            // Both conditions must hold: an unquoted reference, or a quoted one that is a direct
            // element, is not registered.
            if (financialUnitReference.getQuoteSupport().isQuoted() && !OrganisationElementManager.getCurrent().isDirectElement(financialUnitReference)) {
                //register quoted business unit reference that is not a direct element as illegal import
                IllegalIdentifiableImportHandler.addIllegalIdentifiable(financialUnitReference, IllegalIdentifiableImportContextKey.QUOTED_BUSINESS_UNIT_REFERENCES);
            }
        }
    }


}
