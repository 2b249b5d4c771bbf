/*
 * Detail panel section for a business unit group, tied to `BusinessUnitGroupDPSectionModel`. It
 * has the same rows, tabs and help topic as `BusinessUnitDPSection` and differs only in its model
 * class.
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

public class BusinessUnitGroupDPSection extends AbstractConsolidatableElementDPSection {

  @Override
  public Class getDPSectionModelClass() {
    return BusinessUnitGroupDPSectionModel.class;
  }

  @Override
  @Nullable
  public HelpID getHelpID() {
    // This reuses the business unit help topic, so both sections open the same help page.
    return HelpID.create("BusinessUnitDPSection");
  }

  @Override
  protected AbstractGeneralPanelRow[] createConsolidatableRows() {
    // The rows match `BusinessUnitDPSection` one for one, so a change there likely belongs here as
    // well.
    return new AbstractGeneralPanelRow[] { new TypeRow(getDetailPanelContext()),
        new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS), new IconRow(), new FormatRow(),
        new MultiLegalEntityPartnerRow() };
  }

  @Override
  protected DPSectionTabManager createDPSectionTabManager() {
    // The usages tab comes first, then the attribute tab for CONSOLIDATIONUNITS and the
    // description tab.
    return new DPSectionTabManager(new UsagesTab(),
        new DPSectionTab[] { AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
            createDescriptionTab() });
  }

}
