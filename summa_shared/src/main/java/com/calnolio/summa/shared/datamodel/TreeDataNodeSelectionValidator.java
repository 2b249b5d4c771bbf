/*
 * Checks whether one tree node may be selected and throws SelectionException to refuse it.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;

public interface TreeDataNodeSelectionValidator {
    void checkSelection(TreeDataNode treeDataNode) throws SelectionException;
}
