package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MultidimensionalTreeServlet;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.shared.NodeIDs;

import java.util.Map;

import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Utils class for tree with consolidated financial statement TreeDataNode
 */
public class ConsolidatedFinancialStatementTreeUtils {


  /**
   * Checks if is tree with consolidated financial statement.
   *
   * @param treeInfo the tree info
   * @return true, if the tree type is consolidated financial statement
   */
  public static boolean isConsolidatedFinancialStatementTree(@Nullable NodeInfoContainer.TreeInfo treeInfo) {
    // Null tree info counts as not being a consolidated financial statement tree.
    return treeInfo != null && NodeInfoContainer.TreeInfo.TreeType.CONSOLIDATED_FINANCIAL_STATEMENT == treeInfo.getTreeType();
  }

  /**
   * Checks if tree data node is under a consolidated financial statement tree
   *
   * @param treeDataNode tree data node
   * @return true, if tree data node is under a consolidated financial statement tree
   */
  public static boolean hasConsolidatedFinancialStatementInAncestry(@NotNull TreeDataNode treeDataNode) {
    // Recurses through getParent until it finds the marker node or reaches the root, so the depth
    // of recursion equals the depth of the node.
    if (NodeIDs.CONSOLIDATED_FINANCIAL_STATEMENT_NODE.equals(treeDataNode.getNodeID())) {
      return true;
    }
    return treeDataNode.getParent() != null && hasConsolidatedFinancialStatementInAncestry(treeDataNode.getParent());
  }

  /**
   * Checks if tree data node is under a consolidated financial statement tree
   *
   * @param treeDataNode tree data node
   * @return true, if tree data node is under a consolidated financial statement tree
   */
  public static boolean hasConsolidatedFinancialStatementInAncestry(IdentifiableView treeDataNode) {
    // Views that are not a TreeDataNode, null included, give false.
    return treeDataNode instanceof TreeDataNode && hasConsolidatedFinancialStatementInAncestry((TreeDataNode) treeDataNode);

  }

  /**
   * Reads all financial dimensions of the consolidated financial statement for the specified node.
   * @param treeDataNode the tree node
   * @return a Map which contains all financial dimensions as key, each with its navigation path as value.
   */
  public static Map<TreeDimension, URIPath> readTreeDimensions(IdentifiableView treeDataNode) throws ServerAccessException {
    // On failure the error is shown without a UI context and then rethrown, so the caller receives
    // an exception whose message has already been displayed.
    try {
      MultidimensionalTreeServlet treeServlet = ServletAccess.get(MultidimensionalTreeServlet.class);
      return treeServlet.readDimensions(treeDataNode.getObjectID());
    }
    catch (ServerAccessException e) {
      ServerAccessUIUtil.showErrorMessage(null, e);
      throw e;
    }
  }
}
