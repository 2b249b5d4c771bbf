package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace;

import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.rql.RQLWrapper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.RQLConsolidatedStatementWorkspace;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.folder._message._ExecutableConsolidatedStatementFolderRQLCapable;

import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Skin;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_data.uri.URI;
import ln.base_util.Castable;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;

import calnolio.api.rest.Resource;
import calnolio.api.rest.Skinnable;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.UpdateException;

import org.jetbrains.annotations.NotNull;

/**
 * RQL wrapper around the root folder node of a consolidated statement tree.
 */
public class ConsolidatedStatementRQLRootWrapper extends DefaultPersistentObject
        implements RQLConsolidatedStatementWorkspace, Skinnable, Castable, RQLWrapper, DefaultObjectGraphMember {

    /**
     * The one wrapped node. Every getter, the cast and the unwrapped element all return this same
     * instance.
     */
    private TaskableFolderNode root;

    private static int modeDefault = 0;
    private static int modeAlternate = 1;


    /**
     * Wraps the root of the given tree
     *
     * @param tree Inner Tree Persistent Object
     */
    public ConsolidatedStatementRQLRootWrapper(InnerMultidimensionalTree tree) {
        // Only the tree's root is kept; the tree itself is reached later through the node.
        this.root = tree.getRoot();
    }

    /**
     * Encapsulation of Node
     *
     * @param node Folder node
     */
    public ConsolidatedStatementRQLRootWrapper(TaskableFolderNode node) {
        this.root = node;
    }

    /**
     * Casting
     *
     * @return Folder node
     */
    @NotNull
    @Override
    public TaskableFolderNode getCastedInstance() {
        return root;
    }

    /**
     * Get PathSegment for URI encoded from the node's domain ID
     *
     * @return URIPathSegment
     */
    public URIPathSegment getPathSegment() {
        // Built from the encoded domain ID, so two wrappers of the same node give the same path
        // segment.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(root.getDomainID()));
    }

    /**
     * Get parent resource
     *
     * @return ExecutableConsolidatedStatementFolderRestManager object
     */
    public Resource getParentResource() {
        return SummaRoot.current().getExecutableConsolidatedStatementFolderRestManager();
    }

    /**
     * Get root folder node
     *
     * @return Folder node
     */
    public TaskableFolderNode getRoot() {
        return root;
    }

    /**
     * <p>Read</p>
     *
     * @param out read message to fill
     * @throws ResourceException error reading resource
     */
    @Read
    public void readConsolidatedStatementRoot(_ExecutableConsolidatedStatementFolderRQLCapable.Read out) throws ResourceException {
        // One Name value feeds both the name and the AnyName fields, so they cannot differ.
        Name name = RQLUtil.getName((Node) root);
        out.setName(name);
        out.setAnyName(AnyName.valueOf((NameData) name));
        out.setLevel(RQLUtil.calculateLevel(this.root, false).intValue());
        out.setIcon(this.root.getSymbol());
        out.setRowFormat(RowFormat.valueOf(this.root.getRowFormatID()));
        out.setDescription(RQLUtil.getBinary(this.root.getMediaDocument()));
        // The root is always reported as having no parent.
        out.setParent(null);

        // Children
        List<RQLConsolidatedStatementWorkspace> mappedChildren = ((List<Node>)root.getChildren()).stream()
                .filter(node -> node instanceof RQLConsolidatedStatementWorkspace)
                .map(child -> (RQLConsolidatedStatementWorkspace) child)
                .collect(Collectors.toList());
        out.setChildrenIterator(mappedChildren.iterator());

        // These are fixed values for the root and are never read from the node.
        out.setContinueIfFailure(Bool.FALSE);
        out.setExecutionStatus(null);
        // Called only after every field above has been set.
        out.fillRowData();
    }

    /**
     * Rejects every update, this resource is read-only
     *
     * @param in Update data
     */
    @Update
    public void updateConsolidatedStatementRoot(_ExecutableConsolidatedStatementFolderRQLCapable.Update in) {
        // Every update throws, whatever the input, and the message is German only.
        throw new UpdateException((Data) UIText.DE("Diese Ressource darf nicht geändert werden!"));
    }

    public URI getIdentifier() {
        return root.getIdentifier();
    }

    /**
     * Deletion method, runs the interface's deletion and then deletes the root node
     */
    @Override
    @Delete
    public void delete() {
        // The interface's own deletion runs first, and the wrapped node is deleted after it.
        RQLConsolidatedStatementWorkspace.super.delete();
        root.delete();
    }

    /**
     * Get tree object of root folder node
     *
     * @return Tree object
     */
    @Override
    public Tree getTree() {
        return root.getTree();
    }

    /**
     * Get Skin configuration of root folder node
     *
     * @return Skin assigned to the folder node
     */
    public Skin getSkin() {
        return root.getSkin();
    }

    /**
     * Get folder node Name
     *
     * @return Folder node name
     */
    @Override
    public Name getName() {
        return root.getName();
    }

    /**
     * Always Name.TYPE, matching the Name returned by getName.
     */
    public NameData.NameDataType getNameDataType() {
        return Name.TYPE;
    }

    /**
     * Get folder node unwrapped instance
     *
     * @return Unwrapped folder node
     */
    @Override
    public TaskableFolderNode getUnwrappedElement() {
        return root;
    }
}
