/*
 * Delivers the apps folder tree from SummaRoot as a folder data model and removes one nested
 * standard folder when it is empty. The tree is rebuilt in full by generateDataModel, and the
 * generator listens for Apps class notifications.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.apps.Apps;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;
import com.calnolio.sarah.shared.datamodel.app.AppsDataModelGenerator;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard implementation for the {@link AppsDataModelGenerator}.
 */
public class AppsDataModelGeneratorImpl extends AbstractFolderElementDMG<DefaultFolderDataModel> implements AppsDataModelGenerator {

    @Override
    protected DefaultFolderDataModel generateDataModel() {
        final Apps apps = SummaRoot.current().getApps();
        final TreeDataNode treeDataNode = buildTree(apps);
        // Pruning runs on the freshly built tree before it is wrapped, so the model never holds
        // the nested folder while that folder has no children.
        removeOutdatedStandardAppFolder(treeDataNode);
        return new DefaultFolderDataModel(dataModelGeneratorParameter, treeDataNode);
    }

    @Override
    protected NotificationKey[] getNotificationKeys() {
        return new NotificationKey[]{new ClassNotificationKey(Apps.class.getName())};
    }

    /**
     * Removes the outdated standard app folder from the standard app folder if it has no children.
     */
    private void removeOutdatedStandardAppFolder(TreeDataNode treeDataNode) {
        // The search path is a list of object IDs that starts with the tree root's own ID. The
        // list is extended in place, so the second search uses [root ID, 5101, 5103]: the folder
        // with ID 5103 inside the one with ID 5101.
        final List<Long> standardFolderPath = new ArrayList<>();
        standardFolderPath.add(treeDataNode.getObjectID());
        standardFolderPath.add(5101L);
        TreeDataNode treeDataNodeStandardFolder = treeDataNode.searchForNode(standardFolderPath);
        assert treeDataNodeStandardFolder != null : "snh: standard app folder should exist";

        standardFolderPath.add(5103L);
        TreeDataNode treeDataNodeOutdatedStandardFolder = treeDataNode.searchForNode(standardFolderPath);
        assert treeDataNodeOutdatedStandardFolder != null : "snh: outdated standard app folder should exist";

        // Assertions are checked only when enabled; otherwise a missing nested folder leads to a
        // NullPointerException here.
        if (treeDataNodeOutdatedStandardFolder.getChildCount() == 0) {
            treeDataNodeStandardFolder.removeChild(treeDataNodeOutdatedStandardFolder);
        }
    }
}
