/*
 * Supplies the detail-panel section for group folders and builds on the folder base class rather
 * than on the element section base. Besides the help ID and the model class, it only decides for
 * each tree node whether the name row shows a single name field. Its nested model grants access
 * from the same two consolidation area permissions as the other sections here.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementFolderDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.shared.SummaPermissions;

import org.jetbrains.annotations.Nullable;

/**
 * DPSection for group folders.
 */
public final class GroupFolderDPSection extends AbstractConsolidatableElementFolderDPSection {

	@Nullable
	@Override
	public HelpID getHelpID() {
		return HelpID.create(GroupFolderDPSection.class.getSimpleName());
	}

	public Class getDPSectionModelClass() {
		return GroupFolderDPSectionModel.class;
	}

	/**
	 * A null node yields false rather than throwing. A folder nested under another folder has a
	 * non-null parent and also yields false.
	 */
	@Override
	protected NameRow.SingleNameFieldController createSingleNameFieldController() {
		// only a root folder gets a single name field
		return node -> (node != null && node.getParent() == null);
	}

	public static class GroupFolderDPSectionModel extends ConsolidatableElementDPSectionModel {
		@Override
		public DPSectionModel.DPSectionMode getDPSectionMode() {
			// Follows the same order as the other models: modify first, then show, and NO_ACCESS
			// if neither is held.
			if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA)) {
				return DPSectionModel.DPSectionMode.WRITE_ACCESS;
			} else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA)) {
				return DPSectionModel.DPSectionMode.READ_ACCESS;
			} else {
				return DPSectionModel.DPSectionMode.NO_ACCESS;
			}
		}
	}

}
