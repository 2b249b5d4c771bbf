/*
 * Chooses which detail panel section classes to show for a selected tree node. The node with
 * object ID 200 gets the user overview section, and nodes whose delegate class names the user or
 * user group model get their own general section. Nodes with any other delegate class fall back to
 * the folder controller, while a null node or a node with no delegate class yields null.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.sarah.client.user.UserOverviewDPSection;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.permission.Permission;

/**
 * Controls the detail panel GUI changes dependent from the {@link TreeDataNode}
 * s.
 */
public class UserDetailPanelController extends FolderElementDetailPanelController {
    @Override
    public List getCurrentDPSectionClassList(Object treeNode) {
        TreeDataNode node = (TreeDataNode) treeNode;

        if (node == null) {
            return null;
        }
        List list = new ArrayList(1);

        if (node.getObjectID() == 200L) {
            list.add(UserOverviewDPSection.class);
            return list;
        }

        if (node.getDelegateClass() == null) {
            return null;

        } else if (node.getDelegateClass().equals("com.calnolio.user.database.model.User")) {
            list.add(UserGeneralDPSection.class);

        } else if (node.getDelegateClass().equals("com.calnolio.user.database.model.UserGroup")) {
            list.add(UserGroupGeneralDPSection.class);

        } else {
            return super.getCurrentDPSectionClassList(node);
        }
        return list;
    }

    /**
     * Returns NIL for every node, replacing the folder editing permission of the parent
     * controller.
     */
    protected Permission getFolderEditingPermission(Object explorerNode) {
        return Permission.NIL;
    }
}
