/*
 * Builds the detail section for an element of a consolidation dimension. It has six general rows,
 * an auto-hiding attribute tab plus a description tab, and a nested model that derives the access
 * mode from the current user's consolidation area permissions. It matches the dimension section
 * apart from two extra rows, one for the element's transaction currency and one for a single legal
 * entity partner.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.rows.ConsolidationDimensionElementTransactionCurrencyRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.rows.SingleLegalEntityPartnerRow;
import com.calnolio.summa.shared.SummaPermissions;

import org.jetbrains.annotations.Nullable;

public final class ConsolidationDimensionElementDPSection extends AbstractConsolidatableElementDPSection
{
	@Override
	@Nullable
	public HelpID getHelpID()
	{
		return HelpID.create("ConsolidationDimensionElementDPSection");
	}

	public Class getDPSectionModelClass()
	{
		return ConsolidationDimensionElementDPSectionModel.class;
	}

	@Override
	protected AbstractGeneralPanelRow[] createConsolidatableRows() {
		return new AbstractGeneralPanelRow[] {
			new TypeRow(getDetailPanelContext()),
			new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
			new IconRow(),
			new FormatRow(),
			new ConsolidationDimensionElementTransactionCurrencyRow(),
			new SingleLegalEntityPartnerRow() };
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager()
	{
		// The attribute tab is the separate first argument; the array holds only the description
		// tab.
		return new DPSectionTabManager(AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS), new DPSectionTab[] { createDescriptionTab() });
	}

	public static class ConsolidationDimensionElementDPSectionModel extends ConsolidatableElementDPSectionModel
	{
		@Override
		public DPSectionMode getDPSectionMode()
		{
			// Modify is checked before show, so a user with both gets WRITE_ACCESS. Show alone
			// gives READ_ACCESS, and neither gives NO_ACCESS.
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA))
				return DPSectionMode.WRITE_ACCESS;
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA))
				return DPSectionMode.READ_ACCESS;
			return DPSectionMode.NO_ACCESS;
		}
	}
}
