/*
 * Detail section for partner groups, using the shared partner section model for access rights and
 * the CONSOLIDATIONPARTNER dimension for its attributes. Its general panel shows type, name, icon
 * and format rows in that order. The tab manager gets a report tab listing the group's child
 * elements first, then the attribute and description tabs.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.partner;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementWithDelegateAttributesDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.FolderElementsReportDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public class LegalEntityPartnerGroupDPSection extends AbstractConsolidatableElementWithDelegateAttributesDPSection {
    public LegalEntityPartnerGroupDPSection() {
    }

    @Override
    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("LegalEntityPartnerGroupDPSection");
    }

    public Class getDPSectionModelClass() {
        // Shares the item section's model, so groups and items follow the same modify and show
        // permissions.
        return LegalEntityPartnerDPSectionModel.class;
    }

    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.CONSOLIDATIONPARTNER;
    }

    @Override
    protected AbstractGeneralPanelRow[] createConsolidatableRows() {
        // Rows are built in this array order; the name row and the attributes both use the
        // CONSOLIDATIONPARTNER dimension.
        return new AbstractGeneralPanelRow[]{new TypeRow(this.getDetailPanelContext()), new NameRow(AttributableDimensionType.CONSOLIDATIONPARTNER), new IconRow(), new FormatRow()};
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // The report tab takes three texts: its caption "Untergeordnete Elemente", the message for
        // a group with no elements, and the line shown above the listed elements.
        return new DPSectionTabManager(FolderElementsReportDPSectionTab.create((Data) UIText.DE("Untergeordnete Elemente"), (Data) UIText.DE("Die Partnergruppe enth\u00e4lt keine Elemente."), (Data) UIText.DE("Die Partnergruppe enth\u00e4lt folgende Elemente:")), new DPSectionTab[]{this.getAttributePanelTab(), this.createDescriptionTab()});
    }
}
