/*
 * Supplies a detail panel controller for organisation element data objects by giving the parent
 * controller three things: a fixed map from model class names to detail panel section classes, the
 * section class used for the overview, and the permission required for editing. The map is filled
 * once in a static initializer and handed to the parent constructor, so every instance shares the
 * same map. The parent decides how these values are used for lookup and display.
 */
package com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDetailPanelController;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.AccountingAreaReferenceDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.BusinessUnitGroupIndividualDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.BusinessUnitGroupReferenceDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.BusinessUnitReferenceDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.ConsolidationAreaReferenceDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.ConsolidationUnitGroupAutoDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.ConsolidationUnitGroupIndividualDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.ConsolidationUnitGroupReferenceDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.ConsolidationUnitReferenceDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.ConsolidationUnitStornoReferenceDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.OrganisationFolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.OrganisationGroupDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.OrganisationReportDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.OrganisationSubTotalDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.ResidualValueDPSection;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for controlling the detail panel for the organisation element data classes.
 */
final class OrganisationElementDetailPanelController extends AbstractConsolidatableElementDetailPanelController {

    //
    //  Data
    //

    /**
     * The map of the section classes to their data object class.
     * This map is passed to the parent on creation as parameter.
     */
    private static final Map<String, Class<? extends DPSection>> dpSectionClasses = new HashMap<>();

    static {
        // Keys are fully qualified model class names written as plain strings rather than class
        // literals, so renaming or moving a model class is not caught by the compiler, and an
        // entry whose string no longer matches simply stops yielding a section. Fifteen entries
        // are registered here, each mapping one name to one section class.
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder",
                OrganisationFolderDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup",
                OrganisationGroupDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference",
                AccountingAreaReferenceDPSection.class);
        // The consolidation accounting area reference deliberately shares
        // AccountingAreaReferenceDPSection with the plain accounting area reference above, so both
        // model types are shown with the same section; a separate section for either one means
        // changing only its own entry.
        dpSectionClasses
                .put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAccountingAreaReference",
                        AccountingAreaReferenceDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference",
                BusinessUnitReferenceDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference",
                BusinessUnitGroupReferenceDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupIndividual",
                BusinessUnitGroupIndividualDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationSubTotal",
                OrganisationSubTotalDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAreaReference",
                ConsolidationAreaReferenceDPSection.class);
        dpSectionClasses
                .put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupReference",
                        ConsolidationUnitGroupReferenceDPSection.class);
        dpSectionClasses
                .put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference",
                        ConsolidationUnitReferenceDPSection.class);
        dpSectionClasses
                .put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupIndividual",
                        ConsolidationUnitGroupIndividualDPSection.class);
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupAuto",
                ConsolidationUnitGroupAutoDPSection.class);
        dpSectionClasses
                .put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitStornoReference",
                        ConsolidationUnitStornoReferenceDPSection.class);
        // Being a HashMap, the map keeps no insertion order, and a repeated key would silently
        // replace the earlier section, so each model class name must appear only once.
        dpSectionClasses.put("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentResidualValue",
                ResidualValueDPSection.class);
    }

    //
    // Construction
    //

    public OrganisationElementDetailPanelController() {
        // The same static map object is passed by every instance, so changing its contents after
        // class initialization would affect all controllers created from it.
        super(dpSectionClasses);
    }

    //
    // AbstractConsolidatableElementDetailPanelController
    //

    @NotNull
    @Override
    protected Class<? extends DPSection> getOverviewClass() {
        // Always the same section class, regardless of which element is selected.
        return OrganisationReportDPSection.class;
    }

    /**
     * The data object is ignored, so every element, and a null argument too, requires the same
     * create-and-modify permission on the consolidation hierarchy. The method never returns null,
     * despite the annotation.
     */
    @Nullable
    @Override
    protected Permission getEditingPermission(@Nullable final Object dataObject) {
        return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
    }
}
