/*
 * Describes the detail panel for a consolidation unit reference, on top of
 * `AbstractConsolidatableElementWithDelegateAttributesDPSection`. The rows are the basic ones plus
 * a reference row, a booking valuation level row and a user-defined-properties row, with no
 * presentation row. The primary tab is the attribute tab that the base class supplies for the
 * dimension returned by `getAttributableDimensionType`. The description tab is the only other tab.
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
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.ReferenceConsolidatableRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.UserDefinedPropertiesRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.rows.BookingValuationLevelTypeRow;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import org.jetbrains.annotations.Nullable;

/**
 * Detailpanel-Section for ConsolidationUnit-OrganisationElements
 */
public class ConsolidationUnitReferenceDPSection extends AbstractConsolidatableElementWithDelegateAttributesDPSection
{
    @Nullable
    @Override
    public HelpID getHelpID()
    {
        // Help lookup key; it must match the registered help ID exactly as written.
        return HelpID.create("ConsolidationUnitRefereneceDPSection");
    }

    public Class getDPSectionModelClass()
    {
        return ConsolidationUnitReferenceDPSectionModel.class;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType()
    {
        // Selects the consolidation-units dimension for the attribute tab provided by the base
        // class.
        return AttributableDimensionType.CONSOLIDATIONUNITS;
    }

    @Override
    protected AbstractGeneralPanelRow[] createConsolidatableRows()
    {
        // The reference row reads its target through `getAreaReferenceTarget`, as the group and
        // area sections do.
        return new AbstractGeneralPanelRow[]{
                new TypeRow(getDetailPanelContext()),
                new ReferenceConsolidatableRow(ConsolidationAreaElementMetaData::getAreaReferenceTarget),
                new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
                new IconRow(),
                new FormatRow(),
                new BookingValuationLevelTypeRow(),
                new UserDefinedPropertiesRow(),
        };
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager()
    {
        // The attribute tab comes from the base class and is placed first, ahead of the
        // description tab.
        return new DPSectionTabManager(
                getAttributePanelTab(),
                new DPSectionTab[]{
                        createDescriptionTab()
                }
        );
    }

    public static class ConsolidationUnitReferenceDPSectionModel extends ConsolidatableElementDPSectionModel
    {
    }
}
