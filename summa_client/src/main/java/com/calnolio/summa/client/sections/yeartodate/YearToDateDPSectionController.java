package com.calnolio.summa.client.sections.yeartodate;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

/**
 * The detail panel section controller for the year-to-date dimension.
 * Returns {@link YearToDateDPSection} as applicable DP section if the selected model node is a
 * year-to-date value. Otherwise, it returns the {@link YearToDateRootDPSection} (if the model node represents
 * the year-to-date root) or the result of super.getCurrentDPSectionClassList()
 * (implemented by {@link com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController FolderElementDetailPanelController}).
 * Also defines the permission required for editing in the folder.
 */
public class YearToDateDPSectionController extends FolderElementDetailPanelController {

	/**
	 * Order matters here. A node with the year-to-date value delegate class is checked before the
	 * id test, and anything else, including null, falls back to the folder controller.
	 */
	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object curNode) {
		// A curNode that is not a TreeDataNode throws ClassCastException here, while null passes
		// the cast and reaches the fallback.
		TreeDataNode selectedNode = (TreeDataNode) curNode;
		if (selectedNode != null
				&& selectedNode.getDelegateClass() != null
				&& selectedNode.getDelegateClass().equals("com.calnolio.summa.database.model.yeartodate.YearToDateValue")) {
			return Collections.<Class<? extends DPSection>>singletonList(YearToDateDPSection.class);
		} else if (selectedNode != null && selectedNode.getObjectID() == 4000L) {
			return Collections.<Class<? extends DPSection>>singletonList(YearToDateRootDPSection.class);
		} else {
			return super.getCurrentDPSectionClassList(curNode);
		}
	}

	/**
	 * The same permission applies to every node, whatever curNode is.
	 */
	protected Permission getFolderEditingPermission(Object curNode) {
		return SummaPermissions.YearToDatePermissions.MODIFY_YEAR_TO_DATE_VALUES;
	}

}
