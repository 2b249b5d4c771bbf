/*
 * A folder node for book content that can nest further book folders. It accepts chapters,
 * sections, blocks, images, TOCs, text documents and files as children. It passes each parent
 * change on to PublishingNode.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.summa.shared.NodeIDs;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

public class BookFolderNode extends TaskableFolderNode implements DefaultObjectGraphMember {
    /**
     * Zero: the class adds no tracked fields of its own.
     */
    private static int ownFieldCount = 0;

    public BookFolderNode() {
        super();
        // Only the no-argument and XML constructors call handleDomainID. The log and instance
        // constructors below do not.
        handleDomainID();
    }

    public BookFolderNode(LNElement node) {
        super(node);
        handleDomainID();
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.BOOK_FOLDER;
    }

    @Override
    public void setParent(HierarchyElement newParent) {
        // The superclass sets the parent first, so PublishingNode.handleParentChange already sees
        // the new parent.
        super.setParent(newParent);
        PublishingNode.handleParentChange(this);
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
    	// BOOK_FOLDER appears in its own list, which lets book folders nest to any depth.
    	return AddableChildrenConfig.of(NodeIDs.TOC, NodeIDs.CHAPTER, NodeIDs.SECTION,
                            NodeIDs.BLOCK, NodeIDs.IMAGE, NodeIDs.BOOK_FOLDER,
                            com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                            com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
    	// The copy starts as an empty folder; newInstance carries over no state.
    	return new BookFolderNode();
    }

    public BookFolderNode(LogConstructorElement element) {
        super(element);
    }

    public BookFolderNode(InstanceConstructorElement element) {
        super(element);
    }
}
