/*
 * Assembles the detail-panel section for a consolidation accounting area. It names
 * AccountingAreaDPSectionModel as the model class and returns nine general rows. Its tab manager
 * leads with ProfitCenterSectionTab, followed by currency conversion, cancel-carry-forward,
 * usages, attribute and description tabs.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.rows.ConsolidationCircleRow;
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

public class ConsolidationAccountingAreaDPSection extends
		AbstractConsolidatableElementDPSection {

	@Override
	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("ConsolidationAccountingAreaDPSection");
	}

	@SuppressWarnings("unchecked")
	public Class getDPSectionModelClass() {
		// CancelCarryForwardDPSectionTab, registered below, reads generalLedger from this model,
		// so the model named here must supply that value.
		return AccountingAreaDPSectionModel.class;
	}

	@Override
	protected AbstractGeneralPanelRow[] createConsolidatableRows() {
		// Fresh row instances are built on each call, in display order. GeneralLedgerRow comes
		// before MultiLegalEntityPartnerRow, and NameRow uses the same dimension as the attribute
		// tab.
		return new AbstractGeneralPanelRow[] {
				new TypeRow(getDetailPanelContext()),
				new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
				new IconRow(), new FormatRow(),
				new FinancialYearStartMonthRow(),
				new DefaultTransactionCurrencyRow(),
				new ConsolidationCircleRow(), new GeneralLedgerRow(),
				new MultiLegalEntityPartnerRow() };
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		// ProfitCenterSectionTab is passed apart from the array, the slot the subtotal section
		// gives to its attribute tab. Here the auto-hiding attribute tab sits in the array after
		// UsagesTab.
		return new DPSectionTabManager(new ProfitCenterSectionTab(),
				new DPSectionTab[] { new CurrencyConversionDPSectionTab(),
						new CancelCarryForwardDPSectionTab(),
						new UsagesTab(),
						AttributeEditpanelDPSectionTab
								.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
						createDescriptionTab() });
	}

}
