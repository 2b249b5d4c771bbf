/*
 * Supplies the data item for a multi-dimensional node: the node itself is returned for every
 * column, and activation and deactivation do nothing.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.summa.client.sections.position.multidim.AbstractMultiDimDataItemSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;

class NodeDataItemSupport extends AbstractMultiDimDataItemSupport {
  /** The assignment table this support belongs to. */
  final Object owner;

  NodeDataItemSupport(Object owner) {
    this.owner = owner;
  }

  @Override
  public void activate() {
    // NOP
  }

  @Override
  public void deactivate() {
    // NOP
  }

  @Override
  public Object getDataItem(MultiDimNode dimNode, int col) {
    // The column index is ignored, so every column of a row yields the same node.
    return dimNode;
	}

}
