/*
 * Sets up the detail section for a consolidation dimension. It has four general rows, the
 * auto-hiding attribute tab plus a description tab, and a nested model that turns the current
 * user's consolidation area permissions into an access mode. Dimensions are governed by the same
 * area permissions, so access here follows whatever is granted for consolidation areas.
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
import com.calnolio.summa.shared.SummaPermissions;

import org.jetbrains.annotations.Nullable;

public final class ConsolidationDimensionDPSection extends AbstractConsolidatableElementDPSection
{
	@Override
	@Nullable
	public HelpID getHelpID()
	{
		return HelpID.create("ConsolidationDimensionDPSection");
	}

	public Class getDPSectionModelClass()
	{
		return ConsolidationDimensionDPSectionModel.class;
	}

	@Override
	protected AbstractGeneralPanelRow[] createConsolidatableRows() {
		return new AbstractGeneralPanelRow[] {
			new TypeRow(getDetailPanelContext()),
			new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
			new IconRow(),
			new FormatRow() };
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager()
	{
		// The auto-hiding attribute tab is passed as the separate first argument, and the
		// description tab is the only entry of the array.
		return new DPSectionTabManager(AttributeEditpanelDPSectionTab
				.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS), new DPSectionTab[] { createDescriptionTab() });
	}

	public static class ConsolidationDimensionDPSectionModel extends ConsolidatableElementDPSectionModel
	{
		@Override
		public DPSectionMode getDPSectionMode()
		{
			// Modify is checked before show: both permissions give WRITE_ACCESS, show alone gives
			// READ_ACCESS, and neither gives NO_ACCESS.
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA))
				return DPSectionMode.WRITE_ACCESS;
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA))
				return DPSectionMode.READ_ACCESS;
			return DPSectionMode.NO_ACCESS;
		}
	}
}
