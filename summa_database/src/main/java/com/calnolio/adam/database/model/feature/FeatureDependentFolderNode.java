/*
 * A folder node in the feature tree whose allowed child types depend on the nearest ancestor that
 * is not a folder, found by climbing past any chain of folders. Feature changes reach it through
 * updateFeature, which forwards them to every child that is itself a FeatureDependentElement, and
 * setParent triggers that forwarding whenever the node is attached or moved. Copy and cut are
 * allowed only when every direct child allows them. A shared FolderPasteValidator rejects a paste
 * or move when any folder-reachable descendant is not an addable type under the new parent's
 * non-folder ancestor, using the same rules as getAddableChildrenConfig.
 */
package com.calnolio.adam.database.model.feature;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.tree.FolderNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.PasteValidator;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;

import java.util.Optional;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A folder within the feature node hierarchy that has a custom children config.
 */
public class FeatureDependentFolderNode extends TaskableFolderNode implements FeatureDependentElement,
        DefaultObjectGraphMember {

    /**
     * One stateless validator instance is shared by every folder node; getPasteValidator hands out
     * this same object.
     */
    private static PasteValidator defaultPasteValidator = new FolderPasteValidator();

    // number of persistent fields
    private static int FIELD_COUNT = 0;

    public FeatureDependentFolderNode() {
        handleDomainID();
    }

    public FeatureDependentFolderNode(LNElement element) {
        super(element);
        handleDomainID();
    }

    @NotNull
    @Override
    public NodeID getNodeID() {
        return NodeIDs.FEATURE_FOLDER_NODE;
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Folders are skipped to find the real owner, e.g. a folder inside a folder under a
        // TicketNode yields the TicketNode's list of ticket, folder, text document and file; a
        // null or non-node parent gives the empty config.
        return addableConfigFor(getNonFolderAncestor((HierarchyElement) getParent()));
    }

    /**
     * Children that are not FeatureDependentElement are skipped; nested folders of this class
     * forward again, so the change travels down through folder levels.
     */
    @Override
    public void updateFeature(HierarchyElement changedElement, boolean implicitChange) {
        // If an element changed that I depend on, instruct all my children that they may depend on that element
        getChildren().stream()
                .filter(FeatureDependentElement.class::isInstance)
                .forEach(e -> ((FeatureDependentElement) e).updateFeature(changedElement, implicitChange));
    }

    @Override
    public boolean isCopyable() {
        // allMatch is true on no children, so an empty folder is always copyable; each child is
        // cast to Node, so every child must be one.
        return getChildren().stream().allMatch(child -> ((Node) child).isCopyable());
    }

    @Override
    public boolean isCuttable() {
        // Same rule as isCopyable: an empty folder is cuttable, and a single non-cuttable child
        // blocks the whole folder.
        return getChildren().stream().allMatch(child -> ((Node) child).isCuttable());
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
        // The copy context is not read; the result is a fresh, childless node built by the no-arg
        // constructor, which also runs handleDomainID.
        return new FeatureDependentFolderNode();
    }

    /**
     * Whenever we are added, we update all our children with the new parent.
     */
    @Override
    public void setParent(@Nullable HierarchyElement parent) {
        // The parent is stored first so that children told about the change below already see this
        // folder under its new parent; a null parent is forwarded to them as is.
        super.setParent(parent);
        updateFeature(parent, false);
    }

    @Override
    protected PasteValidator getPasteValidator() {
        return defaultPasteValidator;
    }

    /**
     * Returns the element configuration for all elements that may be added to the given parent element
     *
     * @param parent The parent element
     * @return The element config
     */
    private static AddableChildrenConfig addableConfigFor(Node parent) {
        // Checks run in order and the first matching type wins; a Spec-only parent allows just
        // folders, text documents and files.
        if (parent instanceof FeatureNode) {
            return AddableChildrenConfig.of(NodeIDs.SPEC_NODE, NodeIDs.TICKET_NODE, NodeIDs.FEATURE_FOLDER_NODE,
                    com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                    com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
        }
        if (parent instanceof TicketNode) {
            return AddableChildrenConfig.of(NodeIDs.TICKET_NODE, NodeIDs.FEATURE_FOLDER_NODE,
                    com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                    com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
        }
        if (parent instanceof Spec) {
            return AddableChildrenConfig.of(NodeIDs.FEATURE_FOLDER_NODE,
                    com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                    com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
        }
        // Reached for null or any other ancestor type, so nothing may be added there.
        return AddableChildrenConfig.empty();
    }

    /**
     * Finds the first non-folder ancestor of the given element
     * @param element The element to check
     * @return The first non-folder ancestor
     */
    private static Node getNonFolderAncestor(HierarchyElement element) {
        // Climbs as long as the current element is a folder, e.g. folder → folder → FeatureNode
        // stops at the FeatureNode; a null start skips the loop.
        while (element instanceof FolderNode) {
            element = ((Node) element).getParent();
        }
        // Null when the climb ends at null or at an element that is not a Node.
        return element instanceof Node ? (Node) element : null;
    }

    /**
     * Returns all descendants of the given parent node.
     * @param parent The parent to check
     * @return The child stream containing all descendants
     */
    private static Stream<Node> getDescendants(Node parent) {
        // Depth-first, each folder child listed before its contents; children of non-folder nodes
        // are not entered, so only content reachable through folders is returned.
        return parent.getChildren().stream()
                .flatMap(child -> {
                    if (child instanceof FolderNode) {
                        return Stream.concat(Stream.of(child), getDescendants(child));
                    } else {
                        return Stream.of(child);
                    }
                });
    }

    /**
     * Persistence-layer constructor; unlike the others it does not call handleDomainID.
     */
    public FeatureDependentFolderNode(LogConstructorElement element) {
        super(element);
    }

    public FeatureDependentFolderNode(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Paste validator rejecting folders that contain elements not allowed under the parent.
     */
    private static class FolderPasteValidator implements PasteValidator {

        @Override
        public void checkCopyPasteValid(@Nullable HierarchyElement parent, @NotNull Node node) {
            // Only folders of this class are checked; any other node passes this validator
            // unchanged.
            if (node instanceof FeatureDependentFolderNode) {
                validatePaste(parent, (FeatureDependentFolderNode) node);
            }

        }

        @Override
        public void checkCutPasteValid(HierarchyElement newParent, Node toBeCut) {
            if (toBeCut instanceof FeatureDependentFolderNode) {
                validatePaste(newParent, (FeatureDependentFolderNode) toBeCut);
            }
        }

        /**
         * Used for both copy and cut; the folder passed in is not tested itself, only its
         * descendants.
         */
        void validatePaste(HierarchyElement parent, FeatureDependentFolderNode toBeCut) {

            // findAny reports some offending descendant, not necessarily the first in tree order;
            // an empty folder yields none and the paste passes.
            Optional<Node> forbiddenChild = FeatureDependentFolderNode.getDescendants(toBeCut)
                    .filter(descendant -> !FeatureDependentFolderNode.addableConfigFor(FeatureDependentFolderNode.getNonFolderAncestor(parent))
                    .isAddable(descendant))
                    .findAny();

            // Checked before the next branch because that one calls getName on the ancestor; with
            // no non-folder ancestor the config is empty, so any descendant is forbidden.
            if (forbiddenChild.isPresent() && getNonFolderAncestor(parent) == null) {
                throw new IllegalUserActionException(UIText.textDE("Das Element '%1' darf hier nicht eingef\u00fcgt werden!")
                        .param("%1", (Data) forbiddenChild.get().getName())
                        .build()
                );
            }
            if (forbiddenChild.isPresent()) {
                throw new IllegalUserActionException(UIText.textDE("Das Element '%1' darf nicht unter dem Element '%2' eingef\u00fcgt werden!")
                        .param("%1", (Data) forbiddenChild.get().getName())
                        .param("%2", (Data) getNonFolderAncestor(parent).getName())
                        .build()
                );
            }
        }
    }
}
