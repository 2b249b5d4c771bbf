package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.function.Function;

/**
 * Utility-class for providing the correct CellType according to the current TreeDataNode. Roots,
 * leaves and direct children of a category get one CellType, all other nodes another one.
 */
final class TreeCellTypes {
  private TreeCellTypes() {
    throw new AssertionError("This is not meant to be instantiated");
  }

  private static final LNTableCellType rootOrLeafCell =
      new LNTableCellType("rootOrLeafCellType");

  private static final LNTableCellType consolidatableCell =
      new LNTableCellType("defaultConsolidatableCellType");

  /**
   * Example: category > workspace > folder > leaf gives rootOrLeafCell for workspace (direct child
   * of the category) and leaf, and consolidatableCell for folder.
   */
  private static final Function<TreeDataNode, LNTableCellType> cellTypeSelector = node -> {
    if (node.getChildCount() == 0 || node.isRoot()
        || node.getParent() instanceof PermissionCategoryBuilder.CategoryNode)
      return rootOrLeafCell;
    else
      return consolidatableCell;
  };

  static LNTableCellType getCellType(TreeDataNode node) {
    return cellTypeSelector.apply(node);
  }
}
