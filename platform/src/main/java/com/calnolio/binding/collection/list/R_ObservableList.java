package com.calnolio.binding.collection.list;

import com.calnolio.base.collection.list.RList;

/**
 * A list whose changes can be observed, read-only view.
 */
public interface R_ObservableList<T> extends RList<T> {
}
