/*
 * Maps the object selected in the attribute section's explorer to the detail panel section that
 * shows it. It also fixes the permission needed to edit folders there.
 */
package com.calnolio.summa.client.sections.attribute;

import com.calnolio.identifiable.shared.datamodel.AttributeNode;
import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.attribute.AttributeDPSection;
import com.calnolio.sarah.client.sections.folder.FolderDPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.sarah.shared.datamodel.OverviewTreeDataNode;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;

/**
 * Controls the content for the detail panel of the attribute section.
 */
public class AttributeDetailPanelController extends FolderElementDetailPanelController {

	/**
	 * The checks run in order, so an object matching more than one type gets the earliest match. A
	 * null selection yields no sections, and any unmatched object is left to the superclass.
	 */
	@Override
	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object obj) {
		if (obj == null) {
			return Collections.emptyList();
		}
		if (obj instanceof AttributeNode) {
			return Collections.<Class<? extends DPSection>>singletonList(AttributeDPSection.class);
		}
		if (obj instanceof OverviewTreeDataNode) {
			return Collections.<Class<? extends DPSection>>singletonList(TechnicalAccountsAttributeDPSection.class);
		}
		else if (obj instanceof FolderTreeDataNode) {
			return Collections.<Class<? extends DPSection>>singletonList(FolderDPSection.class);
		}
		return super.getCurrentDPSectionClassList(obj);
	}
	
	/**
	 * The selected object is ignored: every folder in this section is edited under the
	 * modify-attributes permission.
	 */
	@Override
	protected Permission getFolderEditingPermission(Object selectedObject) {
		return SarahPermissions.AttributePermissions.ModifyAttributes;
	}

}
