/*
 * Supplies the folder detail section for consolidation dimension elements. It has a help key and a
 * nested model that grants write, read or no access from the current user's consolidation area
 * permissions.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementFolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;

import org.jetbrains.annotations.Nullable;

public final class ConsolidationDimensionElementFolderDPSection extends AbstractConsolidatableElementFolderDPSection
{
	@Override
	@Nullable
	public HelpID getHelpID()
	{
		return HelpID.create("ConsolidationDimensionFolderDPSection");
	}

	public Class getDPSectionModelClass()
	{
		// Names the nested model class, whose mode check runs the same permission order as the
		// other consolidation sections.
		return ConsolidationDimensionElementFolderDPSectionModel.class;
	}

	public static class ConsolidationDimensionElementFolderDPSectionModel extends ConsolidatableElementDPSectionModel
	{
		@Override
		public DPSectionMode getDPSectionMode()
		{
			// Modify wins over show, and holding neither permission yields NO_ACCESS.
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA))
				return DPSectionMode.WRITE_ACCESS;
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA))
				return DPSectionMode.READ_ACCESS;
			return DPSectionMode.NO_ACCESS;
		}
	}
}
