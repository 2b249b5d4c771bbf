/*
 * Manages parent changes for consolidation area references by enriching the structure-change hints
 * before handing them to the financial area reference support, which then revalidates the old
 * parent. Once the model is initialized, setParent copies the hints and adds an index hint. Below
 * another consolidation area reference, the owner is placed by index calculations after the last
 * financial area reference; elsewhere a fixed child index hint is used. A newly created owner
 * moved under any financial area reference also gets the do-not-fire flags. Before initialization
 * the caller's hints pass through unchanged.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildIndexStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.StructureUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.AfterLastFinancialAreaReferenceIndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.AfterLastReferenceOrResidualValueIndexCalculation;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.indexcalculation.IndexCalculation;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.HashSet;
import java.util.Set;

import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

/**
 * Performs child-parent management for {@link ConsolidationAreaReference}s
 *
 */
public class ConsolidationAreaReferenceChildParentSupport extends FinancialAreaReferenceChildParentSupport
              implements DefaultObjectGraphMember {


    public ConsolidationAreaReferenceChildParentSupport(@NotNull final ConsolidationAreaReference consolidationAreaReference ) {
        super(consolidationAreaReference);
    }

    public ConsolidationAreaReferenceChildParentSupport(LogConstructorElement element) {
        super(element);
    }

    public ConsolidationAreaReferenceChildParentSupport(InstanceConstructorElement element) {
        super(element);
    }

    @Override
    public void setParent(final OrganisationElement parent, @NotNull final Set<OptionalStructureChangeHint> changeHints) {
        Set<OptionalStructureChangeHint> finalHints = changeHints;
        // Hints are only enriched after model initialization; during loading the parent is set
        // with the caller's hints as they are.
        if (ModelRoot.isModelInitialized()){
            // Replacing the reference with a fresh copy first matters, because the addAll below
            // then mutates that copy and never the caller's set.
            finalHints = withAreaIndexHints(finalHints, parent, (OrganisationElement) getOwner());
            // Do-not-fire flags are added only when the owner was created in the current database
            // access and its new parent is a financial area reference.
            if (isNewlyCreatedFinancialArea(parent)) {
                finalHints.addAll(StructureUtil.createDoNotFireFlags());
            }
        }
        super.setParent(parent, finalHints);
    }

    private boolean isNewlyCreatedFinancialArea(final OrganisationElement parent){
        return parent instanceof FinancialAreaReference && DatabaseAccess.current().isNewCreated(getOwner());
    }

    /**
     * Copies the given hints and adds an index hint that depends on the new parent and the owner
     *
     * @param baseHints all hints the returned set should contain
     * @param parent    the new parent for the moved financial area
     * @param newOwner  the owner of the financial area
     *
     * @return a new hint-set that contains the hints of the passed base hints + the additional hints
     **/
    private Set<OptionalStructureChangeHint> withAreaIndexHints(@NotNull final Set<OptionalStructureChangeHint> baseHints,
                                                                final OrganisationElement parent, final OrganisationElement newOwner){
        // Copying leaves baseHints unchanged, so the caller's set is never modified by this
        // method.
        final Set<OptionalStructureChangeHint> hints = new HashSet<OptionalStructureChangeHint>(baseHints);



        //consolidation area reference added below a consolidation area reference
        if (parent instanceof ConsolidationAreaReference && newOwner instanceof ConsolidationAreaReference){
            final PresentationType presentationType = parent.getPresentationType();
            // A null presentation type is handled like a non-individual one; in that case the
            // after-last-reference-or-residual-value calculation is passed along with the
            // after-last-financial-area-reference calculation.
            if (null != presentationType && presentationType.isIndividual()){
                hints.add(IndexCalculation.calculateIndex(parent, AfterLastFinancialAreaReferenceIndexCalculation.INSTANCE));
            } else {
                hints.add(IndexCalculation.calculateIndex(parent, AfterLastFinancialAreaReferenceIndexCalculation.INSTANCE, AfterLastReferenceOrResidualValueIndexCalculation.INSTANCE));
            }
        }

        //any other parent
        else {
            // Parents other than a consolidation area reference, or owners that are not one, get a
            // ChildIndexStructureChangeHint with the fixed value -1 instead of a calculated index.
            hints.add(new ChildIndexStructureChangeHint(-1));
        }

        return hints;
    }
}
