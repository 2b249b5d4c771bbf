package com.calnolio.adam.client.sections.project;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;

import java.util.ArrayList;
import java.util.List;

/**
 * Default controller for the detail panel of an expense category.
 */
public class ExpenseCategoryDPSectionController extends AbstractDetailPanelController {

    /**
     * Returns the list of detail panel classes for the selected view.
     * 
     * @param deepestSelectedView selected view
     * @return list of detail panel classes
     */
    @Override
    public List getCurrentDPSectionClassList(Object deepestSelectedView) {
        // No selection means no detail section.
        if (deepestSelectedView == null) {
            return null;
        }

        // no section for a view with object id -1
        IdentifiableView view = (IdentifiableView) deepestSelectedView;
        // A view with object id -1 gets no section either, just like no selection. Any non-null
        // selection must be an IdentifiableView, or the cast above fails.
        if (view.getObjectID() == -1) {
            return null;
        } else {
            List sectionClassList = new ArrayList(1);
            sectionClassList.add(ExpenseCategoryDPSection.class);
            return sectionClassList;
        }
    }

}
