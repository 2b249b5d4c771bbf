package com.calnolio.summa.client.sections.sectionconfiguration.controllers;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;

/**
 * This class is a go-to navigation feature for the workspace manager. It extends {@link ObjectIDNavigationController} to enable relevant nodes in the manager.
 */
public class WorkspaceManagerNavigationController extends ObjectIDNavigationController {

	/**
	 * Constructor to call navigation constructor.
	 *
	 * @param section {@link DefaultExplorerDetailSection} to enable.
	 */
	public WorkspaceManagerNavigationController(final DefaultExplorerDetailSection section) {
		super(section);
	}

	/** {@inheritDoc} */
	@Override
	protected InternalNavigationPoint createInternalNavigationPoint(final IdentifiableView identifiable) {
		// && binds tighter than ||, so this reads: the parent exists with OID -5000, or the node's
		// own OID is negative. Such nodes get a client navigation point and bypass the superclass.
		if(((TreeDataNode) identifiable).getParent() != null && ((TreeDataNode) identifiable).getParent().getObjectID() == -5000L || identifiable.getObjectID() < 0) {
			return new ClientObjectNavigationPoint(this.getSection().getKey(), identifiable.getNameData(), identifiable.getObjectID());
		}
		return super.createInternalNavigationPoint(identifiable);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isNavigationControllerEnabled(final IdentifiableView identifiable) {
		// Checked first so that OID -1 stays disabled. Otherwise the negative-OID rule below would
		// enable it.
		if(identifiable.getObjectID() == -1L) {
			return false;
		}
		// Same condition as in createInternalNavigationPoint, so every node given a client
		// navigation point is also enabled.
		if(((TreeDataNode) identifiable).getParent() != null && ((TreeDataNode) identifiable).getParent().getObjectID() == -5000L || identifiable.getObjectID() < 0) {
			return true;
		}
		return super.isNavigationControllerEnabled(identifiable);
	}
}
