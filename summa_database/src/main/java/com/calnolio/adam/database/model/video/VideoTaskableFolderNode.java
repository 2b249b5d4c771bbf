/*
 * Folder node type for the video tree, identified by VIDEO_NODE_FOLDER, that can hold further
 * video folders, text documents and files. The plain and the XML constructor both call
 * handleDomainID, and copies are made through the plain constructor, so they call it too. The two
 * restore constructors only delegate to the superclass.
 */
package com.calnolio.adam.database.model.video;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

public class VideoTaskableFolderNode extends TaskableFolderNode implements DefaultObjectGraphMember {

    private static int domainIdCounter = 0;

    public VideoTaskableFolderNode() {
        this.handleDomainID();
    }


    public VideoTaskableFolderNode(LNElement xml) {
        super(xml);
        this.handleDomainID();
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.VIDEO_NODE_FOLDER;
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {

        // Listing VIDEO_NODE_FOLDER itself lets folders nest to any depth.
        return AddableChildrenConfig.of(new NodeID[]{
                NodeIDs.VIDEO_NODE_FOLDER,
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE
        });
    }

    @Override
    protected HierarchyElement newInstance(CopyContext context) {
        // The copy starts from the no-arg constructor; this method takes nothing over from this
        // folder.
        return new VideoTaskableFolderNode();
    }

    /**
     * Constructor for instances recreated from a log constructor element.
     *
     * @param element constructor element
     */
    public VideoTaskableFolderNode(final LogConstructorElement element) {
        super(element);

    }

    /**
     * Constructor for instances recreated from an instance constructor element.
     *
     * @param element constructor element
     */
    public VideoTaskableFolderNode(final InstanceConstructorElement element) {
        super(element);

    }
}
