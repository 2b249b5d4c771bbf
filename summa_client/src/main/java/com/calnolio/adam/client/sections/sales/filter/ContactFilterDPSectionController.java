/*
 * Supplies the detail panel with section classes for the selected object by looking up class names
 * for its view and loading each one by reflection.
 */
package com.calnolio.adam.client.sections.sales.filter;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.Nullable;

public class ContactFilterDPSectionController extends AbstractDetailPanelController {

    @Override
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object o) {
        IdentifiableView view = (IdentifiableView) o;
        // An object ID of -1 is rejected along with null, so such views get null instead of a
        // class list.
        if (view == null || view.getObjectID() == -1) { return null; }

        DPSectionJavaClassNameInfo dpsectionJavaClassNames = TreeSectionDetailPanelController.
                getDpsectionJavaClassNames(view);

        if (dpsectionJavaClassNames == null) { return null; }

        return this.loadClasses(dpsectionJavaClassNames.getClassNames());
    }
    @Nullable
    private List<Class<? extends DPSection>> loadClasses(String[] classNameArray) {
        // A missing name array returns null rather than an empty list, matching the other early
        // exits.
        if (classNameArray == null) { return null; }

        List<Class<? extends DPSection>> classList = new ArrayList<>(classNameArray.length);
        for (String className : classNameArray) {
            try {
                // An unloadable name is logged as fatal and skipped while loading continues, so
                // the result can hold fewer classes than the array has names.
                classList.add(((Class<? extends DPSection>) Class.forName(className)));
            } catch (ClassNotFoundException e) {
                Logger.fatal((Data) Text.NIL, e);
            }
        }
        return classList;
    }
}
