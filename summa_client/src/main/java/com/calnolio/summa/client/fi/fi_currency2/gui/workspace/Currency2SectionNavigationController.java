/*
 * Builds navigation points for bookmarks in the currency section. A target with a negative object
 * ID is treated as a client object and gets a ClientObjectNavigationPoint built from the section
 * key and the target's name and ID; other targets use the inherited point. Navigation is also
 * enabled for three fixed object IDs, on top of whatever the parent allows.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.workspace;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;

/**
 * Controller for the navigation of the section of Module 'Currency2'.
 */
public final class Currency2SectionNavigationController extends ObjectIDNavigationController {
	public Currency2SectionNavigationController(DefaultExplorerDetailSection pSection) {
		super(pSection);
	}

	@Override
	protected InternalNavigationPoint createInternalNavigationPoint(IdentifiableView pBookmarkTarget) {
		if (pBookmarkTarget.getObjectID() < 0) {
			// client-object
			return new ClientObjectNavigationPoint(getSection().getKey(), pBookmarkTarget.getNameData(), pBookmarkTarget.getObjectID());
		}

		return super.createInternalNavigationPoint(pBookmarkTarget);
	}

	@Override
	protected boolean isNavigationControllerEnabled(IdentifiableView pNode) {
		// These three IDs are the same ones the popup controller refuses as paste targets.
		return pNode.getObjectID() == 1350L ||
				pNode.getObjectID() == 1351L ||
				pNode.getObjectID() == 1324L ||
				super.isNavigationControllerEnabled(pNode);
	}
}
