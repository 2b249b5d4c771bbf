/*
 * Builds the category tree of a user permissions tab and decides which categories it shows. Each
 * category is a CategoryNode whose tree-table handler comes from a PermissionHandlerRegistry and
 * is created only the first time it is asked for. Three show flags (unreceived, assigned,
 * inherited) are passed to every handler; when any of them is off, needFilter turns on and the
 * create methods drop categories that turn out empty. Subclasses supply the view, activation,
 * table rebuilding and addCategory, which decides how a child is attached to its group.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

/**
 * Shared base for permission category views; the create methods return Optional so that a caller
 * can simply skip a category that filtering removed.
 */
abstract class PermissionCategoryBuilder {
    /**
     * Asked on every isUsable call, so the answer follows the current state rather than the state
     * at construction.
     */
    private final Supplier<Boolean> usableSupplier;
	/**
	 * Used only as a signal: revalidate always passes null, since a Consumer<Void> has no
	 * meaningful argument.
	 */
	private final Consumer<Void> revalidator;
    private final Supplier<UIContext> uiContextSupplier;
    /**
     * Read on each call to getUserPermissionsTabModel, so the model is not cached here.
     */
    private final Supplier<PermissionsTabModel> tabModelSupplier;

    /**
     * Fixed for the builder's lifetime and handed to handlers, apart from the virtual database
     * handler, which is built without it.
     */
    protected final boolean showGroupColumns;
    /**
     * These three flags can be changed through the setters; a handler lambda reads them when it
     * runs, so a handler sees the values current at its first creation, not later changes.
     */
    protected boolean showUnreceivedPermissions;
    protected boolean showAssignedPermissions;
    protected boolean showInheritedPermissions;
	/**
	 * Source of every category handler; the create methods only wrap its calls in suppliers.
	 */
	private final PermissionHandlerRegistry handlerFactory;

	/**
	 * Built once per builder; subclasses decide where the two labels are shown.
	 */
	final LNLabel emptyLabel;
	final LNLabel selectHintLabel;

	PermissionCategoryBuilder(Supplier<Boolean> usableSupplier, Consumer<Void> revalidator, boolean showGroupColumns,
			boolean showUnreceivedPermissions, boolean showAssignedPermissions, boolean showInheritedPermissions,
			Supplier<PermissionsTabModel> tabModelSupplier, Supplier<UIContext> uiContextSupplier,
			PermissionHandlerRegistry handlerFactory) {
		this.emptyLabel = LNLabel.createText(UIText.DE("Es sind keine vergebenen Berechtigungen vorhanden."));
		this.selectHintLabel = LNLabel.createText(UIText.DE("Bitte wählen Sie eine Anzeige!"));
        this.tabModelSupplier = tabModelSupplier;
        this.usableSupplier = usableSupplier;
		this.revalidator = revalidator;
        this.showGroupColumns = showGroupColumns;
        this.showUnreceivedPermissions = showUnreceivedPermissions;
        this.showAssignedPermissions = showAssignedPermissions;
        this.showInheritedPermissions = showInheritedPermissions;
        this.uiContextSupplier = uiContextSupplier;
		this.handlerFactory = handlerFactory;

        // Centring on both axes keeps the text in the middle of whatever area a subclass gives the
        // label.
        emptyLabel.setVerticalAlignment(SwingConstants.CENTER);
        emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        selectHintLabel.setVerticalAlignment(SwingConstants.CENTER);
        selectHintLabel.setHorizontalAlignment(SwingConstants.CENTER);
	}

    abstract void updateCategories(boolean selectDefaultNode);

	protected abstract void activate();
    protected abstract void deactivate();

	protected abstract JComponent getView();
	protected abstract void rebuildCategoryTable(boolean selectDefaultCategory);

	protected boolean isUsable() {
        return usableSupplier.get();
    }

	/**
	 * Delegates to the revalidator supplied by the owner; no layout work happens here.
	 */
	protected void revalidate() {
		revalidator.accept(null);
	}

    protected boolean isShowUnreceivedPermissions() {
        return showUnreceivedPermissions;
    }

    protected boolean isShowAssignedPermissions() {
        return showAssignedPermissions;
    }

    protected boolean isShowInheritedPermissions() {
        return showInheritedPermissions;
    }

    /**
     * Only the field changes; nothing is rebuilt, so a caller must trigger a category update to
     * see the effect.
     */
    protected void setShowUnreceivedPermissions(boolean showUnreceivedPermissions) {
        this.showUnreceivedPermissions = showUnreceivedPermissions;
    }

