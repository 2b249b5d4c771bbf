package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.JournalFolderRootTreeDataNode;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Checks journal tree nodes against a given {@code IdentifiableView}.
 *
 * @see #allNodesMatch(List, IdentifiableView) 
 */
final class TreeAreaMatcher {

  private TreeAreaMatcher() {
    // Thrown so that even reflective instantiation fails; only the static methods are meant to be
    // used.
    throw new AssertionError("snh: This class is not meant to be instantiated!");
  }

  /** Iterates over the given {@code List} and compares it's elements with the given {@code IdentifiableView}.
   * Only returns true if <strong>all</strong> iterated elements match. */
  static boolean allNodesMatch(@NotNull List<IdentifiableView> nodes, @NotNull IdentifiableView compare) {
    boolean consolidationIsNeeded = true;
    // An empty list yields true. Each element is cast to TreeDataNode, so any other view type
    // throws ClassCastException.
    for (IdentifiableView node : nodes) {
      if (!nodeMatchesRecursively((TreeDataNode) node, compare)) {
        return false;
      }
    }
    return consolidationIsNeeded;
  }

  private static boolean nodeMatchesRecursively(TreeDataNode node, IdentifiableView compare) {
    String historicalRateNodeClassName = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler";
    // Only historical-rate journal nodes can fail the match: they fail when their financial area
    // is a consolidation area but the compared view is an accounting area.
    if (historicalRateNodeClassName.equals(node.getDelegateClass())) {
      return !isConsolidationForAccountingArea(findFinancialArea(node), compare);
    } else if (node.getChildCount() > 0) {
      boolean consolidationIsNeeded = true;
      for (Object child : node.getChildren()) {
        // The recursive call comes before the flag, so every child is still visited after a
        // mismatch. The result is false if any child fails.
        consolidationIsNeeded = nodeMatchesRecursively((TreeDataNode) child, compare) && consolidationIsNeeded;
      }
      return consolidationIsNeeded;
    }
    // Leaves of any other delegate class always match.
    return true;
  }

  /** Recursively searches for the root node and returns the stored FinancialArea.*/
  private static FinancialAreaTreeDataNode findFinancialArea(TreeDataNode node) {
    // The search starts at the parent, not the node itself. Reaching the top without a
    // JournalFolderRootTreeDataNode throws NullPointerException.
    TreeDataNode parent = Objects.requireNonNull(node.getParent());
    if (parent instanceof JournalFolderRootTreeDataNode) {
      return ((JournalFolderRootTreeDataNode) parent).getFinancialArea();
    } else {
      return findFinancialArea(parent);
    }
  }

  /** Returns true if the financial area is a consolidation area while the compared view is an accounting area. */
  private static boolean isConsolidationForAccountingArea(FinancialAreaTreeDataNode financialArea, IdentifiableView hasAccountingArea) {
    return financialArea instanceof ConsolidationAreaTreeDataNode && hasAccountingArea instanceof AccountingAreaTreeDataNode;
  }
}
