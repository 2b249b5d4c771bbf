/*
 * Grants write access to the DOM detail panel only when the current security manager holds the
 * tree permission for this model's tree OID; otherwise the panel is read-only. The check runs
 * again on each getDPSectionMode call.
 */
package com.calnolio.summa.client.sections.dom;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;

/**
 *{@link DefaultDPSectionModel} für das DOMDetailPanel.
 */
public class DefaultDOMDPSectionModel extends DefaultDPSectionModel {
	
	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		boolean permission = com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(getTreeOID(), true));
		return permission ? DPSectionModel.DPSectionMode.WRITE_ACCESS : DPSectionModel.DPSectionMode.READ_ACCESS;
	}

}
