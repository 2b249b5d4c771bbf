package com.calnolio.summa.client.sections.user;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;

/**
 * Navigation controller for the user section.
 */
public class UserSectionNavigationController extends ObjectIDNavigationController {

    /**
     * Creates a new UserSectionNavigationController for the given section.
     * @param section the DP section this navigation controller is associated with
     */
    public UserSectionNavigationController(DefaultExplorerDetailSection section) {
        super(section);
    }

    @Override
    protected InternalNavigationPoint createInternalNavigationPoint(IdentifiableView view) {
        // Negative object IDs get a ClientObjectNavigationPoint built from the section key, name
        // data and ID; IDs of zero or more use the superclass's navigation point.
        if(view.getObjectID() < 0) {
            return new ClientObjectNavigationPoint(getSection().getKey(), view.getNameData(), view.getObjectID());
        }
        return super.createInternalNavigationPoint(view);
    }

    @Override
    protected boolean isNavigationControllerEnabled(IdentifiableView view) {
        // IDs 200, 201 and 202 always enable navigation, whatever the superclass would decide;
        // every other ID defers to it.
        if (view.getObjectID() == 201 || view.getObjectID() == 202 || view.getObjectID() == 200) //TODO Literal
            return true;

        return super.isNavigationControllerEnabled(view);
    }
}