    protected void setShowAssignedPermissions(boolean showAssignedPermissions) {
        this.showAssignedPermissions = showAssignedPermissions;
    }

    protected void setShowInheritedPermissions(boolean showInheritedPermissions) {
        this.showInheritedPermissions = showInheritedPermissions;
    }

    /**
     * Fails with IllegalStateException when the supplier still yields null, instead of handing
     * null to callers.
     */
    public UIContext getUiContext() {
        return ofNullable(uiContextSupplier.get()).orElseThrow(
                () -> new IllegalStateException("snh: The dp section was not yet initialized!"));
	}

    public PermissionsTabModel getUserPermissionsTabModel() {
        return tabModelSupplier.get();
    }

    /**
     * Checks run in a fixed order: with all three flags on, nothing is filtered; a permission
     * holder root with read or write granted is kept; a root that is the tree root, a CategoryNode
     * or a workspace element node is hidden only when it has no children; every other case is
     * kept.
     */
    boolean isFilteredOut(AbstractPermissionsTreeTableHandler handler) {
		TreeDataNode root = (TreeDataNode) handler.getTreeTable().getModel().getRoot();
		boolean isHolder = handler.isPermissionHolder(root);

        if (!needFilter()) {
            return false;                                               // all permission kinds are shown
        }

        if (isHolder && handler.isReadOrWritePermissionGranted(root)) {
            return false;                                               // read/write is granted for this handler's permission holder
        }

        // The cast to Object lets the instanceof test compile whatever the static relation between
        // TreeDataNode and WorkspaceElementTreeDataNode is.
        if (root.isRoot() || root instanceof CategoryNode || (Object) root instanceof WorkspaceElementTreeDataNode) {
            return root.getChildCount() == 0;                           // a root without children is hidden
        }

        return false;
    }

    /**
     * Because of the short-circuit, the handler is only created here when filtering is on; if the
     * supplier yields no handler, orElse(false) keeps the category. Example: assigned hidden and
     * the handler table has 0 rows, so the result is empty.
     */
    @NotNull
	Optional<CategoryNode> createOtherCategory(UIContext context, PermissionsTabModel permissionsTabModel) {
		CategoryNode otherCategory = new CategoryNode(CategoryType.OTHER, () -> handlerFactory.getOtherHandler(context,
				permissionsTabModel, showGroupColumns, showUnreceivedPermissions, showAssignedPermissions,
				showInheritedPermissions), false);
        return needFilter() && otherCategory.getHandler()
                .map(it -> it.getTreeTable().getRowCount())
                .map(it -> it == 0)
                .orElse(false) ? empty() : of(otherCategory);
    }

    /**
     * Same rule as the other category: dropped only when filtering is on and the handler's tree
     * table has zero rows.
     */
    @NotNull
	Optional<CategoryNode> createAppPermissionCategory(UIContext context, PermissionsTabModel permissionsTabModel) {

		CategoryNode appPermCategory = new CategoryNode(CategoryType.APP_PERMISSION,
				() -> handlerFactory.getYouniversalHandler(context, permissionsTabModel, showGroupColumns,
						showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions), false);

        return needFilter() && appPermCategory.getHandler()
                .map(it -> it.getTreeTable().getRowCount())
                .map(it -> it == 0)
                .orElse(false) ? empty() : of(appPermCategory);
	}

