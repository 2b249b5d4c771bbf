/*
 * Builds a detached copy of a permission tree for the combined permissions table.
 * stripForPermissions walks the source tree depth-first and replaces each node with a reduced
 * copy. It attaches permission data to leaves through the builder that PermissionBuilderFactory
 * picks, and it prunes workspace leaves that end up with no permission data. Workspace nodes whose
 * section class is a tree, app or Youniversal app section are rebuilt as workspace nodes instead
 * of being stripped, so they keep their section class and symbol.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.app.YouniversalAppSectionClass;
import com.calnolio.sarah.shared.misc.AppSectionClass;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.user.permissions.permissionbuilder.PermissionBuilderFactory;
import com.calnolio.summa.client.sections.user.permissions.permissionbuilder.WorkspacePermissionBuilder;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

final class PermissionNodeUtil {
  private PermissionNodeUtil() {
    throw new IllegalStateException("SNH: Util-Class should not be instantiated");
  }

  @NotNull
  static Optional<TreeDataNode> stripForPermissions(TreeDataNode node) {
    TreeDataNode strippedNode;
    if (isWorkspaceSectionNode(node)) {
      WorkspaceElementTreeDataNode workspaceNode = (WorkspaceElementTreeDataNode) node;
      // The copy starts without children; the loop at the end adds stripped copies of the source
      // children, so the recursion only ever adds to copies.
      WorkspaceElementTreeDataNode workspaceCopy = new WorkspaceElementTreeDataNode(
          node.getObjectID(),
          node.getNameData(),
          false,
          node.getDelegateClass(),
          node.getUriPath()
      );
      workspaceCopy.setSymbol(node.getSymbol());
      workspaceCopy.setSectionClass(workspaceNode.getSectionClass());
      workspaceCopy.updateBy(node);
      strippedNode = workspaceCopy;
    } else {
      boolean isWorkspaceNode = node instanceof WorkspaceElementTreeDataNode;
      strippedNode = (TreeDataNode) node.stripToTreeDataNode();
      strippedNode.updateBy(node);
      // The test uses the source node's children, so only source leaves get permissions; the
      // builder may give the copy children, which the check below takes into account.
      if (node.getChildCount() == 0) {
        // leaves get their permissions appended
        appendPermissions(strippedNode);
        if (isWorkspaceNode) {
          // a workspace leaf without permission data and without children is dropped
          if (strippedNode.getUserObject("defaultUserObject") == null &&
              strippedNode.getChildCount() == 0) {
            return Optional.empty();
          }
        }
      }
    }

    // Iterates the source children, not the copy's. The double cast turns the raw child list into
    // List<TreeDataNode>. A child that comes back empty is skipped, so a pruned leaf disappears
    // while its parent stays.
    for (TreeDataNode child : (List<TreeDataNode>) (List) node.getChildren()) {
      stripForPermissions(child).ifPresent(strippedNode::addChild);
    }

    return Optional.of(strippedNode);
  }


  static boolean isWorkspaceSectionNode(TreeDataNode node) {
    return node instanceof WorkspaceElementTreeDataNode &&
        (
            ((WorkspaceElementTreeDataNode) node).getSectionClass() instanceof TreeSectionClass ||
                ((WorkspaceElementTreeDataNode) node).getSectionClass() instanceof AppSectionClass ||
                ((WorkspaceElementTreeDataNode) node).getSectionClass() instanceof YouniversalAppSectionClass
        );
  }


  private static void appendPermissions(TreeDataNode node) {
    WorkspacePermissionBuilder permissionBuilder =
        PermissionBuilderFactory.getInstance().getPermissionBuilder(node);
    // When the factory returns null the node gets no permission data, and a workspace leaf in that
    // state is dropped by the caller.
    if (permissionBuilder != null) {
      // setting permissions on newly created node
      permissionBuilder.appendPermissions(node);
    }
  }


}
