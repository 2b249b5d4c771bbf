/*
 * Caches permission tree-table handlers so that each one is created once and then reused.
 * Predefined-workspace handlers are keyed by tree node and category handlers by category type,
 * while the other-permissions and app-permissions handlers are single instances. Every getter
 * creates its handler on the first request, then applies the current read, write and inherited
 * flags and rebuilds the tree-table model before returning it. Arguments used only at
 * construction, such as showGroupColumns, the UI context and the tab model, take effect on the
 * first call only; later calls with other values get the existing handler.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

final class PermissionHandlerRegistry {
  /**
   * Lookups use TreeDataNode's equals and hashCode, so a node that compares equal to a cached one
   * receives the cached handler.
   */
  private final Map<TreeDataNode, PreDefinedWorkspacePermissionsTreeTableHandler>
      predefinedHandlers = new HashMap<>();
  private final Map<CategoryType, CategoryPermissionsTreeTableHandler> categoryHandlers =
      new HashMap<>();
  /**
   * Created lazily by getOtherHandler and kept for the lifetime of this registry, like
   * youniversalHandler below.
   */
  private OtherPermissionsTreeTableHandler otherHandler;
  private YouniversalAppPermissionsTreeTableHandler youniversalHandler;


  PreDefinedWorkspacePermissionsTreeTableHandler getPredefinedHandler(
      TreeDataNode node,
      UIContext uiContext,
      PermissionsTabModel tabModel,
      boolean showGroupColumns,
      boolean showReadPermissions,
      boolean showWritePermissions,
      boolean showInheritedPermissions) {
    // The creation flags matter only when no handler exists yet for this node; the setter calls
    // below bring a reused handler up to date.
    PreDefinedWorkspacePermissionsTreeTableHandler handler = predefinedHandlers
        .computeIfAbsent(
            node, n ->
                PreDefinedWorkspacePermissionsTreeTableHandler.create(
                    uiContext,
                    tabModel,
                    n,
                    uiContext.getAppFrameViewConfig(),
                    showGroupColumns,
                    showReadPermissions,
                    showWritePermissions,
                    showInheritedPermissions
                )
        );
    handler.rebuildTreeTableModel(true);
    handler.setReadEnabled(showReadPermissions);
    handler.setWriteEnabled(showWritePermissions);
    handler.setInheritedEnabled(showInheritedPermissions);
    handler.rebuildTreeTableModel(true);

    return handler;
  }

  CategoryPermissionsTreeTableHandler getCategoryHandler(
      CategoryType type, Function<CategoryType, CategoryPermissionsTreeTableHandler> creationFunction,
      boolean showReadPermissions, boolean showWritePermissions, boolean showInheritedPermissions) {

    // creationFunction runs only for a type not cached yet; if it returns null, computeIfAbsent
    // stores nothing and the setter call on the next line throws NullPointerException.
    CategoryPermissionsTreeTableHandler handler = categoryHandlers.computeIfAbsent(type, creationFunction);
    handler.setReadEnabled(showReadPermissions);
    handler.setWriteEnabled(showWritePermissions);
    handler.setInheritedEnabled(showInheritedPermissions);
    handler.rebuildTreeTableModel(true);
    return handler;
  }

  OtherPermissionsTreeTableHandler getOtherHandler(
      UIContext uiContext, PermissionsTabModel tabModel,
      boolean showGroupColumns, boolean showReadPermissions,
      boolean showWritePermissions, boolean showInheritedPermissions) {
    // A plain null check is enough because there is a single shared instance; showGroupColumns is
    // fixed here and is not reapplied on later calls.
    if (otherHandler == null) {
      otherHandler = new OtherPermissionsTreeTableHandler(
          uiContext, tabModel, uiContext.getAppFrameViewConfig(),
          showGroupColumns, showReadPermissions, showWritePermissions, showInheritedPermissions
      );
    }
    otherHandler.setReadEnabled(showReadPermissions);
    otherHandler.setWriteEnabled(showWritePermissions);
    otherHandler.setInheritedEnabled(showInheritedPermissions);
    otherHandler.rebuildTreeTableModel(true);

    return otherHandler;
  }


  YouniversalAppPermissionsTreeTableHandler getYouniversalHandler(
      UIContext uiContext, PermissionsTabModel tabModel,
      boolean showGroupColumns, boolean showReadPermissions,
      boolean showWritePermissions, boolean showInheritedPermissions) {
    if (youniversalHandler == null) {
      youniversalHandler = new YouniversalAppPermissionsTreeTableHandler(
          uiContext, tabModel,
          uiContext.getAppFrameViewConfig(), showGroupColumns,
          showReadPermissions, showWritePermissions, showInheritedPermissions
      );
    }
    youniversalHandler.setReadEnabled(showReadPermissions);
    youniversalHandler.setWriteEnabled(showWritePermissions);
    youniversalHandler.setInheritedEnabled(showInheritedPermissions);
    youniversalHandler.rebuildTreeTableModel(true);

    return youniversalHandler;
  }
}
