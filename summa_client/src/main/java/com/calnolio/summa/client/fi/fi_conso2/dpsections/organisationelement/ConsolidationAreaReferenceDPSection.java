/*
 * Describes the detail panel for a consolidation area reference by supplying the pieces that
 * `AbstractConsolidatableElementDPSection` assembles: general-panel rows, a tab manager and a
 * model class. The rows include a reference row and a presentation row offering five presentation
 * types. The attribute tab is the primary tab, and the description tab is the only other one. The
 * model sorts row keys using `PresentationRow`'s rule before handing them on.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.PresentationRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.ReferenceConsolidatableRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.UserDefinedPropertiesRow;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Detailpanel-Section for ConsolidationArea-OrganisationElements
 */
public class ConsolidationAreaReferenceDPSection extends AbstractConsolidatableElementDPSection
{
    @Nullable
    @Override
    public HelpID getHelpID()
    {
        // Help lookup key for this section.
        return HelpID.create("ConsolidationAreaReferenceDPSection");
    }

    public Class getDPSectionModelClass()
    {
        return ConsolidationAreaReferenceDPSectionModel.class;
    }

    @Override
    protected AbstractGeneralPanelRow[] createConsolidatableRows()
    {
        // The reference row reads its target through
        // `ConsolidationAreaElementMetaData::getAreaReferenceTarget`. The presentation row offers
        // `NONE` plus the four consolidation-area valuation-level variants, which are separated or
        // combined and each come for the primary or the individual hierarchy.
        return new AbstractGeneralPanelRow[]{
                new TypeRow(getDetailPanelContext()),
                new ReferenceConsolidatableRow(ConsolidationAreaElementMetaData::getAreaReferenceTarget),
                new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
                new IconRow(),
                new FormatRow(),
                new PresentationRow(
                        PresentationType.NONE,
                        PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY,
                        PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY,
                        PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_PRIMARY_HIERARCHY,
                        PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_INDIVIDUAL_HIERARCHY
                ),
                new UserDefinedPropertiesRow(),
        };
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager()
    {
        // The auto-hide attribute tab for consolidation units is passed as the first argument, and
        // the description tab from the base class fills the array.
        return new DPSectionTabManager(
                AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
                new DPSectionTab[]{
                        createDescriptionTab()
                }
        );
    }

    /**
     * Differs from the base model only in how keys are extracted from a raw row.
     */
    public static class ConsolidationAreaReferenceDPSectionModel extends ConsolidatableElementDPSectionModel
    {
        @Override
        @NotNull
        protected Collection<String> extractKeys(@NotNull Map<String, Object> rawRow)
        {
            // Hands the key set of the raw row to `PresentationRow.sortKeys`, which fixes the
            // order of the keys returned.
            return PresentationRow.sortKeys(rawRow.keySet());
        }
    }
}
