/*
 * Configures the folder detail section for consolidation areas. It has a help key, a nested model
 * that maps the current user's permissions to an access mode, and a controller. For each selected
 * element, the controller decides whether the name row shows a single name field.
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

public class ConsolidationAreaFolderDPSection extends AbstractConsolidatableElementFolderDPSection
{
	@Override
	@Nullable
	public HelpID getHelpID()
	{
		return HelpID.create("ConsolidationAreaFolderDPSection");
	}

	public Class getDPSectionModelClass()
	{
		return ConsolidationAreaFolderDPSectionModel.class;
	}

	/**
	 * The controller returns false for a null selection. Otherwise it compares the parent's
	 * delegate class name, as a string, with the full group class name, so only an exact match
	 * enables the single field.
	 */
	@Override
	protected NameRow.SingleNameFieldController createSingleNameFieldController()
	{
		// single name field only for elements directly below a group
		return selectedElement -> selectedElement != null && StringUtil.equalStrings(selectedElement.getParent().getDelegateClass(),
				"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup");
	}

	public static class ConsolidationAreaFolderDPSectionModel extends ConsolidatableElementDPSectionModel
	{
		@Override
		public DPSectionMode getDPSectionMode()
		{
			// Write access wins when both permissions are held; show alone gives read access, and
			// neither gives none.
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA))
				return DPSectionMode.WRITE_ACCESS;
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA))
				return DPSectionMode.READ_ACCESS;
			return DPSectionMode.NO_ACCESS;
		}
	}
}
