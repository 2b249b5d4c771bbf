/*
 * Shows all of a user's permission categories in one combined tree table inside a form panel.
 * rebuildCategoryTable creates a CombinedTreeTableHandler whose node supplier calls buildTreeRoot.
 * That method drops the previous per-category handlers, builds the workspace, data-access, other
 * and app categories through the inherited builder methods, and collects every handler they touch
 * into the handlers set. The overridden category methods copy each handler's root children into
 * the category nodes and hide empty ones unless unreceived permissions are shown. Collected
 * handlers share one refresh listener, which refreshes the combined model and falls back to a full
 * rebuild once the tree is empty.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;

import java.awt.Component;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Permission-tab panel shown in summa under a user
 */
class PermissionsTabPanel
    extends PermissionCategoryBuilder {
  private final LNPanel panel;
  private final FormLayout layout;
  /**
   * Chosen in the constructor to match the panel type, so rebuildCategoryTable can switch
   * usability without knowing which panel is in use.
   */
  private final Consumer<Boolean> usabilitySetter;

  /**
   * Filled by the category methods during buildTreeRoot; because it is a set, a handler reached
   * through several categories is activated and listened to only once.
   */
  private final Set<AbstractPermissionsTreeTableHandler> handlers = new HashSet<>();
  private CombinedTreeTableHandler combinedHandler;
  private boolean grouped;

  /**
   * A single instance is registered on every handler, so removeRefreshListener in
   * deactivateHandlers finds it again. When the refreshed root has no children left, a slow
   * rebuild replaces the combined handler and discards its expanded paths.
   */
  private final Runnable refreshAction = () -> {
    combinedHandler.refreshTreeTableModel();
    TreeDataNode childless = (TreeDataNode) combinedHandler.getTreeTable().getModel().getRoot();
    if (childless.getChildCount() == 0) {
      rebuildCategoryTable(false);
    }
  };

  PermissionsTabPanel(
      Supplier<Boolean> isTabUsable,
      Consumer<Void> updateCategories,
      boolean showGroupColumns,
      boolean showUnreceivedPermissions,
      boolean showAssignedPermissions,
      boolean showInheritedPermissions,
      Supplier<PermissionsTabModel> tabModelGetter,
      Supplier<UIContext> uiContextGetter,
      PermissionHandlerRegistry handlerRegistry, Data<?> associatedData) {
    super(
        isTabUsable, updateCategories, showGroupColumns, showUnreceivedPermissions,
        showAssignedPermissions, showInheritedPermissions, tabModelGetter, uiContextGetter, handlerRegistry
    );
    // Without associated data an embedded inner panel gets its own layout; otherwise a FormPanel
    // bound to the data supplies both the layout and the usability switch.
    if (associatedData.isNIL()) {
      InnerFormPanel panel = new InnerFormPanel();
      this.panel = panel;
      layout = FormLayout.createEmbeddedDefault(panel);
      usabilitySetter = usable -> LNSwingUtilities.updateUsability(panel, null, usable);
    } else {
      FormPanel panel = new FormPanel(associatedData, true);
      this.panel = panel;
      layout = panel.getFormLayout();
      usabilitySetter = panel::setUsable;
    }
    // Row 0 and column 0 take all spare space, matching the single cell at 0,0 that
    // rebuildCategoryTable fills.
    layout.addRowToFillIfSpaceAvailable(0);
    layout.addColumnToFillIfSpaceAvailable(0);
  }

  @Nullable
  LNTreeTable getTreeTable2() {
    if (combinedHandler != null) {
      return combinedHandler.getTreeTable();
    }
    return null;
  }

  @Override
  void updateCategories(boolean newGroupingState) {
    // Stored so that a combined handler created later by rebuildCategoryTable receives the same
    // state.
    grouped = newGroupingState;
    if (combinedHandler != null) {
      combinedHandler.setPanelEnabled(grouped);
    }
  }

  @Override
  protected void activate() {
    activateHandlers();
    if (combinedHandler != null) {
      combinedHandler.activate();
    }
  }

  @Override
  protected void deactivate() {
    deactivateHandlers();
    if (combinedHandler != null) {
      combinedHandler.deactivate();
    }
  }

  @Override
  protected JComponent getView() {
    return panel;
  }

  @NotNull
  @Override
  Optional<CategoryNode> createOtherCategory(UIContext ui, PermissionsTabModel model) {
    return super.createOtherCategory(ui, model).flatMap(node -> {
      node.getHandler().ifPresent(h -> {
        handlers.add(h);
        ((TreeDataNode) h.getTreeTable().getModel().getRoot()).getChildren().forEach(node::addChild);
      });
      // The handler's children are copied before this check, so the category is dropped only when
      // filtering is on and the handler contributed nothing.
      if (needFilter() && node.getChildCount() == 0) {
        return Optional.empty();
      }
      return Optional.of(node);
    });
  }

  @NotNull
  @Override
  Optional<CategoryNode> createAppPermissionCategory(UIContext ui, PermissionsTabModel model) {
    return super.createAppPermissionCategory(ui, model).flatMap(node -> {
      node.getHandler().ifPresent(h -> {
        handlers.add(h);
        ((YouniversalAppPermissionsTreeTableHandler) h).addRootChildrenTo(node);
      });
      return Optional.of(node);
    });
  }

  @Override
  void addCategory(CategoryNode categoryCategory, CategoryNode childOfCategory) {
    childOfCategory.getHandler().ifPresent(h -> {
      handlers.add(h);
      TreeDataNode rootNode = (TreeDataNode) h.getTreeTable().getModel().getRoot();
      // When unreceived permissions are hidden, an empty workspace root is skipped entirely;
      // otherwise the root is stripped. With workspace visibility off, the stripped root itself is
      // left out and its children are attached directly to the category.
      if (!isHiddenNode(rootNode)) {
        PermissionNodeUtil.stripForPermissions(rootNode).ifPresent(strippedNode -> {
          if (childOfCategory.isWorkspaceVisible()) {
            childOfCategory.addChild(strippedNode);
          } else {
            strippedNode.getChildren().forEach(childOfCategory::addChild);
          }
        });
      }
    });
    // Checked after the handler content was added, so the category disappears only when none of
    // that content survived.
    if (!isHiddenNode(childOfCategory)) {
      categoryCategory.addChild(childOfCategory);
    }
  }

  private void activateHandlers() {
    handlers.forEach(h -> {
      h.activate();
      h.addRefreshListener(refreshAction);
    });
  }

  private void deactivateHandlers() {
    handlers.forEach(h -> {
      h.deactivate();
      h.removeRefreshListener(refreshAction);
    });
  }

  /**
   * Only category and workspace nodes can be hidden, and other empty nodes stay. Example: an empty
   * CategoryNode is hidden when showUnreceivedPermissions is false and shown when it is true.
   */
  private boolean isHiddenNode(TreeDataNode node) {
    return ((node instanceof CategoryNode) || (node instanceof WorkspaceElementTreeDataNode))
        && node.getChildCount() == 0 && !showUnreceivedPermissions;
  }

  @NotNull
  private TreeDataNode buildTreeRoot(PermissionsTabModel model, UIContext uiContext) {
    // deactivate and forget all previous handlers
    deactivateHandlers();
    handlers.clear();

    AbstractPermissionsTreeTableHandler.FakeRootNode root = new AbstractPermissionsTreeTableHandler.FakeRootNode();
    createWorkspaceCategory(uiContext, model).ifPresent(root::addChild);
    // The data-access category is built only when the license reports FI basis.
    if (getAccessBridge().getLicense().isFIBasis()) {
      createDataAccessCategory(uiContext, model).ifPresent(root::addChild);
    }
    createOtherCategory(uiContext, model).ifPresent(root::addChild);
    createAppPermissionCategory(uiContext, model).ifPresent(root::addChild);
    // only activate those who were added to the list of categories
    activateHandlers();
    return root;
  }

  @Override
  protected void rebuildCategoryTable(boolean fastRebuild) {
    // preserve scroll position
    int scrollPosition = combinedHandler != null ? combinedHandler.getVerticalScrollPosition() : -1;
    Supplier<TreeDataNode> nodeSupplier =
        () -> buildTreeRoot(getUserPermissionsTabModel(), getUiContext());
    // A fast rebuild passes on the current table's expanded nodes so open branches survive. In
    // both branches the handler gets the supplier rather than an already built tree.
    if (fastRebuild && combinedHandler != null) {
      combinedHandler = CombinedTreeTableHandler.createWithExpandedPaths(
          getUiContext(),
          getUserPermissionsTabModel(),
          showGroupColumns,
          showUnreceivedPermissions,
          showAssignedPermissions,
          showInheritedPermissions,
          nodeSupplier,
          combinedHandler.getTreeTable().getExpandedNodes()
      );
    } else {
      combinedHandler = CombinedTreeTableHandler.create(
          getUiContext(),
          getUserPermissionsTabModel(),
          showGroupColumns,
          showUnreceivedPermissions,
          showAssignedPermissions,
          showInheritedPermissions,
          nodeSupplier
      );

    }
    combinedHandler.setPanelEnabled(grouped);
    panel.removeAll();
    // With no rows, emptyLabel is shown when at least one of the three filters is on and
    // selectHintLabel when all three are off.
    if (combinedHandler.getTreeTable().getRowCount() > 0) {
      Component contentPanel = combinedHandler.getContentPanel();
      layout.add(0, 0, contentPanel, FormPanel.BOTH_FILL);
    } else if (isShowUnreceivedPermissions() || isShowAssignedPermissions() || isShowInheritedPermissions()) {
      layout.add(0, 0, emptyLabel, FormPanel.BOTH_FILL);
    } else {
      layout.add(0, 0, selectHintLabel, FormPanel.BOTH_FILL);
    }

    usabilitySetter.accept(isUsable());
    panel.repaint();
    updateCategories(isUsable());
    revalidate();
    // Restored through invokeLater so that it runs after the pending layout work; a position of 0
    // needs no restoring.
    if (scrollPosition > 0) {
      SwingUtilities.invokeLater(() -> combinedHandler.setVerticalScrollPosition(scrollPosition));
    }
  }
}
