/*
 * Answers hierarchy lookups for position columns and memoizes each answer per key node. Most
 * lookups go through lookupCached, which on a cache miss seeds a new list, asks a supplier for a
 * starting node and appends that node and each parent until it reaches null or a root. The root is
 * never added. Each of the four maps serves one lookup kind, and the same list instance is
 * returned on every later hit. Nothing in this class evicts entries, so a result stays fixed for
 * as long as the instance lives.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

abstract class ColumnLookupCache {

  protected final CommentSupport commentSupport;

  /**
   * Maps a position or account node to itself followed by its ancestor positions below the root.
   */
  private final Map<TreeDataNode, List<TreeDataNode>> valueHolderCache = new HashMap<>();
  private final Map<ValuationLevelTreeDataNode, List<ValuationLevelTreeDataNode>> valuationLevelCache = new HashMap<>();
  private final Map<IdentifiableView, List<TreeDataNode>> consolidatableCache = new HashMap<>();
  private final Map<IdentifiableView, List<TreeDataNode>> partnerCache = new HashMap<>();

  protected ColumnLookupCache(CommentSupport commentSupport) {
    this.commentSupport = commentSupport;
  }

  /**
   * A null node returns a fresh empty list and is not cached. An account starts the walk at the
   * parent position it is assigned to. Any other node is cast to PositionTreeDataNode, re-resolved
   * through StatisticsUtil, and the walk starts at its parent. The list therefore never contains
   * the resolved position itself, only the key node in front.
   */
  protected List<TreeDataNode> getAllValueHolders(TreeDataNode node) {
    if (node == null) {
      return Collections.emptyList();
    }
    return lookupCached(node, valueHolderCache, () -> {
      if (node instanceof AccountTreeDataNode) {
        AccountTreeDataNode account = AccountManager.getInstance().getAccount(node.getObjectID());
        // An unknown account yields a null start, so the cached list holds only the key node.
        return account == null ? null : StatisticsUtil.getPosition(account.getPositionModelOID(), account.getParentPosition().getPositionOID());
      }
      PositionTreeDataNode position = (PositionTreeDataNode) node;
      position = StatisticsUtil.getPosition(position.getPositionModelOID(), position.getObjectID());
      return position == null ? null : position.getParent();
    }, list -> {
      list.add(node);
    });
  }

  /**
   * Follows the same cache-then-store pattern without a parent walk: the node comes first,
   * followed by every valuation level group the data model reports for it.
   */
  protected List<ValuationLevelTreeDataNode> getAllValuationLevels(ValuationLevelTreeDataNode node) {
    List<ValuationLevelTreeDataNode> list = valuationLevelCache.get(node);
    if (list != null) {
      return list;
    }
    list = new ArrayList<>();
    list.add(node);
    CollectionUtil.addAllToCollection(list,
        DimensionAccess.getInstance().getValuationLevelTreeDataModel().getAllValuationLevelGroupsForValuationLevel(node));
    valuationLevelCache.put(node, list);
    return list;
  }

  protected List<TreeDataNode> getAllConsolidatables(IdentifiableView node) {
    return lookupCached(node, consolidatableCache, () -> {
      return DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(node.getObjectID());
    });
  }

  protected List<TreeDataNode> getAllPartners(LegalEntityPartnerValueProviderTreeDataNode node) {
    return lookupCached(node, partnerCache, () -> {
      return DimensionAccess.getInstance().getLegalEntityPartnerDataModel().getTreeDataNodeForOID(node.getObjectID());
    });
  }

  private <T extends IdentifiableView> List<TreeDataNode> lookupCached(T key, Map<T, List<TreeDataNode>> cache, Supplier<TreeDataNode> query) {
    return lookupCached(key, cache, query, list -> {});
  }

  /**
   * The action runs before the query, so anything it adds, such as the key node in
   * getAllValueHolders, comes ahead of the walked chain. Example: with a query result C whose
   * parent is B, whose parent is the root, the list is [seeded…, C, B].
   */
  private <T extends IdentifiableView> List<TreeDataNode> lookupCached(T key, Map<T, List<TreeDataNode>> cache, Supplier<TreeDataNode> query,
                                                                       Consumer<List<TreeDataNode>> action) {
    List<TreeDataNode> list = cache.get(key);
    if (list != null) {
      return list;
    }
    list = new ArrayList<>();
    action.accept(list);
    TreeDataNode result = query.get();
    while (result != null && !result.isRoot()) {
      list.add(result);
      result = result.getParent();
    }
    cache.put(key, list);
    return list;
  }
}
