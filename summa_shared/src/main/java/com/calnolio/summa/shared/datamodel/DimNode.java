/*
 * Combines dimension filtering objects with formattable tree-table nodes in one type.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.lisa.widgets.treetable.FormatableNode;

public interface DimNode
        extends DimObject, FormatableNode {
}
