/*
 * Folder node for the publishing library; each constructor that builds a new folder, including the
 * one from XML, calls handleDomainID. A folder may hold chapters, sections, blocks, images, nested
 * library folders and workspace text documents and files. On each reparenting the superclass
 * update runs first, then PublishingNode reacts.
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

/**
 * Node representing a library folder.
 */
public class LibraryFolderNode extends TaskableFolderNode implements DefaultObjectGraphMember {

    private static int placeholderCount = 0;


    public LibraryFolderNode() {
        // Runs the domain ID handling for each newly created folder.
        handleDomainID();
    }


    public LibraryFolderNode(LNElement src) {
        super(src);
        handleDomainID();
    }


    @Override
    public NodeID getNodeID() {
        return NodeIDs.LIBRARY_FOLDER;
    }


    @Override
    public void setParent(HierarchyElement newParent) {
        super.setParent(newParent);
        // Runs after super.setParent, so the handler sees the new parent.
        PublishingNode.handleParentChange(this);
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.of(new NodeID[]{
                NodeIDs.CHAPTER,
                NodeIDs.SECTION,
                NodeIDs.BLOCK,
                NodeIDs.IMAGE,
                NodeIDs.LIBRARY_FOLDER,
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE});
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        // A copy starts as an empty folder built by the no-argument constructor, which also runs
        // handleDomainID.
        return new LibraryFolderNode();
    }

    /**
     * Unlike the public constructors, this one does not call handleDomainID.
     */
    public LibraryFolderNode(LogConstructorElement log) {
        super(log);
    }

    public LibraryFolderNode(InstanceConstructorElement lightCtor) {
        super(lightCtor);
    }
}
