/*
 * Decides which BI integration tree elements the session user may see, based on virtual database
 * access permissions. The session user is captured once, when the filter is created, so the filter
 * must be built while the intended session is current.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseTreeElement;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.Collections;
import java.util.List;

/**
 * Filters the tree for BIIntegration by the virtual database access permissions of the session user.
 */
public class BIIntegrationDataModelFilter implements DataModelFilter {

    private final SessionUser sessionUser = SessionManager.currentSession().getSessionUser();

    @Override
    public boolean showTreeElement(Object element) {
        if (element instanceof VirtualDatabaseTreeElement) {
            VirtualDatabaseTreeElement virtualDatabaseTreeElement = (VirtualDatabaseTreeElement) element;
            return sessionUser.getPermissionStore().grantsPermission(
                    SummaPermissions.createVirtualDatabaseAccessPermission(virtualDatabaseTreeElement.getObjectID(),
                    false));
        } else if (element instanceof TreeDataNode) {
            final TreeDataNode treeNode = (TreeDataNode) element;
            // The node with fixed ID 4130 is always shown. Any other TreeDataNode is shown only
            // when it delegates to the VirtualDatabase class and the user holds the access
            // permission for its ID. All other elements are hidden.
            if (treeNode.getObjectID() == 4130L) {
                return true;
            } else if (treeNode.getDelegateClass().equals("com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase")) {
                return sessionUser.getPermissionStore().grantsPermission(
                        SummaPermissions.createVirtualDatabaseAccessPermission(treeNode.getObjectID(), false));
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only folders have children here; any other identifiable yields an empty list.
     */
    public List<? extends Identifiable> getIdentifiableChildren(Identifiable element) {
        return element instanceof Folder ? ((Folder) element).getChildren() : Collections.emptyList();
    }

    public boolean showParentInCaseOfVisibleChild() {
        return false;
    }
}
