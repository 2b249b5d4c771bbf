/*
 * Describes the detail panel for automatically generated consolidation unit groups by supplying
 * rows, tabs and a model class to `AbstractConsolidatableElementDPSection`. The rows are limited
 * to type, name, icon and format, with no reference row. The performance tab is the primary tab,
 * followed by the attribute and description tabs.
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
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;

import org.jetbrains.annotations.Nullable;

/**
 * Detailpanel-Section for automatically generated ConsolidationUnitGroup-OrganisationElements
 */
public class ConsolidationUnitGroupAutoDPSection extends AbstractConsolidatableElementDPSection
{
    @Nullable
    @Override
    public HelpID getHelpID()
    {
        // Uses the same help key as `ConsolidationUnitGroupIndividualDPSection`, so both kinds of
        // group open the same help page.
        return HelpID.create("ConsolidationGroupDPSection");
    }

    public Class getDPSectionModelClass()
    {
        return ConsolidationUnitGroupAutoDPSectionModel.class;
    }

    @Override
    protected AbstractGeneralPanelRow[] createConsolidatableRows()
    {
        // Only the basic descriptive rows; this section defines no reference, presentation or
        // user-defined-properties row.
        return new AbstractGeneralPanelRow[]{
                new TypeRow(getDetailPanelContext()),
                new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
                new IconRow(),
                new FormatRow(),
        };
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager()
    {
        // `PerformanceDPSectionTab` is the first argument; the auto-hide attribute tab for
        // consolidation units and the base description tab fill the array.
        return new DPSectionTabManager(
                new PerformanceDPSectionTab(),
                new DPSectionTab[]{
                        AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
                        createDescriptionTab()
                }
        );
    }

    /**
     * Adds nothing to `ConsolidatableElementDPSectionModel`; the separate class gives this section
     * its own model type.
     */
    public static class ConsolidationUnitGroupAutoDPSectionModel extends ConsolidatableElementDPSectionModel
    {
    }
}
