/*
 * Detail panel section for a business unit, tied to `BusinessUnitDPSectionModel`. It shows the
 * type, name, icon, format and multi legal entity partner rows. The usages tab is passed first,
 * followed by the attribute and description tabs.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.rows.MultiLegalEntityPartnerRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;

import org.jetbrains.annotations.Nullable;

public class BusinessUnitDPSection extends AbstractConsolidatableElementDPSection {

  @Override
  @Nullable
  public HelpID getHelpID() {
    // `BusinessUnitGroupDPSection` uses this same help ID.
    return HelpID.create("BusinessUnitDPSection");
  }

  @Override
  public Class getDPSectionModelClass() {
    return BusinessUnitDPSectionModel.class;
  }

  @Override
  protected AbstractGeneralPanelRow[] createConsolidatableRows() {
    // Same rows as the group section, without the accounting area's financial rows. The name row
    // and the attribute tab both use CONSOLIDATIONUNITS.
    return new AbstractGeneralPanelRow[] { new TypeRow(getDetailPanelContext()),
        new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS), new IconRow(), new FormatRow(),
        new MultiLegalEntityPartnerRow() };
  }

  @Override
  protected DPSectionTabManager createDPSectionTabManager() {
    // The usages tab is passed on its own, ahead of the other tabs.
    return new DPSectionTabManager(new UsagesTab(),
        new DPSectionTab[] { AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
            createDescriptionTab() });
  }

}