    /**
     * Groups the data access categories under one plain folder node; whether each child is really
     * attached is left to addCategory. The group is removed only when filtering is on and it ends
     * up with no children.
     */
    @NotNull
	Optional<CategoryNode> createDataAccessCategory(UIContext context, PermissionsTabModel permissionsTabModel) {
        CategoryNode dataAccessNode = new CategoryNode(UIName.DE("Datenzugriff"));
		// The registry receives the category type and a factory that builds the concrete handler,
		// so a handler is only constructed when the category node first asks for it.
		addCategory(dataAccessNode,
            new CategoryNode(CategoryType.ACCOUNTING_HIERARCHY, () -> handlerFactory.getCategoryHandler(
                CategoryType.ACCOUNTING_HIERARCHY,
                type -> new AccountingHierarchyPermissionTreeTableHandler(context, permissionsTabModel, context.getAppFrameViewConfig(), showGroupColumns,
						showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions),
				showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions), false));
		// This and the following data access categories pass alwaysVisible true, which makes
		// isWorkspaceVisible true without creating the handler.
		addCategory(dataAccessNode,
            new CategoryNode(CategoryType.CONSOLIDATABLE, () -> handlerFactory.getCategoryHandler(
                CategoryType.CONSOLIDATABLE,
                type -> new ConsolidatablePermissionsTreeTableHandler(context, permissionsTabModel, context.getAppFrameViewConfig(), showGroupColumns,
						showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions),
				showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions), true));
		addCategory(dataAccessNode,
            new CategoryNode(CategoryType.CONSOLIDATION_AREA, () -> handlerFactory.getCategoryHandler(
                CategoryType.CONSOLIDATION_AREA,
                type -> new ConsolidationAreaPermissionsTreeTableHandler(context, permissionsTabModel, context.getAppFrameViewConfig(), showGroupColumns,
						showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions),
				showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions), true));
		addCategory(dataAccessNode, new CategoryNode(CategoryType.CONSOLIDATABLE_HIERARCHY,
            () -> handlerFactory.getCategoryHandler(
                CategoryType.CONSOLIDATABLE_HIERARCHY,
                type -> new ConsolidatableHierarchyPermissionTreeTableHandler(context, permissionsTabModel, context.getAppFrameViewConfig(),
						showGroupColumns, showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions),
				showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions), true));
		addCategory(dataAccessNode,
            new CategoryNode(CategoryType.TIME_LEVEL, () -> handlerFactory.getCategoryHandler(
                CategoryType.TIME_LEVEL,
                type -> new TimeLevelPermissionsTreeTableHandler(context, permissionsTabModel, context.getAppFrameViewConfig(), showGroupColumns,
						showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions),
				showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions), true));
		addCategory(dataAccessNode,
            new CategoryNode(CategoryType.VALUATION_LEVEL, () -> handlerFactory.getCategoryHandler(
                CategoryType.VALUATION_LEVEL,
                type -> new ValuationLevelPermissionsTreeTableHandler(context, permissionsTabModel, context.getAppFrameViewConfig(), showGroupColumns,
						showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions),
				showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions), true));
		// The virtual database category is added only when the licence reports FI basis; otherwise
		// the group has one child fewer.
		if (getAccessBridge().getLicense().isFIBasis()) {
			addCategory(dataAccessNode, new CategoryNode(CategoryType.VIRTUAL_DATABASE,
                () -> handlerFactory.getCategoryHandler(
                    CategoryType.VIRTUAL_DATABASE,
                    type -> new VirtualDatabasePermissionsTreeTableHandler(context, permissionsTabModel, context.getAppFrameViewConfig(),
						showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions),
					showUnreceivedPermissions, showAssignedPermissions, showInheritedPermissions), false));
		}

        return needFilter() && dataAccessNode.getChildCount() == 0 ? empty() : of(dataAccessNode);
	}

