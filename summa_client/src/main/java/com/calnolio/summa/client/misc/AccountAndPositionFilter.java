package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

/**
 * Interface to filter account and positions.
 */
public interface AccountAndPositionFilter {

  /**
   * Validates if the account or position is accepted by this filter.
   *
   * @param treeDataNode the account or position to check
   * @return true if node is accepted by the filter / passes the filter
   */
  boolean validate(IdentifiableView treeDataNode);

  /**
   * Implementations define equality by their filter criteria, as ConsolidatableFilter does with
   * its OID set.
   */
  @Override
  int hashCode();

  @Override
  boolean equals(Object object);
}
