package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Filter for consolidatables. Creates a set which holds accepted financial area OIDs. This set is consulted to decide
 * if a given account is accepted, by checking whether the account's financial area OIDs intersect with it.
 * <p>
 * If created with multiple tree data nodes, the set will be the union of the financial area OIDs of all nodes.
 * <p>
 */
public class ConsolidatableFilter implements AccountAndPositionFilter {

  /**
   * Filled only by the constructors and never changed afterwards, so equals and hashCode stay
   * stable.
   */
  private final Set<Long> financialAreaOids = new HashSet<>();

  /**
   * The content of the resulting set depends on the type of the passed node.
   * <p>
   * If an organisation element node is passed (e.g. booking circle in a sub tree) the financial area oids set will store
   * the values filled in by {@link OrganisationElementTreeDataNode#fillFinancialAreaOids(Set)}.
   * <p>
   * If a financial area node is passed the financial area oid set will directly store the financial areas value.
   * @param treeDataNode organisation element OR financial dimension
   */
  public ConsolidatableFilter(IdentifiableView treeDataNode) {
    collectFinancialAreaOids(treeDataNode, financialAreaOids);
  }

  /**
   * An empty iterator leaves the set empty. Such a filter then rejects every account but still
   * passes all other nodes.
   */
  public ConsolidatableFilter(Iterator<IdentifiableView> treeDataNodeOidIterator) {
    while (treeDataNodeOidIterator.hasNext()) {
      collectFinancialAreaOids(treeDataNodeOidIterator.next(), financialAreaOids);
    }
  }

  /**
   * Validates if the account or position is accepted by this filter.
   *
   * @param treeDataNode the account or position to check
   * @return true if node is accepted by the filter / passes the filter
   */
  @Override
  public boolean validate(IdentifiableView treeDataNode) {
    if (treeDataNode instanceof AccountTreeDataNode) {
      final AccountTreeDataNode account = (AccountTreeDataNode) treeDataNode;
      // An account whose OID array is null or empty is always rejected.
      final long[] financialAreaOIDs = account.getFinancialAreaOIDs();
      if (financialAreaOIDs != null) {
        for (long financialAreaOid : financialAreaOIDs) {
          // One shared OID is enough to accept the account. Example: with the set {3, 7}, an
          // account with [5, 7] passes and one with [5] fails.
          if (financialAreaOids.contains(financialAreaOid)) {
            return true;
          }
        }
      }
      return false;
    }

    // nothing to do for other nodes
    return true;
  }

  /**
   * Adds all financial area oids in the sub tree (if an organisation element node was passed) or the
   * passed financial area oid (if a financial area node was passed) to the given set.
   *
   * @param treeDataNode which gets processed according to its type.
   * @param financialAreaOids the set receiving the financial area oids
   */
  private static void collectFinancialAreaOids(IdentifiableView treeDataNode, Set<Long> financialAreaOids) {
    // Nodes of any other type add nothing to the set.
    if (treeDataNode instanceof OrganisationElementTreeDataNode) {
      ((OrganisationElementTreeDataNode) treeDataNode).fillFinancialAreaOids(financialAreaOids);
    } else if (treeDataNode instanceof FinancialAreaTreeDataNode) {
      financialAreaOids.add(treeDataNode.getObjectID());
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ConsolidatableFilter that = (ConsolidatableFilter) o;

    // Filters are equal when they hold the same OID set, whichever nodes built them.
    return financialAreaOids.equals(that.financialAreaOids);
  }

  @Override
  public int hashCode() {
    return financialAreaOids.hashCode();
  }
}
