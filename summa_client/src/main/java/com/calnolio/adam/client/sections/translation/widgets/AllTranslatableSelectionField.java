/*
 * Builds a tree combo box whose selectable trees are a release folder, a module folder and one
 * tree per help project tree, all read from TranslationManager when the field is constructed.
 * Releases and modules become a flat FolderNode holding one LeafNode per TranslationItem. Help
 * project trees are loaded as TreeViewModels through DataModelAccess. HelpSelectionValidator
 * decides which node in each tree may be chosen, using the tree's model index. The static helpers
 * wrap and unwrap plain keys, so callers can work with LeafNodes without seeing the private node
 * classes.
 */
package com.calnolio.adam.client.sections.translation.widgets;

import com.calnolio.adam.client.sections.translation.TranslationManager;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.DefaultLNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The selection field containing releases, modules and the help project trees
 */
public class AllTranslatableSelectionField extends TreeSelectionField {

    /**
     * The order of the add calls must match the model indices that HelpSelectionValidator tests:
     * releases at 0, modules at 1, and help project trees from 2 upwards in the order
     * TranslationManager returns them.
     */
    public AllTranslatableSelectionField() {
        DefaultTreeSelectionFieldModel model = new DefaultTreeSelectionFieldModel();
        model.setSelectionValidator(new HelpSelectionValidator());

        // Each release key goes into a ReleaseKeyWrapper so that LeafNode can hold it as a
        // TranslationItem; an empty list gives a folder with no children.
        List<ReleaseKeyWrapper> releaseKeyWrappers = TranslationManager.getInstance().readReleaseKeys().stream()
                .map(ReleaseKeyWrapper::new)
                .collect(Collectors.toList());
        // The FolderNode is the root, so this tree is only one level deep: the folder and its
        // leaves.
        DefaultLNTreeTableModel releaseModel = new DefaultLNTreeTableModel(new FolderNode(UIName.DE("Release"), releaseKeyWrappers));
        model.add(releaseModel, releaseModel, new NodeFormatModel(), null, UIText.DE("Release"), Symbol.NIL);

        List<ModuleWrapper> moduleWrappers = TranslationManager.getInstance().readModules().stream()
                .map(ModuleWrapper::new)
                .collect(Collectors.toList());
        DefaultLNTreeTableModel moduleModel = new DefaultLNTreeTableModel(new FolderNode(UIName.DE("Module"), moduleWrappers));
        model.add(moduleModel, moduleModel, new NodeFormatModel(), null, UIText.DE("Module"), Symbol.NIL);

        for (IdentifiableView treeView : TranslationManager.getInstance().getHelpProjectTrees()) {
            // Each help project tree's data model is fetched by the view's object ID; the tree is
            // labelled with the view's toString and shown with the view's own symbol.
            TreeDataModel treeDataModel = DataModelAccess.get(TreeDMG.class, new ObjectDataModelGeneratorParameter(TreeDMG.class, treeView.getObjectID()));
            TreeViewModel treeViewModel = new TreeViewModel(treeDataModel);
            model.add(treeViewModel, treeViewModel, new NodeFormatModel(), null, UIText.GLOBAL(treeView.toString()), treeView.getSymbol());
        }

        // The model is installed only after every tree has been added to it.
        setTreeSelectionFieldModel(model);
        setPopupSizeController(new DefaultPopupSizeController());
    }

    /**
     * Validates the selection in the combobox
     */
    private static class HelpSelectionValidator implements TreeSelectionValidator {
        /**
         * Both lists are read once, when the validator is created, and are not refreshed. The
         * index ranges below line up with the field's trees only if this list has the same size as
         * the one the constructor iterates.
         */
        private final List<IdentifiableView> helpProjectTrees = TranslationManager.getInstance().getHelpProjectTrees();
        private final List<TreeDataNode> helpTopicRoots = TranslationManager.getInstance().getAvailableHelpTopicRoots();

        @Override
        public void checkSelection(TreeSelectionFieldTreePath orientation) throws SelectionException {
            TreePath path = orientation.getTreePath();

            if (path != null) {
                Object selectedValue = path.getLastPathComponent();
                if (orientation.getModelIndex() == 0) {
                    if (!(selectedValue instanceof LeafNode)) {
                        throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Version!"));
                    }
                } else if (orientation.getModelIndex() == 1) {
                    if (!(selectedValue instanceof LeafNode)) {
                        throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Version!"));
                    }
                } else if (orientation.getModelIndex() > 1 && orientation.getModelIndex() < 2 + helpProjectTrees.size()) {
                    // A help-tree node is accepted only if it is a TreeDataNode, its node ID is
                    // HELP_TOPIC_ROOT, and it appears in the available topic roots. The contains
                    // check relies on TreeDataNode's equals.
                    if (!(selectedValue instanceof TreeDataNode) ||
                            !NodeIDs.HELP_TOPIC_ROOT.equals(((TreeDataNode) selectedValue).getNodeID()) ||
                            !helpTopicRoots.contains(selectedValue)) {
                        throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen übersetzbaren Hilfebereich!"));
                    }
                } else if (orientation.getModelIndex() == 2 + helpProjectTrees.size()) {
                    if (!(selectedValue instanceof LeafNode)) {
                        throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Anwendung!"));
                    }
                } else {
                    throw new IllegalStateException("Unknown tree path index: " + orientation.getModelIndex() + " helpProjectTrees: " + helpProjectTrees.size());
                }
            }
        }
    }

