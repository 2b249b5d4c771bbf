package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.WorkspaceFolderRoot;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractFolderElementDMG;
import com.calnolio.sarah.shared.datamodel.FilteredFolderElementDataModel;
import com.calnolio.sarah.shared.datamodel.NameDelegateTreeDataNode;

import ln.base_data.uri.URIPath;

/**
 * Abstract base class for data model generators with folders containing workspaces.
 */
public abstract class AbstractWorkspaceFilteredDataModelGenerator<T extends FilteredFolderElementDataModel>
        extends AbstractFolderElementDMG<T> {

    /**
     * Subscribes only to notifications for the Workspace class.
     */
    protected NotificationKey[] getNotificationKeys() {
        return new NotificationKey[]{new ClassNotificationKey(Workspace.class.getName())};
    }

    /**
     * Builds a name delegate tree data node for the whole workspace folder tree.
     */
    TreeDataNode buildWorkspaceTree() {
        // The root folder is read from the current model root on each call, so the tree reflects
        // the state at the time of the call.
        WorkspaceFolderRoot root = ModelRoot.current().getWorkspaceManager().getRootFolder();
        return wrapWithNameDelegate(buildTree(root), root.getNameDelegate().createIdentifiableView());
    }

    /**
     * Wraps a tree data node with a name delegate containing the view.
     */
    private TreeDataNode wrapWithNameDelegate(TreeDataNode nodeToWrap, IdentifiableView nameDelegateView) {
        // The wrapper takes the NIL URI path and shows the name delegate's view for the root,
        // while the wrapped node's children are attached to it below.
        TreeDataNode rootNode = new NameDelegateTreeDataNode(nodeToWrap, nameDelegateView, URIPath.NIL);
        for (TreeDataNode child : nodeToWrap.getChildren()) {
            rootNode.addChild(child);
        }
        return rootNode;
    }

}
