/*
 * Models a folder inside a training tree that can nest further training folders and hold text
 * documents and files. The no-argument and XML constructors call handleDomainID after the base
 * constructor, while the log and snapshot constructors only delegate. Copies start as new empty
 * folders.
 */
package com.calnolio.adam.database.model.training;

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

public class TrainingTaskableFolderNode extends TaskableFolderNode implements DefaultObjectGraphMember{

    private static int unused = 0;

    /**
     * handleDomainID runs only after the base class is set up, here and in the XML constructor.
     */
    public TrainingTaskableFolderNode() {
        super();
        handleDomainID();
    }

    public TrainingTaskableFolderNode(LNElement element) {
        super(element);
        handleDomainID();
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.TRAINING_NODE_FOLDER;
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.of(
                NodeIDs.TRAINING_NODE_FOLDER
                ,com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT
                ,com.calnolio.sarah.shared.workspace.NodeIDs.FILE
        );
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        // The copy context is not consulted; the new folder is created empty through the
        // no-argument constructor.
        return new TrainingTaskableFolderNode();
    }

    /**
     * Restores from the persistence log without calling handleDomainID.
     */
    public TrainingTaskableFolderNode(LogConstructorElement element) {
        super(element);
    }

    /**
     * Restores from a snapshot instance element, also without calling handleDomainID.
     */
    public TrainingTaskableFolderNode(InstanceConstructorElement element) {
        super(element);
    }
}
