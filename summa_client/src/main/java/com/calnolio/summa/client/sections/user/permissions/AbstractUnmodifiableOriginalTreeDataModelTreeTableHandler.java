/*
 * Shows a permission tree table built from a tree data model. Whenever any of the read, write or
 * inherited display modes is off, the table shows a pruned copy of that model that has no
 * listener. The constructor builds the table model once. activate registers this handler on the
 * source model, so each dataModelChanged rebuilds the table and restores the expanded rows. Each
 * node is judged by doIsFilteredBasedOnPermissionMode. Pruning keeps a node when it passes that
 * filter or still has a kept descendant. refreshTreeTableModel rebuilds the table without touching
 * the listener setup.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.tree.TreePath;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply the dimension name that every table model built here receives, and they may
 * override the per-node filter rule.
 */
public abstract class AbstractUnmodifiableOriginalTreeDataModelTreeTableHandler extends AbstractPermissionsTreeTableHandler implements DataModelListener {
    private final UIContext uiContext;
    private final AppFrameViewConfig appFrameViewConfig;
    private TreeDataModel treeDataModel;

	/**
	 * Delegates with areInheritedVisible set to false.
	 */
	AbstractUnmodifiableOriginalTreeDataModelTreeTableHandler(UIContext uiContext, PermissionsTabModel permissionsTabModel,
			AppFrameViewConfig appFrameViewConfig, boolean permissionShown, boolean grantablePermissionStore, TreeDataModel treeDataModel,
			boolean showReadPermissions, boolean showWritePermissions, boolean showInheritedPermissions) {
		this(uiContext, permissionsTabModel, appFrameViewConfig, permissionShown, false, grantablePermissionStore, treeDataModel, showReadPermissions, showWritePermissions, showInheritedPermissions);
	}


    AbstractUnmodifiableOriginalTreeDataModelTreeTableHandler(UIContext uiContext, PermissionsTabModel permissionsTabModel,
			AppFrameViewConfig appFrameViewConfig, boolean permissionShown, boolean areInheritedVisible, boolean grantablePermissionStore,
			TreeDataModel treeDataModel, boolean showReadPermissions, boolean showWritePermissions, boolean showInheritedPermissions) {
		super(permissionsTabModel, permissionShown, areInheritedVisible, grantablePermissionStore, showReadPermissions, showWritePermissions, showInheritedPermissions);
		this.uiContext = uiContext;
        this.appFrameViewConfig = appFrameViewConfig;
        this.treeDataModel = treeDataModel;

        // The table model is built inside the constructor, so the subclass's getDimensionName runs
        // before the subclass constructor body has assigned any of its own fields.
        rebuildTreeTableModel(true);
	}

	@Override
	public void activate() {
		// The listener is added to the model the field holds at activation, before the base class
		// activates.
		DataModelAccess.addDataModelListener(treeDataModel, this);
		super.activate();
	}

	@Override
	public void deactivate() {
		DataModelAccess.removeDataModelListener(treeDataModel, this);
		super.deactivate();
	}

	@Override
	public void dataModelChanged(DataModelEvent event) {
	    // Expanded paths are captured before the rebuild because the rebuild installs a new model
	    // in the table.
	    TreePath[] expandedPaths = getTreeTable().getExpandedNodes();
	    rebuildTreeTableModel(true);
	    // An empty array means nothing was expanded, so the whole tree is opened instead of
	    // restoring no paths.
	    if (expandedPaths.length == 0) {
	        getTreeTable().expandAll();
	    } else {
	        getTreeTable().setExpandedNodes(expandedPaths);
	    }
	}


	/**
	 * Nothing is rebuilt here; the new model is used only by the next rebuildTreeTableModel, and
	 * the listener stays on whatever model activate used.
	 */
	void setTreeDataModel(TreeDataModel treeDataModel) {
		this.treeDataModel = treeDataModel;
	}


	/**
	 * Hook for subclasses.
	 */
	protected abstract @NotNull Data getDimensionName();

	@Override
	protected void refreshTreeTableModel() {
        // Unlike dataModelChanged, this always restores the captured paths, even when there are
        // none, so a collapsed tree stays collapsed.
        TreePath[] expandedPaths = getTreeTable().getExpandedNodes();
        // Passes false; this class never reads the flag itself, but subclass overrides can use it
        // to tell a refresh from a full rebuild.
        rebuildTreeTableModel(false);
        getTreeTable().setExpandedNodes(expandedPaths);
	}

	protected void rebuildTreeTableModel(boolean addListener) {
		TreeDataModel sourceTreeDataModel = treeDataModel;

        // With any display mode off, the live model is replaced by a pruned snapshot. The snapshot
        // has no listener, so later changes reach the table only through dataModelChanged
        // rebuilding it.
        if (needsFallbackModel()) {
            // If even the root is pruned away, a FakeRootNode takes its place so the table always
            // has a root.
            TreeDataNode treeDataRoot = pruneFilteredNodes(treeDataModel.getRoot()).orElse(new AbstractPermissionsTreeTableHandler.FakeRootNode());

            sourceTreeDataModel = new TreeDataModel.WithoutListener(treeDataRoot);
        }
        PermissionExplorerTreeTableModel treeTableModel = new PermissionExplorerTreeTableModel(getDimensionName(), uiContext, this, sourceTreeDataModel, getTreeTable(),
                isGrantable(), appFrameViewConfig);

        getTreeTable().setModel(treeTableModel);
	}

