package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;

/**
 * Navigation controller that uses a client side internal navigation point instead of the usual point which
 * uses server side structure data to resolve the explorer path.
 */
public class ImportSectionNavigationController extends ObjectIDNavigationController {

    public ImportSectionNavigationController(DefaultExplorerDetailSection explorerDetailSection) {
        super(explorerDetailSection);
    }

    @Override
    protected InternalNavigationPoint createInternalNavigationPoint(IdentifiableView node) {
        if (node.getObjectID() < 0) {
            // the import section is filled with ClientIdentifiableViews, so paths are valid in this section even without structure data.
            // this is a special navigation point which does not contain object ID path, but uses only the UID path of the elements.
            return new ClientObjectNavigationPoint(this.getSection().getKey(), node.getNameData(), node.getObjectID());
        }
        return super.createInternalNavigationPoint(node);
    }

    @Override
    protected boolean isNavigationControllerEnabled(IdentifiableView node) {
        // Negative IDs are always enabled regardless of the superclass check, matching the
        // client-side navigation point used for them above.
        return (node.getObjectID() < 0 || super.isNavigationControllerEnabled(node));
    }
}
