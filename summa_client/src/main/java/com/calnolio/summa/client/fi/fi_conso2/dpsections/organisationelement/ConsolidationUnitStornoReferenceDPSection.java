/*
 * Configures the detail panel section for a consolidation-unit storno reference element by filling
 * the hooks of its abstract base class: the model class to use, the CONSOLIDATIONUNITS attribute
 * dimension, the ordered rows of the general panel and the tab layout. The nested model class adds
 * no members to ConsolidatableElementDPSectionModel and is the type returned by
 * getDPSectionModelClass.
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

public class ConsolidationUnitStornoReferenceDPSection
        extends AbstractConsolidatableElementWithDelegateAttributesDPSection {
    @Override
    public @Nullable HelpID getHelpID() {
        return HelpID.create("ConsolidationUnitRefereneceDPSection");
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Class getDPSectionModelClass() {
        // The raw Class return names the nested, member-less subclass below as the model type
        // paired with this section.
        return ConsolidationUnitStornoReferenceDPSectionModel.class;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.CONSOLIDATIONUNITS;
    }

    @Override
    protected AbstractGeneralPanelRow[] createConsolidatableRows() {
        // Rows are shown in array order. The reference row reads its target through
        // ConsolidationAreaElementMetaData::getAreaReferenceTarget, and the name row uses the same
        // CONSOLIDATIONUNITS dimension that getAttributableDimensionType returns.
        return new AbstractGeneralPanelRow[] {
                new TypeRow(getDetailPanelContext()),
                new ReferenceConsolidatableRow(ConsolidationAreaElementMetaData::getAreaReferenceTarget),
                new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
                new IconRow(),
                new FormatRow(),
                new BookingValuationLevelTypeRow(),
                new UserDefinedPropertiesRow() };
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // The base class's attribute panel tab leads, and the description tab is the only other
        // tab.
        return new DPSectionTabManager(getAttributePanelTab(), new DPSectionTab[] { createDescriptionTab() });
    }

    /**
     * Inherits everything from ConsolidatableElementDPSectionModel; only its distinct type matters
     * to the section above.
     */
    public static class ConsolidationUnitStornoReferenceDPSectionModel
            extends ConsolidatableElementDPSectionModel {
    }
}
