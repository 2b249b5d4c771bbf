/*
 * Maps a tree data node straight to a category value through the category helper's function, with
 * no account lookup in between.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.valueextractor;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;

import ln.base_data.Data;

public class DefaultValueExtractor<T extends Data> implements ValueExtractor<T> {
  private FICategoryHelperAbstractUtility categoryHelper;

  public DefaultValueExtractor(FICategoryHelperAbstractUtility categoryHelper) {
    this.categoryHelper = categoryHelper;
  }

  @Override
  public T extractValue(Object from) {
    // Input that is not a TreeDataNode throws ClassCastException; the cast to T is unchecked.
    return (T) categoryHelper.getFunction().apply((TreeDataNode) from);
  }

}
