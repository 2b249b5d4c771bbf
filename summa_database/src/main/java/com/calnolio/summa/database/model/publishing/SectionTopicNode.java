/*
 * A section node in the publishing tree, which reports SECTION as its node ID and takes its origin
 * symbol and type name from the SECTION metadata. Its allowed children are sections, blocks, text
 * documents, files and one folder type, chosen by whether the nearest publishing ancestor is a
 * book. A copy starts as a blank instance from newInstance.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.summa.shared.NodeIDs;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class SectionTopicNode extends TopicNode implements DefaultObjectGraphMember {
    public SectionTopicNode() {
    }

    public SectionTopicNode(@NotNull LogConstructorElement c) {
        super(c);
    }

    public SectionTopicNode(@NotNull InstanceConstructorElement c) {
        super(c);
    }

    public SectionTopicNode(@NotNull final LNElement nodeElem) {
        super(nodeElem);
    }

    private static int instanceCount = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeID getNodeID() {
        return NodeIDs.SECTION;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Symbol getOriginSymbol() {
        return NodeMetaInfo.getNodeMetaInfo(NodeIDs.SECTION).getSymbol();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @NotNull NameData getType() {
        // The cast assumes the SECTION metadata's type name is a NameData; any other type throws
        // ClassCastException here.
        return (NameData) NodeMetaInfo.getNodeMetaInfo(NodeIDs.SECTION).getTypeName();
    }

    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Under a BookNode, BOOK_FOLDER is allowed. Under any other ancestor, LIBRARY_FOLDER is
        // allowed, and also when no publishing ancestor is found, because instanceof is false for
        // null.
        final NodeID parentPubliNodeID = PublishingNode.getParentPublishingNode(this.getParent()) instanceof BookNode ?
                NodeIDs.BOOK_FOLDER :
                NodeIDs.LIBRARY_FOLDER;
        return AddableChildrenConfig.of(new NodeID[]{
                NodeIDs.SECTION,
                NodeIDs.BLOCK,
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE,
                parentPubliNodeID});
    }

    @Override
    protected HierarchyElement newInstance(final CopyContext cc) {
        // Gives a bare node with no content; this class has no fields of its own to carry over.
        return new SectionTopicNode();
    }
}
