package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.excel.export.ExcelExportObjectHandler;
import com.calnolio.lisa.excel.export.LNTreeTableExcelExportTree;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.AbstractScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.ScalablePrintProperties;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.SearchComponent;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.search.LNTreeTableSearchProvider;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.util.LNMultiCheckBox;
import com.calnolio.permission.PermissionStore;
import com.calnolio.user.shared.permission.ParentUserGroupsPermissionStoresOwner;
import com.calnolio.user.shared.permission.UserGroupPermissionStore;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BoundedRangeModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPermissionsTreeTableHandler {
    private final PermissionsTabModel permissionsModel;

    private final LNButton printButton;
    @NotNull
    private final LNTreeTable treeTable = new LNTreeTable();
    private final InnerFormPanel contentPanel = new InnerFormPanel();

    private final LNButton expandButton = LNButton.createToolbarButton(Text.NIL, Symbol.FOLDER_EXPANSION_CONTROL_16, UIText.DE("Berechtigungen auf- und zuklappen"));
    private final LNButton searchButton;
    private final LNCheckBox checkBox = new LNCheckBox();
    private final LNMultiCheckBox multiCheckBox = new LNMultiCheckBox(LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.values(), LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.NONE, LNMultiCheckBoxConsolidatablePermissionRenderer.getRenderer());

    private final boolean assignable;
    private final boolean inheritable;
    private final boolean grantable;
    private boolean readEnabled;
    private boolean writeEnabled;
    private boolean inheritedEnabled;

    private final Map<TreeDataNode, Permission> assignedReadPermissions = new HashMap<>();

    private final Map<TreeDataNode, Permission> assignedWritePermissions = new HashMap<>();

    private final Map<TreeDataNode, Data> readToolTips = new HashMap<>();

    private final Map<TreeDataNode, Data> writeToolTips = new HashMap<>();

    /**
     * A HashSet registers the same Runnable only once, and it runs listeners in no fixed order.
     */
    private final Set<Runnable> refreshListeners = new HashSet<>();

    private final Set<Runnable> totalResetListeners = new HashSet<>();
    /**
     * Any property change of the store resets the whole tree table. The listener is attached only
     * between activate() and deactivate().
     */
    private final PropertyChangeListener permissionStoreListener = e -> getExplorerModel().fireTreeTableTotalReset();

    public AbstractPermissionsTreeTableHandler(PermissionsTabModel permissionsModel, boolean assignable, boolean grantable, boolean readEnabled, boolean writeEnabled, boolean inheritedEnabled) {
        this(permissionsModel, assignable, false, grantable, readEnabled, writeEnabled, inheritedEnabled);
    }

    public AbstractPermissionsTreeTableHandler(PermissionsTabModel permissionsModel, boolean assignable, boolean inheritable, boolean grantable, boolean readEnabled, boolean writeEnabled, boolean inheritedEnabled) {
        this.permissionsModel = permissionsModel;
        this.assignable = assignable;
        this.inheritable = inheritable;
        this.grantable = grantable;
        this.readEnabled = readEnabled;
        this.writeEnabled = writeEnabled;
        this.inheritedEnabled = inheritedEnabled;

        treeTable.setRenderOuterCellBorder(true);
        treeTable.setAutoCalcPreferredColumnWidthOnlyExtend(true);
        treeTable.setFormatModel(new PermissionsTreeTableFormatModel(this));

        // The lambda defers getTitle(), and with it the abstract getCategoryName(), until an
        // export runs. Calling it here would reach subclass code before the subclass is
        // initialised.
        ExcelExportObjectHandler excelHandler = () -> new LNTreeTableExcelExportTree(getTreeTable(), true, getTitle());
        // The print and search buttons must exist before initLayout() adds them to the button
        // panel.
        printButton = LNButtonFactory.createPrintSectionButton(permissionsModel.getContext(), new TreeTablePrintHandler(), excelHandler, false);

        // Search runs over column 0, the node column.
        LNTreeTableSearchProvider searchProvider = new LNTreeTableSearchProvider(permissionsModel.getContext(), treeTable, 0, new TreeTableSearchTranslator(), true, true);
        searchButton = new SearchComponent(searchProvider, Symbol.FIND_16).createToolbarButton();

        initLayout();
    }

    /**
     * Returns the tree table component this handler uses in their tab component.
     */
    /**
     * Whether the object of the permission lies below (at any depth) the object with the given
     * object ID in the tree this handler shows; false if the permission's object is not in it.
     */
    protected boolean isChildOf(@NotNull Permission permission, long ancestorObjectID) {
        Object root = getTreeTable().getModel().getRoot();
        if (!(root instanceof TreeDataNode) || permission.getObjectID() == ancestorObjectID) {
            return false;
        }
        TreeDataNode node = ((TreeDataNode) root).searchFirstRepresentant(permission.getObjectID());
        for (TreeDataNode parent = node == null ? null : node.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.getObjectID() == ancestorObjectID) {
                return true;
            }
        }
        return false;
    }

    public @NotNull LNTreeTable getTreeTable() {
        return treeTable;
    }

    /**
     * Returns the current vertical scroll position of the tree table,
     * or 0 if the vertical scroll bar has no model.
     *
     * @see #setVerticalScrollPosition(int)
     */
    public final int getVerticalScrollPosition() {
        BoundedRangeModel model = treeTable.getVerticalScrollBar().getModel();
        // A missing scroll bar model reads as position 0.
        return model != null ? model.getValue() : 0;
    }

    /**
     * Sets the vertical scroll position to the given value.
     * The position must lie strictly between the minimum and the maximum of the
     * vertical scroll bar model, else this method does nothing.
     *
     * @param position value to scroll to
     * @see #getVerticalScrollPosition()
     */
    public final void setVerticalScrollPosition(int position) {
        BoundedRangeModel model = treeTable.getVerticalScrollBar().getModel();
        // Both bounds are excluded. For example, with minimum 0 and maximum 500, positions 1 to
        // 499 are applied, while 0 and 500 are ignored.
        if (model != null && model.getMaximum() > position && position > model.getMinimum()) {
            model.setValue(position);
        }
    }

    public Component getContentPanel() {
        return contentPanel;
    }

    public void activate() {
        permissionsModel.addPermissionStoreChangeListener(permissionStoreListener);
    }

    public void deactivate() {
        // The caches are emptied on deactivation so that the next activation reads permissions and
        // tool tips afresh from the store.
        permissionsModel.removePermissionStorePropertyChangeListener(permissionStoreListener);
        assignedReadPermissions.clear();
        assignedWritePermissions.clear();
        readToolTips.clear();
        writeToolTips.clear();
    }

    /**
     * Returns the check box of this handler.
     *
     * @return the check box
     */
    LNCheckBox getCheckBox() {
        return checkBox;
    }

    LNMultiCheckBox getMultiCheckBox() {
        return multiCheckBox;
    }

    /**
     * Returns the handler responsible for the given node; by default this handler.
     *
     * @param holder node to find the handler for
     * @return the handler for the node
     */
    AbstractPermissionsTreeTableHandler asHandler(TreeDataNode holder) {
        return this;
    }

    /** The permission the cell of the holder shows, from the handler responsible for the holder. */
    @Nullable
    final Permission getEffectivePermission(TreeDataNode holder, int column) {
        return asHandler(holder).getCachedPermission(holder, column);
    }

    /** The permission of the holder in the column, as this handler defines it. */
    @Nullable
    final Permission resolvePermission(TreeDataNode holder, int column) {
        return getCachedPermission(holder, column);
    }

    @Nullable
    protected Permission getPermissionForToolTip(TreeDataNode holder, int column) {
        if (!isPermissionHolder(holder)) {
            return null;
        }
        return getCachedPermission(holder, column);
    }

    /**
     * Returns the corresponding tool tip, dependent on the given column.
     *
     * @param holder to retrieve tool tip for
     * @param column index of the table column
     * @return tool tip
     */
    @NotNull
    Data getToolTipData(TreeDataNode holder, int column) {
        String tip = null;
        if (column == 3) {
            tip = getReadToolTip(holder);
        } else if (column == 4) {
            tip = getWriteToolTip(holder);
        }
        // Only columns 3 and 4 have tool tips here. A null or empty text becomes Text.NIL, so the
        // result is never null.
        return !StringUtil.isEmpty(tip) ? Text.valueOf(tip) : Text.NIL;
    }

    protected boolean isPermissionEditable(TreeDataNode holder, int column) {
        final boolean isGrantablePermission = com.calnolio.permission.SecurityManager.current().canGrantPermission(getPermission(holder, column));
        // Editing needs all three: the current security manager may grant the permission, the tab
        // is in write mode, and editing is active.
        return isGrantablePermission && permissionsModel.isWriteMode() && permissionsModel.isEditing();
    }

    /**
     * @return true when this handler is assignable
     */
    boolean isAssignable() {
        return assignable;
    }

    /**
     * @return true when this handler is inheritable
     */
    boolean isInheritable() {
        return inheritable;
    }

    /**
     * Returns whether the given node can be assigned: the handler must be assignable and the node must be
     * a leaf, the root or a direct child of a category node.
     *
     * @param holder the node to be checked
     * @return true when the node can be assigned, else false
     */
    boolean isAssignableNode(TreeDataNode holder) {
        return assignable && (getChildCountForOriginalNode(holder) == 0 || holder.isRoot() || holder.getParent() instanceof PermissionCategoryBuilder.CategoryNode);
    }

    /**
     * Returns the child count of the original node; by default the child count of the given node.
     *
     * @param holder to retrieve child count for
     * @return child count of the holder
     */
    public int getChildCountForOriginalNode(TreeDataNode holder) {
        return holder.getChildCount();
    }

    /**
     * Returns whether the given node is a holder of permissions.
     *
     * @param holder node to be tested
     * @return true if the given {@code holder} holds permissions, else false
     */
    protected abstract boolean isPermissionHolder(TreeDataNode holder);

    /**
     * @return the name of the permission category of this tab
     */
    @NotNull
    protected abstract Data getCategoryName();

    /**
     * @return the title of this permission tab, containing the category name
     */
    @NotNull
    protected Data getTitle() {
        return UIText.textDE("Berechtigungen für die Kategorie '%1'").param("%1", getCategoryName()).build();
    }

    /**
     * @return the permission store of this tab
     */
    protected PermissionStore getPermissionStore() {
        return permissionsModel.getPermissionStore();
    }

    /**
     * Returns the permission of the given holder for the given column (1 for read, 2 for write).
     *
     * @return the permission of the holder
     */
    @Nullable
    protected abstract Permission getPermission(TreeDataNode holder, int column);

    /**
     * Returns the cached permission or get the permission if not cached.
     *
     * @param holder to retrieve permission of
     * @param column column where the permission should lie
     * @return permission for the given holder and column
     */
    final @Nullable Permission getCachedPermission(TreeDataNode holder, int column) {
        // containsKey is used instead of a null check so that a null result is cached too, and
        // getPermission is not called again for nodes without a permission. Columns other than 1
        // and 2 return null and are never cached.
        if (column == 1) {
            if (assignedReadPermissions.containsKey(holder)) {
                return assignedReadPermissions.get(holder);
            }
            Permission p = getPermission(holder, column);
            assignedReadPermissions.put(holder, p);
            return p;
        } else if (column == 2) {
            if (assignedWritePermissions.containsKey(holder)) {
                return assignedWritePermissions.get(holder);
            }
            Permission p = getPermission(holder, column);
            assignedWritePermissions.put(holder, p);
            return p;
        }
        return null;
    }

    void notifyPermissionStoreChanged() {
        permissionsModel.permissionStoreChanged();
    }

    void grantPermission(Permission p, TreeDataNode n) {
        // The store is changed first, then this node's cached entries are dropped, so the refresh
        // and the listeners below see the new state. Entries of other nodes stay cached.
        getPermissionStore().addPermission(p);
        assignedReadPermissions.remove(n);
        assignedWritePermissions.remove(n);
        readToolTips.remove(n);
        writeToolTips.remove(n);
        refreshTreeTableModel();
        notifyPermissionStoreChanged();
        fireTotalResetListeners();
        fireRefreshListeners();
    }

    void revokePermission(Permission p, TreeDataNode n) {
        // Same order as in grantPermission: change the store, drop this node's cache entries, then
        // refresh and notify.
        getPermissionStore().removePermission(p);
        assignedReadPermissions.remove(n);
        assignedWritePermissions.remove(n);
        readToolTips.remove(n);
        writeToolTips.remove(n);
        refreshTreeTableModel();
        notifyPermissionStoreChanged();
        fireTotalResetListeners();
        fireRefreshListeners();
    }

    protected abstract void refreshTreeTableModel();

    /**
     * Returns whether the given holder is filtered based on the permission mode.
     *
     * @param holder permission holder
     * @return true when the holder is filtered, else false
     */
    protected abstract boolean isFilteredBasedOnPermissionMode(TreeDataNode holder);

    protected boolean isReadOrWritePermissionGranted(TreeDataNode selectedHolder) {
        return isReadOrWritePermissionAssigned(selectedHolder) || isReadOrWritePermissionInherited(selectedHolder);
    }

    protected boolean isReadOrWritePermissionAssigned(TreeDataNode selectedHolder) {
        return hasAssignedReadOrWrite(selectedHolder);
    }

    protected boolean isReadOrWritePermissionInherited(TreeDataNode selectedHolder) {
        return hasInheritedText(selectedHolder);
    }

    boolean hasAssignedReadOrWrite(TreeDataNode selectedHolder) {
        if (!isPermissionHolder(selectedHolder)) {
            return false;
        }
        boolean hasRead = false;

        // Reads go through the table model rather than the store, so they match what the cells
        // show. The model may return a Boolean or a ChildrenMode; a ChildrenMode other than NONE
        // counts as assigned. Column 2 is checked only when column 1 is not set.
        Object checkObject = treeTable.getModel().getDataItem(selectedHolder, 1);
        if (checkObject instanceof Boolean && (Boolean) checkObject || checkObject instanceof LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode && !checkObject.equals(LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.NONE)) {
            hasRead = true;
        }
        if (!hasRead) {
            checkObject = treeTable.getModel().getDataItem(selectedHolder, 2);
            if (checkObject instanceof Boolean && (Boolean) checkObject || checkObject instanceof LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode && !checkObject.equals(LNMultiCheckBoxConsolidatablePermissionRenderer.ChildrenMode.NONE)) {
                return true;
            }
        }
        return hasRead;
    }

    boolean hasInheritedText(TreeDataNode selectedHolder) {
        if (!isPermissionHolder(selectedHolder)) {
            return false;
        }
        boolean hasInheritedText = false;

        // Inheritance counts when column 3 or column 4 holds non-empty text. Column 4 is checked
        // only when column 3 has none.
        Object checkObject = treeTable.getModel().getDataItem(selectedHolder, 3);
        if (checkObject instanceof String && !StringUtil.isEmpty((String) checkObject)) {
            hasInheritedText = true;
        }
        if (!hasInheritedText) {
            checkObject = treeTable.getModel().getDataItem(selectedHolder, 4);
            return checkObject instanceof String && !StringUtil.isEmpty((String) checkObject);
        }

        return hasInheritedText;
    }

    boolean isReadEnabled() {
        return readEnabled;
    }

    void setReadEnabled(boolean readEnabled) {
        this.readEnabled = readEnabled;
    }

    boolean isWriteEnabled() {
        return writeEnabled;
    }

    void setWriteEnabled(boolean writeEnabled) {
        this.writeEnabled = writeEnabled;
    }

    boolean isInheritedEnabled() {
        return inheritedEnabled;
    }

    boolean isGrantable() {
        return grantable;
    }

    void setInheritedEnabled(boolean inheritedEnabled) {
        this.inheritedEnabled = inheritedEnabled;
    }

    void addRefreshListener(Runnable r) {
        refreshListeners.add(r);
    }

    void removeRefreshListener(Runnable r) {
        refreshListeners.remove(r);
    }

    void fireRefreshListeners() {
        refreshListeners.forEach(Runnable::run);
    }

    void fireTotalResetListeners() {
        totalResetListeners.forEach(Runnable::run);
    }

    void setPanelEnabled(boolean b) {
        treeTable.setUsable(b);
        // Only the tree table follows b; the print, expand and search buttons are enabled either
        // way.
        printButton.setEnabled(true);
        expandButton.setEnabled(true);
        searchButton.setEnabled(true);
    }

    /**
     * Builds the comma separated, sorted list of the names of the user groups that grant the read permission
     * of the given node, to display them in its tooltip.
     * Result is {@code null} when either the node is a category node or when the permission store
     * does not keep track of parent user groups.
     *
     * @param node corresponding node in the tree table for the permission to get the tool tip from.
     * @return the tool tip text for the node
     */
    @Nullable
    String getReadToolTip(TreeDataNode node) {
        return buildToolTip(node, false);
    }

    @Nullable
    String getWriteToolTip(TreeDataNode node) {
        return buildToolTip(node, true);
    }

    @Nullable
    private String buildToolTip(TreeDataNode node, boolean getWrite) {
        // Returns null for category nodes and for stores without parent groups. A holder with no
        // granting group gets an empty string, not null.
        if (node instanceof PermissionCategoryBuilder.CategoryNode) {
            return null;
        }
        PermissionStore permissionStore = getPermissionStore();
        if (!((Object) permissionStore instanceof ParentUserGroupsPermissionStoresOwner)) {
            return null;
        }
        ParentUserGroupsPermissionStoresOwner parentPermissionStoreOwner = (ParentUserGroupsPermissionStoresOwner) (Object) permissionStore;
        final Permission permission = getPermissionForToolTip(node, getWrite ? 2 : 1);

        UserGroupPermissionStore[] groupPermissionStores = getGrantingStores(permission, parentPermissionStoreOwner);
        List<UserGroupPermissionStore> matchingStores = collectGrantingStores(groupPermissionStores, permission);
        StringBuilder toolTip = new StringBuilder();
        if (!matchingStores.isEmpty()) {
            // Group names are de-duplicated and sorted before joining. For example, granting
            // groups named B, A and B give "A, B".
            String groupsString = matchingStores.stream()
                    .map(UserGroupPermissionStore::getGroupName)
                    .distinct()
                    .sorted()
                    .collect(Collectors.joining(", "));
            toolTip.append(groupsString);
        }
        return toolTip.toString();
    }

    private List<UserGroupPermissionStore> collectGrantingStores(UserGroupPermissionStore[] groupPermissionStores, Permission permission) {
        List<UserGroupPermissionStore> matchingStores = new ArrayList<>();
        for (UserGroupPermissionStore currentGroupPermissionStore : groupPermissionStores) {
            // The contains check keeps a store from being added twice when it is both a direct
            // match and the parent of another store. A store is added only if it grants the
            // permission directly.
            if (!matchingStores.contains(currentGroupPermissionStore) && currentGroupPermissionStore.grantsPermissionDirectly(permission)) {
                matchingStores.add(currentGroupPermissionStore);
            }
            // also collect the parent groups that grant the permission directly
            Arrays.stream(currentGroupPermissionStore.getParentUserGroupPermissionStoresWhichGrantsPermission(permission))
                    .filter(store -> !matchingStores.contains(store) && store.grantsPermissionDirectly(permission))
                    .forEach(matchingStores::add);
        }
        return matchingStores;
    }

    private UserGroupPermissionStore[] getGrantingStores(Permission permission, ParentUserGroupsPermissionStoresOwner parentPermissionStoreOwner) {
        final UserGroupPermissionStore[] stores;
        // A null permission yields no stores, so the tool tip text is empty.
        if (permission != null) {
            stores = parentPermissionStoreOwner.getParentUserGroupPermissionStoresWhichGrantsPermission(permission);
        } else {
            stores = new UserGroupPermissionStore[0];
        }
        return stores;
    }

    private AbstractPermissionsExplorerTreeTableModel getExplorerModel() {
        // This assumes the tree table has been given an AbstractPermissionsExplorerTreeTableModel;
        // any other model makes the store listener fail with a ClassCastException.
        return (AbstractPermissionsExplorerTreeTableModel) treeTable.getModel();
    }

    private void initLayout() {
        // Setup buttons
        expandButton.addActionListener(e -> PopupManager.showPopup(createPopupActions(), expandButton, 0, expandButton.getHeight(), false));
        InnerFormPanel buttonPanel = new InnerFormPanel();
        final HorizontalFormFlowLayout buttonPanelLayout = HorizontalFormFlowLayout.createForToolBarButtons(buttonPanel);
        buttonPanelLayout.addColumn(printButton);
        buttonPanelLayout.addColumn(expandButton);
        buttonPanelLayout.addColumn(searchButton);
        // Setup form
        FormLayout formLayout = FormLayout.createEmbeddedDefault(contentPanel);
        // Toolbar row 0, table row 1; the table fills the remaining space and is shrunk first when
        // space runs out.
        formLayout.add(0, 0, buttonPanel);
        formLayout.add(0, 1, treeTable, FormLayout.BOTH_FILL);
        formLayout.setRowToCrunchIfNecessary(treeTable, 100);
    }

    private UserActionList createPopupActions() {
        UserActionList actions = new UserActionList();
        addExpandActions(actions);
        actions.addSeparator();
        addCollapseActions(actions);
        return actions;
    }

    private void addExpandActions(UserActionList actions) {
        actions.add(new LNTreeTableExpansionController.ExpandNextLevelUserAction(permissionsModel.getContext(), getTreeTable()));
        actions.add(new LNTreeTableExpansionController.ExpandAllUserAction(permissionsModel.getContext(), getTreeTable()));
    }

    private void addCollapseActions(UserActionList actions) {
        actions.add(new LNTreeTableExpansionController.CollapseToCurrentLevelUserAction(permissionsModel.getContext(), getTreeTable()));
        actions.add(new LNTreeTableExpansionController.CollapseAllUserAction(permissionsModel.getContext(), getTreeTable()));
    }

    private final class TreeTablePrintHandler extends AbstractScalablePrintHandler {
        private ScalablePrintProperties properties;

        public PrintableComponent getPrintableComponent() {
            return treeTable;
        }

        /**
         * The header shows the tab title, centred.
         */
        public HeaderFooter getHeader() {
            HeaderFooter header = new HeaderFooter(true);
            header.setCenterComponent(new StringHeaderFooterPart(getTitle()));
            return header;
        }

        public ScalablePrintProperties getScalablePrintProperties() {
            return properties;
        }

        public void setScalablePrintProperties(ScalablePrintProperties properties) {
            this.properties = properties;
        }
    }

    /**
     * Placeholder root node that carries no data.
     */
    static class FakeRootNode extends TreeDataNode {
        /**
         * The node has no user object. getDataItem returns null for it in every column.
         */
        FakeRootNode() {
            super((NameData) Name.valueOf("Fake root"), null);
        }
    }

    private final class TreeTableSearchTranslator implements LNTreeTableSearchProvider.ParentChildTranslator<TreeDataNode> {
        @Override
        public TreeDataNode getParent(TreeDataNode node) {
            return node.getParent();
        }

        @Override
        public List<? extends TreeDataNode> getChildren(LNTreeTable table, TreeDataNode node) {
            // Children come from the table model rather than from the node, so the search walks
            // the same children the table shows.
            LNTreeTableModel model = table.getModel();
            int childCount = model.getChildCount(node);
            List<TreeDataNode> children = new ArrayList<>(childCount);
            for (int i = 0; i < childCount; i++) {
                children.add((TreeDataNode) model.getChild(node, i));
            }
            return children;
        }

        /**
         * No descriptions are offered, so getDescription always returns null.
         */
        public boolean supportsDescriptions() {
            return false;
        }

        @Override
        public String getDescription(TreeDataNode node) {
            return null;
        }
    }
}
