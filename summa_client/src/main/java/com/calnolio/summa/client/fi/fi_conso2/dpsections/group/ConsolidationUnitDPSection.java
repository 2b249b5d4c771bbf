/*
 * Builds the detail section for a consolidation unit on the base section that handles delegate
 * attributes. It names the consolidation units attribute type and lists six general rows, one of
 * which refers to an area. It opens the usages tab first and uses a nested model that derives
 * access from the current user's consolidation area permissions. Unlike the other sections here,
 * its attribute tab comes from the inherited getAttributePanelTab, not from an auto-hiding tab
 * built in place.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.misc.UsagesTab;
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
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import org.jetbrains.annotations.Nullable;

public class ConsolidationUnitDPSection extends AbstractConsolidatableElementWithDelegateAttributesDPSection
{
	@Override
	@Nullable
	public HelpID getHelpID()
	{
		return HelpID.create("ConsolidationUnitDPSection");
	}

	public Class getDPSectionModelClass()
	{
		return ConsolidationUnitDPSectionModel.class;
	}
	
	@Override
    protected AttributableDimensionType getAttributableDimensionType()
	{
	    // Returns the consolidation units type, the same type the name row below is built with.
	    return AttributableDimensionType.CONSOLIDATIONUNITS;
	}
	
	@Override
	protected AbstractGeneralPanelRow[] createConsolidatableRows() {
		// The reference row is handed a method reference to
		// ConsolidationAreaElementMetaData.getAreaReferenceTarget as the function for obtaining
		// the area reference target. That row sits between the type and name rows, and a user
		// defined properties row closes the list.
		return new AbstractGeneralPanelRow[] {
			new TypeRow(getDetailPanelContext()),
			new ReferenceConsolidatableRow(ConsolidationAreaElementMetaData::getAreaReferenceTarget),
			new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
			new IconRow(),
			new FormatRow(),
			new UserDefinedPropertiesRow()};
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager()
	{
		// The usages tab is the separate first argument. The attribute tab from the base section
		// and the description tab follow in the array.
		return new DPSectionTabManager(
				new UsagesTab(),
				new DPSectionTab[] {
				getAttributePanelTab(),
				createDescriptionTab() });
	}

	public static class ConsolidationUnitDPSectionModel extends ConsolidatableElementDPSectionModel
	{
		@Override
		public DPSectionMode getDPSectionMode()
		{
			// Both permissions give WRITE_ACCESS because modify is checked first; show alone gives
			// READ_ACCESS, and neither gives NO_ACCESS.
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA))
				return DPSectionMode.WRITE_ACCESS;
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA))
				return DPSectionMode.READ_ACCESS;
			return DPSectionMode.NO_ACCESS;
		}
	}
}
