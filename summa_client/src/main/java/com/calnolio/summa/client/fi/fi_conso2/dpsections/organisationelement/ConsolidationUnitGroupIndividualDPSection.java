/*
 * Describes the detail panel for individually defined consolidation unit groups. Its rows, tabs
 * and model class are handed to `AbstractConsolidatableElementDPSection`, which builds the panel
 * from them. The rows are type, name, icon and format. The tabs are the performance tab followed
 * by the attribute and description tabs. The setup is identical to
 * `ConsolidationUnitGroupAutoDPSection`; only the model class differs.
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
 * Detailpanel-Section for individual ConsolidationUnitGroup-OrganisationElements
 */
public class ConsolidationUnitGroupIndividualDPSection extends AbstractConsolidatableElementDPSection
{
    @Nullable
    @Override
    public HelpID getHelpID()
    {
        // Shares its help key with the automatic group section.
        return HelpID.create("ConsolidationGroupDPSection");
    }

    public Class getDPSectionModelClass()
    {
        return ConsolidationUnitGroupIndividualDPSectionModel.class;
    }

    @Override
    protected AbstractGeneralPanelRow[] createConsolidatableRows()
    {
        // Only the type, name, icon and format rows; there is no reference row, since groups of
        // this kind are not shown as references here.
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
        // `PerformanceDPSectionTab` is the first argument, with the auto-hide attribute tab and
        // the description tab in the array.
        return new DPSectionTabManager(
                new PerformanceDPSectionTab(),
                new DPSectionTab[]{
                        AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
                        createDescriptionTab()
                }
        );
    }

    /**
     * An empty subclass that gives this section a model type of its own.
     */
    public static class ConsolidationUnitGroupIndividualDPSectionModel extends ConsolidatableElementDPSectionModel
    {
    }
}