	protected UIContext getUiContext() {
		return uiContext;
	}

    protected AppFrameViewConfig getAppFrameViewConfig() {
        return appFrameViewConfig;
    }

    /**
     * Decides from the assigned and inherited permissions whether a node is
     * filtered out.
     */
    @Override
    protected final boolean isFilteredBasedOnPermissionMode(TreeDataNode treeDataNode) {
    	return doIsFilteredBasedOnPermissionMode(treeDataNode);
    }

    /**
     * Example: with read on and write and inherited off, a node that has an assigned permission
     * fails the first test. It then fails the write test and the inherited test, so it is
     * filtered. With read on, a node with no assigned or inherited permission is kept only if it
     * is a permission holder.
     */
    protected boolean doIsFilteredBasedOnPermissionMode(TreeDataNode treeDataNode) {
      	boolean hasRWOrRWIPermission = isReadOrWritePermissionAssigned(treeDataNode);

    	boolean hasRWOrRWIPermissionInherited = isReadOrWritePermissionInherited(treeDataNode);

    	boolean hasRWOrRWIPermissionAssignedOrInherited = hasRWOrRWIPermission || hasRWOrRWIPermissionInherited;

    	// The read branch is taken only for nodes with neither assigned nor inherited read or
    	// write permission.
    	if (isReadEnabled() && !hasRWOrRWIPermissionAssignedOrInherited )
    	{
    		return !isPermissionHolder(treeDataNode);
    	}
    	else if (isWriteEnabled() && hasRWOrRWIPermission)
    	{
    		return false;
    	}
    	// Reached when the read and write branches did not decide, including when write is on but
    	// the node's permission is only inherited.
    	if (isInheritedEnabled() && hasRWOrRWIPermissionInherited) {
    		return false;
		}
    	else
    	{
    		return true;
    	}
    }

    /**
     * @return Whether nodes are filtered from the tree, so that a pruned copy
     *         of the tree without listener has to be shown.
     */
    private boolean needsFallbackModel() {
        // Only when all three modes are on is the live model shown directly, with no snapshot.
        return !isReadEnabled() || !isWriteEnabled() || !isInheritedEnabled();
    }


	TreeDataModel getTreeDataModel() {
		return treeDataModel;
	}


	/**
	 * The factory is first applied to the given source and installed. When pruning is needed, that
	 * model's root is pruned and the factory is applied again to the snapshot, which replaces the
	 * first model.
	 */
	void setModelWithFactory(TreeDataModel source, Function<TreeDataModel, AbstractPermissionsExplorerTreeTableModel> factory) {
        AbstractPermissionsExplorerTreeTableModel explorerTreeTableModel = factory.apply(source);
		getTreeTable().setModel(explorerTreeTableModel);

        if (needsFallbackModel()) {
            // The cast requires the factory's model to have a TreeDataNode root.
            TreeDataNode treeDataNode = (TreeDataNode) explorerTreeTableModel.getRoot();
            TreeDataNode treeDataRoot = pruneFilteredNodes(treeDataNode).orElse(new AbstractPermissionsTreeTableHandler.FakeRootNode());
            TreeDataModel fallback = new TreeDataModel.WithoutListener(treeDataRoot);
            AbstractPermissionsExplorerTreeTableModel fallbackModel = factory.apply(fallback);
            getTreeTable().setModel(fallbackModel);
        }
    }

	/**
	 * Works depth-first: children are pruned before their parent is decided. Example: a filtered
	 * folder with one child that passes the filter is kept, because its copy has one child.
	 */
	private Optional<TreeDataNode> pruneFilteredNodes(TreeDataNode treeDataNode) {
	    TreeDataNode copy = treeDataNode.stripToTreeDataNode();

	    // Keep the default user object on the copy
	    Optional.ofNullable(treeDataNode.getUserObject("defaultUserObject")).ifPresent(nd -> copy.setUserObject("defaultUserObject", nd));

	    // The raw cast lets the child list be iterated as TreeDataNode; each child must really be
	    // one.
	    for (TreeDataNode child : (List<TreeDataNode>) (List) treeDataNode.getChildren()) {
            Optional<TreeDataNode> childCopy = pruneFilteredNodes(child);
            childCopy.ifPresent(copy::addChild);
	    }
	    // A childless node survives only if the filter itself keeps it.
	    if (copy.getChildCount() > 0 || !doIsFilteredBasedOnPermissionMode(treeDataNode)) {
	        return Optional.of(copy);
	    } else {
	        return Optional.empty();
	    }
	}

}
