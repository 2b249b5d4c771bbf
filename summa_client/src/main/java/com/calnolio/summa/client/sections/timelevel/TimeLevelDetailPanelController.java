/*
 * Chooses the detail panel section for a time level tree node from its delegate class. Actual time
 * levels, planning time levels and time level folders each get one dedicated section, and any
 * other class falls back to the folder element controller. Editing is tied to the
 * configure-time-levels permission.
 */
package com.calnolio.summa.client.sections.timelevel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.client.sections.timelevel.dpsections.ActualTimeLevelDPSection;
import com.calnolio.summa.client.sections.timelevel.dpsections.PlanningTimeLevelDPSection;
import com.calnolio.summa.client.sections.timelevel.dpsections.TimeLevelFolderDPSection;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.permission.Permission;

public class TimeLevelDetailPanelController extends FolderElementDetailPanelController {

    @Override
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object _currentElement) {

        TreeDataNode node = (TreeDataNode) _currentElement;
        // A null node or a null delegate class gives null, meaning no sections.
        if (node == null) {
            return null;
        }
        if (node.getDelegateClass() == null) {
            return null;
        }

        // Sized for one entry, since at most one of the branches below adds a section.
        List<Class<? extends DPSection>> sections = new ArrayList<>(1);

        if(node.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.ActualTimeLevel"))
        {
            sections.add(ActualTimeLevelDPSection.class);
        }
        else if(node.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.PlanningTimeLevel"))
        {
            sections.add(PlanningTimeLevelDPSection.class);
        }
        else if(node.getDelegateClass().equals("com.calnolio.summa.database.model.datalevel.TimeLevelFolder"))
        {
            sections.add(TimeLevelFolderDPSection.class);
        }

        if(!sections.isEmpty())
        {
            return sections;
        }

        // Reached only when no time level class matched, so the parent controller decides.
        return super.getCurrentDPSectionClassList(node);
    }


    @Override
    protected Permission getFolderEditingPermission(Object _currentObject) {
        // The same permission applies whatever the current object is.
        return SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS;
    }
}