    /**
     * Root folder node holding one leaf node per translation item.
     */
    private static class FolderNode implements TreeNode, FormatableNode {
        /**
         * The label is shown through toString, formatted by DisplayDataFormatContextManager.
         */
        private final UIName displayName;
        /**
         * Leaves keep the order of the items given to the constructor, and getChildAt and getIndex
         * use these positions.
         */
        private final List<LeafNode> childNodes = new ArrayList<>();

        /**
         * Every item becomes a LeafNode with this folder as its parent.
         */
        private FolderNode(@NotNull UIName displayName, List<? extends TranslationItem> keys) {
            this.displayName = displayName;
            for (TranslationItem key : keys) {
                this.childNodes.add(new LeafNode(this, key));
            }
        }

        @Override
        public int getRowFormatID() {
            return Resources.FORMAT_FOLDER_4_STANDARD;
        }

        @Override
        public @NotNull Symbol getSymbol() {
            return Symbol.FOLDER_16;
        }

        @Override
        public TreeNode getChildAt(int index) {
            return childNodes.get(index);
        }

        @Override
        public int getChildCount() {
            return childNodes.size();
        }

        /**
         * The folder is always a root, so it has no parent.
         */
        @Override
        public TreeNode getParent() {
            return null;
        }

        @Override
        public int getIndex(TreeNode node) {
            // indexOf compares with LeafNode.equals, so a separate LeafNode wrapping an equal
            // item, such as one made by getReleaseKeyTreeObject, gets the index of the first
            // matching child. Any other node type gets -1.
            return node instanceof LeafNode ? childNodes.indexOf(node) : -1;
        }

        @Override
        public boolean getAllowsChildren() {
            return true;
        }

        @Override
        public boolean isLeaf() {
            return false;
        }

        @Override
        public Enumeration children() {
            return Collections.enumeration(childNodes);
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString((Data) displayName);
        }
    }

    /**
     * Leaf node wrapping a single translation item.
     */
    private static class LeafNode implements TreeNode, FormatableNode {
        /**
         * This is null for leaves made by the static factory methods, so getParent returns null
         * for them.
         */
        private final FolderNode parentFolder;
        private final TranslationItem item;

        private LeafNode(FolderNode parent, TranslationItem item) {
            this.parentFolder = parent;
            this.item = item;
        }

        public TranslationItem getKey() {
            return item;
        }

        @Override
        public int getRowFormatID() {
            return Resources.FORMAT_CONTENT_BLUE;
        }

        @Override
        public @NotNull Symbol getSymbol() {
            return Symbol.NIL;
        }

        @Override
        public TreeNode getChildAt(int index) {
            // A leaf has no children, so this returns null for every index.
            return null;
        }

        @Override
        public int getChildCount() {
            return 0;
        }

        @Override
        public TreeNode getParent() {
            return parentFolder;
        }

        @Override
        public int getIndex(TreeNode node) {
            return -1;
        }

        @Override
        public boolean getAllowsChildren() {
            return false;
        }

        @Override
        public boolean isLeaf() {
            return true;
        }

        @Override
        public Enumeration children() {
            return Collections.emptyEnumeration();
        }

        @Override
        public String toString() {
            // The label shown for a leaf is the wrapped item's key string.
            return item.getKey();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            LeafNode leafNode = (LeafNode) o;
            // Equality depends only on the wrapped item, and the parent folder is ignored. This
            // lets a detached leaf from the factory methods match a leaf that sits in the tree.
            return item.equals(leafNode.item);
        }

        @Override
        public int hashCode() {
            // The hash matches equals by using only the item's hash.
            return item.hashCode();
        }
    }

    /**
     * Returns the wrapped item of a leaf node, or the given object itself otherwise.
     */
    public static Object getUnwrappedSelectedItem(Object item) {
        // A LeafNode yields its TranslationItem; any other selection, such as a help TreeDataNode
        // or null, is returned unchanged.
        if (item instanceof LeafNode) {
            return ((LeafNode) item).getKey();
        } else {
            return item;
        }
    }

    /**
     * Builds a detached leaf with no parent, whose equality to tree leaves rests on
     * ReleaseKeyWrapper's equals.
     */
    public static Object getReleaseKeyTreeObject(String key) {
        return new LeafNode(null, new ReleaseKeyWrapper(key));
    }

    /**
     * Builds a detached module leaf in the same way, using ModuleWrapper as the item.
     */
    public static Object getModuleTreeObject(String key) {
        return new LeafNode(null, new ModuleWrapper(key));
    }
}
