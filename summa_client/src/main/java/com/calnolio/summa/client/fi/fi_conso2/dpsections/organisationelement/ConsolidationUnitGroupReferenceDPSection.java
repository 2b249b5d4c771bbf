/*
 * Describes the detail panel for a consolidation unit group reference. It builds on
 * `AbstractConsolidatableElementWithDelegateAttributesDPSection`, which supplies the attribute tab
 * through `getAttributePanelTab` for the dimension named here. The rows add a reference row, a
 * presentation row and a booking valuation level row to the basic ones. The presentation row is
 * shown only while the model reports `breakdown_available`. The model sorts row keys with
 * `PresentationRow`'s rule.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementWithDelegateAttributesDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.PresentationRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.ReferenceConsolidatableRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.UserDefinedPropertiesRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.rows.BookingValuationLevelTypeRow;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detailpanel-section for ConsolidationUnitGroup-OrganisationElements
 */
public class ConsolidationUnitGroupReferenceDPSection extends AbstractConsolidatableElementWithDelegateAttributesDPSection
{
    @Nullable
    @Override
    public HelpID getHelpID()
    {
        // Help lookup key for this section.
        return HelpID.create("ConsolidationUnitGroupReferenceDPSection");
    }

    public Class getDPSectionModelClass()
    {
        return ConsolidationUnitGroupReferenceDPSectionModel.class;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType()
    {
        // Tells the delegating base class which attribute dimension its attribute tab serves.
        return AttributableDimensionType.CONSOLIDATIONUNITS;
    }

    @Override
    protected AbstractGeneralPanelRow[] createConsolidatableRows()
    {
        // The presentation row offers `NONE` and the primary and individual group hierarchies. Its
        // visibility lambda reads `breakdown_available` each time it runs, which must be a
        // non-null Boolean because the cast unboxes it.
        return new AbstractGeneralPanelRow[]{
                new TypeRow(getDetailPanelContext()),
                new ReferenceConsolidatableRow(ConsolidationAreaElementMetaData::getAreaReferenceTarget),
                new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
                new IconRow(),
                new FormatRow(),
                new PresentationRow(
                        PresentationType.NONE,
                        PresentationType.CONSOLIDATION_UNIT_GROUP_PRIMARY_HIERARCHY,
                        PresentationType.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL_HIERARCHY
                ).setVisibilityRowController(() -> (Boolean) getDPSectionModel().get("breakdown_available")),
                new BookingValuationLevelTypeRow(),
                new UserDefinedPropertiesRow(),
        };
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager()
    {
        // The primary tab comes from `getAttributePanelTab` in the base class, built for the
        // dimension returned above, rather than being created here.
        return new DPSectionTabManager(
                getAttributePanelTab(),
                new DPSectionTab[]{
                        createDescriptionTab()
                }
        );
    }

    /**
     * Differs from the base model only in the key order it returns.
     */
    public static class ConsolidationUnitGroupReferenceDPSectionModel extends ConsolidatableElementDPSectionModel
    {
        @Override
        @NotNull
        protected Collection<String> extractKeys(@NotNull Map<String, Object> rawRow)
        {
            // Sorts the raw row's keys with `PresentationRow.sortKeys`, in the same way as the
            // consolidation area model.
            return PresentationRow.sortKeys(rawRow.keySet());
        }
    }
}
