/*
 * Shows several permission categories as subtrees under one hidden root, and hands each per-node
 * question to the handler of the nearest CategoryNode ancestor. Permission lookup, holder and
 * filter checks, editability and asHandler all find the owner through findOwnerNode, then ask that
 * category's handler. They fall back to this handler's own or base behaviour when there is no
 * owner or it has no handler. The inner model does the same for child counts, child lookup, child
 * indexes and cell reads and writes, forwarding them to whatever model the category handler's tree
 * table currently holds. Construction and refresh both go through setUpTreeTable, which builds a
 * new model from nodeSupplier and then runs a callback that sets root visibility and expansion.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.user.permissions.PermissionCategoryBuilder.CategoryNode;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CombinedTreeTableHandler extends AbstractPermissionsTreeTableHandler {

    private final UIContext uiContext;
    private final AppFrameViewConfig appFrameViewConfig;
    /**
     * Called on every setUpTreeTable, so each refresh builds its model from a freshly supplied
     * root node rather than reusing the previous tree.
     */
    private final Supplier<TreeDataNode> nodeSupplier;

    private CombinedTreeTableHandler(UIContext uiContext,
                                     PermissionsTabModel permissionsTabModel,
                                     boolean permissionsMultipleCheckBoxEnabled,
                                     boolean grantable,
                                     boolean grantingInheritedPermissionsEnabled,
                                     boolean grantingMultipleOwnerPermissionsEnabled,
                                     Supplier<TreeDataNode> nodeSupplier, Consumer<LNTreeTable> afterSetModelOperation) {
        super(permissionsTabModel, false, permissionsMultipleCheckBoxEnabled, grantable, grantingInheritedPermissionsEnabled, grantingMultipleOwnerPermissionsEnabled);
        this.uiContext = uiContext;
        this.appFrameViewConfig = uiContext.getAppFrameViewConfig();
        this.nodeSupplier = nodeSupplier;

        // Runs last because setUpTreeTable reads uiContext, appFrameViewConfig and nodeSupplier,
        // which must be assigned first.
        setUpTreeTable(afterSetModelOperation);
    }

    @Override
    protected @Nullable Permission getPermission(TreeDataNode node, int column) {
        // The root and category rows never carry a permission, and other nodes also get null when
        // no CategoryNode ancestor exists or that category has no handler.
        if(!node.isRoot() && !(node instanceof CategoryNode))
            return findOwnerNode(node).flatMap(CategoryNode::getHandler)
                    .map(h -> h.resolvePermission(node, column))
                    .orElse(null);
        return null;
    }

    @Override
    protected boolean isPermissionHolder(TreeDataNode node){
        // Category rows are never holders; nodes outside any category, or under a category without
        // a handler, also answer false.
        if(node instanceof CategoryNode) return false;
        return findOwnerNode(node).flatMap(CategoryNode::getHandler)
                .map(h -> h.isPermissionHolder(node))
                .orElse(false);
    }

    @Override
    protected boolean isFilteredBasedOnPermissionMode(TreeDataNode node) {
        // Unlike the two checks above, category nodes are not excluded here: a CategoryNode is its
        // own owner, so its handler is asked about itself.
        return findOwnerNode(node).flatMap(CategoryNode::getHandler)
                .map(h -> h.isFilteredBasedOnPermissionMode(node))
                .orElse(false);
    }


    @Override
    AbstractPermissionsTreeTableHandler asHandler(TreeDataNode node){
        // Nodes outside any category, such as the hidden root, resolve to this combined handler
        // itself.
        return findOwnerNode(node).flatMap(CategoryNode::getHandler).orElse(this);
    }

    @Override
    protected boolean isPermissionEditable(TreeDataNode node, int column){
        // This handler's own base check must pass before the category handler is asked, so editing
        // needs the approval of both.
        if(!super.isPermissionEditable(node, column)) return false;
        Optional<CategoryNode> optionalCategoryNode = findOwnerNode(node);
        // Without an owning category that has a handler, the result is just the base-class check.
        if(optionalCategoryNode.isPresent() && optionalCategoryNode.get().getHandler().isPresent()){
            return optionalCategoryNode.get().getHandler().get().isPermissionEditable(node,column);
        }
        else
            return super.isPermissionEditable(node, column);
    }

    @Override
    protected @NotNull Data getTitle() {
        // A fixed German-language title, built through the de-language text factory.
        return UIText.DE("Berechtigungen");
    }

    @Override
    protected @NotNull Data getCategoryName() {
        // The combined table is not a category table, so any caller that asks for a category name
        // gets an UnsupportedOperationException.
        throw new UnsupportedOperationException("This is not a tree table handler for a category!");
    }

    /**
     * Used to rebuild the table with a previous expansion. An empty array falls back to showing
     * three levels, the same as create, and a null array would throw a NullPointerException at the
     * length check.
     */
    static CombinedTreeTableHandler createWithExpandedPaths(UIContext uiContext,
                                                            PermissionsTabModel permissionsTabModel,
                                                            boolean permissionsMultipleCheckBoxEnabled,
                                                            boolean grantable,
                                                            boolean grantingInheritedPermissionsEnabled,
                                                            boolean grantingMultipleOwnerPermissionsEnabled,
                                                            Supplier<TreeDataNode> nodeSupplier, TreePath[] expandedPaths){

        Consumer<LNTreeTable> afterSetModelOperation = treeTable -> {
            treeTable.setRootVisible(false);
            if(expandedPaths.length == 0) treeTable.expandPathes(new LNTreeTableExpansionController.ShowLevels(3));
            else treeTable.setExpandedNodes(expandedPaths);
        };

        return new CombinedTreeTableHandler(uiContext,
                permissionsTabModel, permissionsMultipleCheckBoxEnabled, grantable, grantingInheritedPermissionsEnabled, grantingMultipleOwnerPermissionsEnabled,
                nodeSupplier, afterSetModelOperation);
    }

    /**
     * Hides the root and opens the first three levels, so the category rows and their first
     * children show at once.
     */
    static CombinedTreeTableHandler create(UIContext uiContext,
                                           PermissionsTabModel permissionsTabModel,
                                           boolean permissionsMultipleCheckBoxEnabled,
                                           boolean grantable,
                                           boolean grantingInheritedPermissionsEnabled,
                                           boolean grantingMultipleOwnerPermissionsEnabled,
                                           Supplier<TreeDataNode> nodeSupplier){

        Consumer<LNTreeTable> afterSetModelOperation = treeTable -> {
            treeTable.setRootVisible(false);
            treeTable.expandPathes(new LNTreeTableExpansionController.ShowLevels(3));
        };

        return new CombinedTreeTableHandler(uiContext,
                permissionsTabModel, permissionsMultipleCheckBoxEnabled, grantable, grantingInheritedPermissionsEnabled, grantingMultipleOwnerPermissionsEnabled,
                nodeSupplier, afterSetModelOperation);
    }

    @Override
    protected void refreshTreeTableModel() {

        // The current expansion is read before setUpTreeTable replaces the model, so that those
        // paths can be applied again to the new model's tree.
        TreePath[] expandedPaths = getTreeTable().getExpandedNodes();

        Consumer<LNTreeTable> afterSetModelOperation = treeTable -> {
            treeTable.setExpandedNodes(expandedPaths);
        };

        setUpTreeTable(afterSetModelOperation);
    }

    private void setUpTreeTable(Consumer<LNTreeTable> afterSetModelOperation){

        // A new data model is built from the supplier on each call, so any changes in the node
        // tree since the last build are picked up.
        TreeDataModel.WithoutListener m = new TreeDataModel.WithoutListener(nodeSupplier.get());
        CombinedTreeTableModel treeTabelModel = new CombinedTreeTableModel(uiContext, m, isGrantable(), appFrameViewConfig);
        getTreeTable().setModel(treeTabelModel);
        // The callback runs only after setModel, so the expansion and root settings act on the new
        // model.
        afterSetModelOperation.accept(getTreeTable());
    }

    /**
     * Walks up the parents recursively. A CategoryNode is its own owner, and reaching a node with
     * no parent gives an empty result. For example, leaf → parent → CategoryNode returns that
     * category.
     */
    private Optional<CategoryNode> findOwnerNode(TreeDataNode node){
        if(node instanceof CategoryNode) return Optional.of((CategoryNode) node);
        @Nullable TreeDataNode parent = node.getParent();
        if(parent != null) return findOwnerNode(parent);
        else return Optional.empty();
    }

    /**
     * Forwards tree structure and cell access to the category handler's model, and uses the base
     * explorer model only for nodes that have no such handler.
     */
    private class CombinedTreeTableModel extends AbstractPermissionsExplorerTreeTableModel {

        private CombinedTreeTableModel(UIContext uiContext, TreeDataModel treeDataModel, boolean grantable, AppFrameViewConfig appFrameViewConfig) {
            super(uiContext, CombinedTreeTableHandler.this, treeDataModel, CombinedTreeTableHandler.this.getTreeTable(), grantable, appFrameViewConfig);
        }

        @Override
        public Object getChild(Object parent, int index) {
            // Category rows themselves are also forwarded, so each category's children come from
            // its own handler's model.
            CategoryNode categoryNode = findNodeOwner((TreeDataNode) parent);
            if(categoryNode != null){
                Optional<AbstractPermissionsTreeTableHandler> optionalNodeCombinedTreeTableHandler = categoryNode.getHandler();
                if(optionalNodeCombinedTreeTableHandler.isPresent()){
                    return optionalNodeCombinedTreeTableHandler.get().getTreeTable().getModel().getChild(parent, index);

                }
            }
            return super.getChild(parent, index);
        }

        @Override
        public int getIndexOfChild(Object parent, Object child){
            CategoryNode categoryNode = findNodeOwner((TreeDataNode) parent);
            if(categoryNode != null){
                Optional<AbstractPermissionsTreeTableHandler> optionalNodeCombinedTreeTableHandler = categoryNode.getHandler();
                if(optionalNodeCombinedTreeTableHandler.isPresent()){
                    return optionalNodeCombinedTreeTableHandler.get().getTreeTable().getModel().getIndexOfChild(parent, child);

                }
            }
            return super.getIndexOfChild(parent, child);
        }

        @Override
        public int getChildCount(Object parent){
            CategoryNode categoryNode = findNodeOwner((TreeDataNode) parent);
            if(categoryNode != null){
                Optional<AbstractPermissionsTreeTableHandler> optionalNodeCombinedTreeTableHandler = categoryNode.getHandler();
                if(optionalNodeCombinedTreeTableHandler.isPresent()){
                    return optionalNodeCombinedTreeTableHandler.get().getTreeTable().getModel().getChildCount(parent);

                }
            }
            return super.getChildCount(parent);
        }

        /**
         * Same upward walk as findOwnerNode, but it returns null instead of an empty Optional, and
         * a null input returns null because the cast lets null through.
         */
        private CategoryNode findNodeOwner(TreeDataNode node){
            if(node instanceof CategoryNode || node == null) return (CategoryNode) node;
            else return findNodeOwner(node.getParent());
        }

        @Override
        public Object getDataItem(Object node, int columnIndex){
            // A category row shows only the node itself in column 0 and is empty in every other
            // column.
            if(node instanceof CategoryNode) return columnIndex == 0 ? node : null;
            else {
                Optional<CategoryNode> optionalCategoryNode = findOwnerNode((TreeDataNode) node);
                if(optionalCategoryNode.isPresent()){
                    Optional<AbstractPermissionsTreeTableHandler> optionalNodeHandler = optionalCategoryNode.get().getHandler();
                    if(optionalNodeHandler.isPresent()){
                        return optionalNodeHandler.get().getTreeTable().getModel().getDataItem(node, columnIndex);
                    }
                }
                return super.getDataItem(node, columnIndex); // fallback
            }
        }

        @Override
        protected boolean setDataItem(Object node, int columnIndex, Object permission){
            // Category rows cannot be edited; returning false reports that no value was stored.
            if(node instanceof CategoryNode) return false;
            else {
                Optional<CategoryNode> optionalCategoryNode = findOwnerNode((TreeDataNode) node);
                if(optionalCategoryNode.isPresent()){
                    Optional<AbstractPermissionsTreeTableHandler> optionalNodeHandler = optionalCategoryNode.get().getHandler();
                    if(optionalNodeHandler.isPresent()){
                        // The cast reaches the explorer model's setDataItem; a category table
                        // whose model is of another type would throw a ClassCastException here.
                        return ((AbstractPermissionsExplorerTreeTableModel) optionalNodeHandler.get().getTreeTable().getModel())
                                .setDataItem(node, columnIndex, permission);
                    }
                }
                return super.setDataItem(node, columnIndex, permission); // fallback
            }
        }
    }
}
