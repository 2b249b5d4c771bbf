/*
 * Provides object-id based navigation for the legal consolidation section, with two adjustments.
 * Views with a negative object id get a ClientObjectNavigationPoint built from the section key,
 * name data and id, and all other views use the inherited point. Navigation is also enabled for
 * the node with object id 3400, the root id the menu controller uses, as well as wherever the
 * inherited check allows it.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;

/**
 * Navigation controller for the legal consolidation section
 */
@SuppressWarnings("serial")
public class LegalConsolidationSectionNavigationController extends ObjectIDNavigationController {

    /**
     * @param section the corresponding section
     */
    public LegalConsolidationSectionNavigationController(DefaultExplorerDetailSection section) {
        super(section);
    }

    @Override
    protected InternalNavigationPoint createInternalNavigationPoint(IdentifiableView view) {
        // For example, a view with id -5 gives a point keyed by this section and holding its name
        // and -5. Ids of zero or more go to the base implementation.
        if (view.getObjectID() < 0) {
            return new ClientObjectNavigationPoint(getSection().getKey(), view.getNameData(), view.getObjectID());
        } else {
            return super.createInternalNavigationPoint(view);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.calnolio.sarah.client.tree.ObjectIDNavigationController#isNavigationControllerEnabled
     * (com.calnolio.identifiable.shared.datamodel.IdentifiableView)
     */
    @Override
    protected boolean isNavigationControllerEnabled(IdentifiableView view) {
        // also enabled on root nodes
        return view.getObjectID() == 3400L ||
                super.isNavigationControllerEnabled(view);
    }

}
