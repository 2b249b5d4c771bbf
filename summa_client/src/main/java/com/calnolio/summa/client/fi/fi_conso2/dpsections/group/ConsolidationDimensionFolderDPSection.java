/*
 * Configures the folder detail section for consolidation dimensions. It has a help key, a nested
 * model mapping the current user's consolidation area permissions to an access mode, and a
 * controller. For each selected element, the controller decides whether the name row offers a
 * single name field.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementFolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_util.StringUtil;

import org.jetbrains.annotations.Nullable;

public class ConsolidationDimensionFolderDPSection extends AbstractConsolidatableElementFolderDPSection
{
	@Override
	@Nullable
	public HelpID getHelpID()
	{
		return HelpID.create("ConsolidationDimensionFolderDPSection");
	}

	public Class getDPSectionModelClass()
	{
		return ConsolidationDimensionFolderDPSectionModel.class;
	}

	/**
	 * A null selection gives false. Otherwise the parent's delegate class name must equal the full
	 * group class name exactly as a string. A folder under another folder, or under any other
	 * parent type, therefore does not get the single field.
	 */
	@Override
	protected NameRow.SingleNameFieldController createSingleNameFieldController()
	{
		// single name field only for elements directly below a group
		return selectedElement -> selectedElement != null && StringUtil.equalStrings(selectedElement.getParent().getDelegateClass(),
				"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup");
	}

	public static class ConsolidationDimensionFolderDPSectionModel extends ConsolidatableElementDPSectionModel
	{
		@Override
		public DPSectionMode getDPSectionMode()
		{
			// WRITE_ACCESS is returned when modify is held, otherwise READ_ACCESS for show, else
			// NO_ACCESS.
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA))
				return DPSectionMode.WRITE_ACCESS;
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA))
				return DPSectionMode.READ_ACCESS;
			return DPSectionMode.NO_ACCESS;
		}
	}
}