    @NotNull
	Optional<CategoryNode> createWorkspaceCategory(UIContext context, PermissionsTabModel permissionsTabModel) {
        // The data model depends on the current user's rights: a licence-filtered workspace model
        // when they may edit user and user group workspaces, otherwise an access-filtered one.
        CategoryNode workspaceNode = new CategoryNode(UIName.DE("Arbeitsbereiche"));
        TreeDataModel dataModel =
            com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace()
                ? DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class)
                : DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class);

		// Only direct children of the model root are considered, and only those accepted by
		// isValidNode become categories.
		for (TreeDataNode node : dataModel.getRoot().getChildren()) {
            if (PreDefinedWorkspacePermissionsTreeTableHandler.isValidNode(node)) {
                // Wrapping the workspace node keeps its ID, URI path, symbol and name in the
                // category, while the handler is fetched per node from the registry.
                addCategory(workspaceNode, new CategoryNode(
                    node,
                    () ->
                        handlerFactory.getPredefinedHandler(
                            node,
                            context,
                            permissionsTabModel,
                            showGroupColumns,
                            showUnreceivedPermissions,
                            showAssignedPermissions,
                            showInheritedPermissions
                        )
                ));
			}
		}

        // Like the data access group, the workspace group is dropped only under filtering and when
        // no child was attached.
        return needFilter() && workspaceNode.getChildCount() == 0 ? empty() : of(workspaceNode);
	}

	/**
	 * Subclasses decide here whether and how a child category joins its parent, which is what the
	 * child counts above depend on.
	 */
	abstract void addCategory(CategoryNode parent, CategoryNode child);

	/**
	 * SarahAccessBridge.getInstance runs inside doPrivileged, so it is checked against this code's
	 * own permissions rather than those of every caller on the stack.
	 */
	@NotNull
	SarahAccessBridge getAccessBridge() {
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

    // filtering is needed as soon as any kind of permission is hidden
    protected boolean needFilter() {
        // Example: unreceived on, assigned off, inherited on gives true, so empty categories get
        // removed.
        return !this.showUnreceivedPermissions
            || !this.showAssignedPermissions
            || !this.showInheritedPermissions;
	}

	/**
	 * A tree node in one of three forms: a plain named folder without a handler, a wrapper around
	 * a workspace node, or a node for a CategoryType; the handler is resolved at most once.
	 */
	static class CategoryNode extends TreeDataNode {

		/**
		 * Null only for plain folder nodes, whose getHandler then stays empty.
		 */
		@Nullable
		private final Supplier<AbstractPermissionsTreeTableHandler> handlerSupplier;
		/**
		 * Set only by the wrapping constructor; toData and getNameData delegate to it whenever it
		 * is present.
		 */
		@Nullable
		private final TreeDataNode sourceNode;
		/**
		 * Cache of the supplier's result; it may stay null after resolution when the supplier
		 * returned null.
		 */
		@Nullable
		private AbstractPermissionsTreeTableHandler handler;
		/**
		 * Separates not yet asked from asked and got null, so a supplier that returns null is not
		 * called again.
		 */
		private boolean handlerResolved;
		/**
		 * Read only by isWorkspaceVisible.
		 */
		private final boolean alwaysVisible;

		/**
		 * Plain folder form: no source node and no handler, shown with a green folder symbol.
		 */
		CategoryNode(@NotNull NameData name) {
			super(name, null);
			this.sourceNode = null;
			this.handler = null;
			this.handlerSupplier = null;
			this.alwaysVisible = false;
			setSymbol(Symbol.FOLDER_GREEN_16);
			setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
		}

		/**
		 * Copies ID, name and URI path from the delegate; alwaysVisible is false, so visibility
		 * depends on the handler's root type.
		 */
		CategoryNode(@NotNull TreeDataNode delegate, @NotNull Supplier<AbstractPermissionsTreeTableHandler> handlerSupplier) {
			super(delegate.getObjectID(), delegate.getNameData(), null, delegate.getUriPath());
			this.sourceNode = delegate;
            this.handlerSupplier = handlerSupplier;
			this.alwaysVisible = false;
			setSymbol(delegate.getSymbol());
			setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
		}

        /**
         * Name and symbol come from the category type, so these nodes look the same wherever they
         * are built.
         */
        CategoryNode(CategoryType categoryType, @NotNull Supplier<AbstractPermissionsTreeTableHandler> handlerSupplier, boolean alwaysVisible) {
            this(categoryType.getNodeName(),handlerSupplier, categoryType.getSymbol(), alwaysVisible);
		}

        CategoryNode(@NotNull NameData nodeName, @NotNull Supplier<AbstractPermissionsTreeTableHandler> handlerSupplier,
                     Symbol nodeSymbol, boolean alwaysVisible) {
            super(nodeName, null);
            this.sourceNode = null;
            this.handlerSupplier = handlerSupplier;
            this.alwaysVisible = alwaysVisible;
            setSymbol(nodeSymbol);
            setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
        }

        /**
         * True at once for alwaysVisible nodes; otherwise this creates the handler if needed and
         * is true only when its tree root is a workspace element node, and false when there is no
         * handler.
         */
        boolean isWorkspaceVisible() {
            return alwaysVisible ||
                getHandler()
                    .map(handler ->
                             handler.getTreeTable().getModel().getRoot() instanceof WorkspaceElementTreeDataNode
                    )
                    .orElse(false);
        }

        // the handler is created lazily on first access
        @NotNull
        Optional<AbstractPermissionsTreeTableHandler> getHandler() {
            // The flag is set only after the supplier returns, so if the supplier throws, the next
            // call tries again.
            if (! handlerResolved) {
                this.handler = ofNullable(this.handlerSupplier).map(Supplier::get).orElse(null);
                this.handlerResolved = true;
            }
            return ofNullable(handler);
        }

		@Override
        @NotNull
		public Data toData(@NotNull DataFormatContext dfc) {
			// A wrapping node exports the source node's data, not the copy taken at construction.
			return sourceNode == null ? super.toData(dfc) : sourceNode.toData(dfc);
		}

		@Override
        @NotNull
		public NameData getNameData() {
			// Delegating means the name shown follows the source node, even though the super
			// constructor got its name once at construction.
			return sourceNode == null ? super.getNameData() : sourceNode.getNameData();
		}
	}
}
