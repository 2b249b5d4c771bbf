/*
 * Detail panel section for an accounting area, tied to `AccountingAreaDPSectionModel` through
 * `getDPSectionModelClass`. It supplies the rows of the 'General' panel and a tab manager. The
 * profit center tab is passed on its own, ahead of the array of other tabs: currency conversion,
 * cancel carry forward, usages, attributes and description.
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
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.CurrencyConversionDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.DefaultTransactionCurrencyRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FinancialYearStartMonthRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.GeneralLedgerRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;

import org.jetbrains.annotations.Nullable;

/**
 * Shares the base class and row types with the business unit sections, but adds the year start
 * month, default transaction currency and general ledger rows.
 */
public class AccountingAreaDPSection extends AbstractConsolidatableElementDPSection {

  @Override
  @Nullable
  public HelpID getHelpID() {
    // This name must match a topic known to the help system.
    return HelpID.create("AccountingAreaDPSection");
  }

  @Override
  public Class getDPSectionModelClass() {
    return AccountingAreaDPSectionModel.class;
  }

  /**
   * The order of the array is the order in which the rows are created and handed to the base
   * class.
   */
  @Override
  protected AbstractGeneralPanelRow[] createConsolidatableRows() {
    // 'General' panel - top area rows
    return new AbstractGeneralPanelRow[] { new TypeRow(getDetailPanelContext()),
        new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS), new IconRow(), new FormatRow(),
        new FinancialYearStartMonthRow(), new DefaultTransactionCurrencyRow(), new GeneralLedgerRow(),
        new MultiLegalEntityPartnerRow() };
  }

  @Override
  protected DPSectionTabManager createDPSectionTabManager() {
    // The attribute tab uses the CONSOLIDATIONUNITS dimension type, the same one as the name row
    // above.
    return new DPSectionTabManager(new ProfitCenterSectionTab(), new DPSectionTab[] {
        new CurrencyConversionDPSectionTab(), new CancelCarryForwardDPSectionTab(), new UsagesTab(),
        AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
        createDescriptionTab() });
  }
}
