/*
 * Folder node that keeps the order nodes beneath it registered with the nearest feature node above
 * it. Orders are found by walking the folder's children and recursing into nested folders of the
 * same type. When the folder is reparented, setParent finds the old feature, removes those orders
 * from it, performs the move, then adds them to the new feature, if there is one. As children it
 * accepts orders, text documents, files and nested folders of its own kind.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

public class DevFeatureFolderNode extends TaskableFolderNode implements DefaultObjectGraphMember
{
    private static int spareCounter = 0;
    public DevFeatureFolderNode()
    {
        super();
        handleDomainID();
    }
    public DevFeatureFolderNode(LNElement xmlElement)
    {
        super(xmlElement);
        handleDomainID();
    }

    // overriding methods
    @Override
    public NodeID getNodeID() { return NodeIDs.DEV_FEATURE_FOLDER; }
    /**
     * Copies start from a new, empty folder of this type.
     */
    @Override
    protected HierarchyElement newInstance(CopyContext context) { return new DevFeatureFolderNode(); }
    @Override
    protected AddableChildrenConfig getAddableChildrenConfig()
    {
        // Only these four node types may be added below this folder; text documents and files use
        // the shared workspace node IDs, the other two use this module's.
        return AddableChildrenConfig.of(
                NodeIDs.DEV_ORDER,
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE,
                NodeIDs.DEV_FEATURE_FOLDER
        );
    }

    // methods to keep connection between features and orders
    @Override
    public void setParent(HierarchyElement newParentNode)
    {
        // remove hierarchical connections to order nodes of old feature
        DevFeatureNode oldFeature = findFeatureAncestor(this);
        // The old feature must be looked up before super.setParent, because after the move the
        // parent chain already leads to the new location.
        if (oldFeature != null) {
            detachFromFeature(oldFeature);
        }

        super.setParent(newParentNode);

        // Looked up again after the move; this is null when nothing above the new location is a
        // feature, and the orders then stay detached.
        DevFeatureNode feature = findFeatureAncestor(this);
        if (feature != null) {
            // add hierarchical connections to order nodes of new feature
            attachToFeature(feature);
        }
    }

    private void detachFromFeature(DevFeatureNode oldFeature)
    {
        // Recurses into nested folders so orders at any folder depth are handled; text documents,
        // files and other children are skipped. Example: a folder holding order O1 and a subfolder
        // holding O2 removes both O1 and O2 from oldFeature.
        for (int i = 0; i < getChildCount(); i++) {
            Node node = getChild(i);
            if (node instanceof DevFeatureFolderNode) {
                DevFeatureFolderNode folderNode = (DevFeatureFolderNode) node;
                folderNode.detachFromFeature(oldFeature);
            } else if (node instanceof DevOrderNode) {
                oldFeature.removeOrderNode((DevOrderNode) node);
            }
        }
    }

    private void attachToFeature(DevFeatureNode feature)
    {
        // Same traversal as detachFromFeature, but each order is added instead of removed.
        for (int i = 0; i < getChildCount(); i++) {
            Node node = getChild(i);
            if (node instanceof DevFeatureFolderNode) {
                DevFeatureFolderNode folderNode = (DevFeatureFolderNode) node;
                folderNode.attachToFeature(feature);
            } else if (node instanceof DevOrderNode) {
                feature.addOrderNode((DevOrderNode) node);
            }
        }
    }

    /**
     * Starts at the node itself and follows getParent upward until a DevFeatureNode is found, or
     * until the parent is null above the top of the tree.
     */
    private DevFeatureNode findFeatureAncestor(Node node)
    {
        if (node == null) {
            return null;
        }
        if (node instanceof DevFeatureNode) {
            return (DevFeatureNode) node;
        }
        return findFeatureAncestor((Node)node.getParent());
    }

    /**
     * These marker constructors only delegate to the superclass and, unlike the other
     * constructors, do not call handleDomainID.
     */
    public DevFeatureFolderNode (LogConstructorElement ignored) { super (ignored); }
    public DevFeatureFolderNode (InstanceConstructorElement ignored) { super (ignored); }
}
