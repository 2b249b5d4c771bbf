/*
 * Decides which detail-panel sections appear for the displayed object and reports whether the
 * panel may be edited. An AccountTreeDataNode gets exactly one section,
 * NewAccountPropertiesDPSection. Any other object, null included, gets no sections. The edit flag
 * is fixed when the controller is built and never changes.
 */
package com.calnolio.summa.client.sections.accountview;

import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.WritePermissionController;
import com.calnolio.summa.client.sections.position.properties.NewAccountPropertiesDPSection;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Collections;
import java.util.List;

/**
 * controller for the Account View detail panel.
 */
public class AccountViewDetailPanelController extends AbstractDetailPanelController implements WritePermissionController {
	/**
	 * Set once in the constructor and returned unchanged by hasWritePermission.
	 */
	private final boolean writePermission;

	/**
	 * @param writePermission whether this detail panel may be edited
	 */
	public AccountViewDetailPanelController(boolean writePermission) {
		this.writePermission = writePermission;
	}

	public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object currentObject) {
		// instanceof is false for null, so an empty selection falls to the empty list.
		if (currentObject instanceof AccountTreeDataNode) {
			return Collections.singletonList(NewAccountPropertiesDPSection.class);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public boolean hasWritePermission() {
		return writePermission;
	}
}
