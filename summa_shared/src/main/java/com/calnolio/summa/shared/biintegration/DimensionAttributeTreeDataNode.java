/*
 * Tree node that shows a dimension attribute container. It takes its name and symbol from the
 * container and gives the row the blue content format. Equality and the hash code add the
 * container to the base node's values.
 */
package com.calnolio.summa.shared.biintegration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.lisa.util.Resources;

import org.jetbrains.annotations.Nullable;

public class DimensionAttributeTreeDataNode extends TreeDataNode {

  private DimensionAttributeContainer container;

  public DimensionAttributeTreeDataNode(final DimensionAttributeContainer container) {
    super(container.getName(), null);
    setSymbol(container.getSymbol());
    setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
    this.container = container;
  }

  public DimensionAttributeContainer getContainer() {
    return container;
  }

  @Override
  public void updateBy(final Updatable updatable) {
    super.updateBy(updatable);
    // The cast requires the source to be another node of this class. Any other Updatable fails
    // with a ClassCastException after the base update has already run.
    this.container = ((DimensionAttributeTreeDataNode) updatable).container;
  }

  @Override
  public boolean equals(final @Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    DimensionAttributeTreeDataNode that = (DimensionAttributeTreeDataNode) o;

    // Container equality compares the base attribute values and also requires the very same
    // ReservedAttribute instance, or null on both sides.
    return container.equals(that.container);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + container.hashCode();
    return result;
  }
}
